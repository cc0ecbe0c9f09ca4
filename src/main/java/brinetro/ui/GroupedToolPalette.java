package brinetro.ui;

import buoy.event.KeyPressedEvent;
import buoy.event.MouseClickedEvent;
import buoy.event.MouseEnteredEvent;
import buoy.event.MouseMovedEvent;
import buoy.event.MousePressedEvent;
import buoy.event.RepaintEvent;
import buoy.event.ToolTipEvent;
import buoy.widget.BScrollBar;
import buoy.widget.BScrollPane;
import buoy.widget.BToolTip;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Vector;

/**
 * A variant of ToolPalette that can display tools organized under headers with
 * optional collapse/expand.
 */
public class GroupedToolPalette extends ToolPalette {

	/**
	 * One collapsible section of the palette. relayout() rewrites headerRect each pass. The tools
	 * listed here are also held in allTools.
	 */
	private static class ToolGroup {
		final String name;
		final Vector<EditingTool> tools = new Vector<EditingTool>();
		boolean collapsed = false;
		final Rectangle headerRect = new Rectangle();

		ToolGroup(String name) {
			this.name = name;
		}
	}

	/**
	 * Groups are kept in the order they were first created, and that is the order they are drawn
	 * from the top down.
	 */
	private final Vector<ToolGroup> groups = new Vector<ToolGroup>();
	/**
	 * All tools, flat, in the order they were added. Every tool index used by selection, the
	 * default tool, getTool and keyboard navigation points into this list, not into the visual
	 * group order.
	 */
	private final Vector<EditingTool> allTools = new Vector<EditingTool>();

	private int width; // columns
	private int height; // rows (computed)
	private int numTools; // total number of tools across groups
	private int selected;
	private int lastSelected;
	private int defaultTool;
	private Dimension maxsize;
	private int headerHeightPx = 18; // computed from font metrics (include padding)
	/**
	 * This value only ever grows, so the header bands never shrink between layouts when fonts
	 * change.
	 */
	private int stableHeaderHeightPx = 18; // monotonic max to avoid tiny layout shifts
	private transient Font headerMetricsFont = null;
	private final int headerLeftPad = 6;
	private final int headerRightPad = 6;
	private final int headerTopPad = 3;
	private final int headerBottomPad = 3;
	private final int headerToIconsGapPx = 0; // gap between headers and tools

	private int stableCellW = 0;
	private int stableCellH = 0;
	private ToolPaletteChange toolPaletteChange = null;
	private boolean alwaysActivate = false;
	// Guard against rapid duplicate header toggle events
	private long lastHeaderToggleMs = 0L;
	private int lastHeaderToggleIndex = -1;
	private int lastHeaderToggleX = Integer.MIN_VALUE;
	private int lastHeaderToggleY = Integer.MIN_VALUE;
	private Dimension minimumSize = null;
	private Dimension cachedPreferred = null;
	private transient BScrollPane owningScrollPane = null;
	private final HashSet<String> defaultCollapsedGroups = new HashSet<String>();

	public GroupedToolPalette(int w, int h) {
		super(w, h);
		this.width = w;
		this.height = h;
		numTools = 0;
		defaultTool = 0;
		selected = 0;
		maxsize = new Dimension(0, 0);

		// For readability in headers, prefer bold font
		try {
			Font f = getComponent().getFont();
			if (f != null)
				getComponent().setFont(f.deriveFont(Font.BOLD));
		} catch (Throwable ignored) {
		}

		// Compute an initial header metric (will be updated on first layout)
		ensureHeaderMetrics();
		stableHeaderHeightPx = headerHeightPx;

		// Match ToolPalette background for consistent theming
		setBackground(ThemeManager.getPaletteBackgroundColor());
	}

	/**
	 * Builds a scroll pane with both scrollbars hidden and remembers it, so that later relayouts
	 * can refresh its range. Each optional setting is tried on its own, so an unsupported call
	 * does not stop the rest.
	 */
	@SuppressWarnings("deprecation")
	public BScrollPane createHiddenVerticalScrollPane() {
		final BScrollPane sp = new BScrollPane(this, BScrollPane.SCROLLBAR_NEVER, BScrollPane.SCROLLBAR_NEVER);
		owningScrollPane = sp;
		try {
			sp.setForceWidth(true);
		} catch (Throwable ignored) {
		}
		try {
			sp.setForceHeight(false);
		} catch (Throwable ignored) {
		}
		// If supported, allow vertical scroll without visible bars
		try {
			sp.setAllowVerticalScrollWithoutScrollbar(true);
		} catch (Throwable ignored) {
		}
		// Increase mouse wheel scroll speed for this vertical pane
		try {
			sp.getVerticalScrollBar().setUnitIncrement(24);
		} catch (Throwable ignored) {
		}
		// Add an extra mouse wheel listener as a fallback to ensure wheel scrolling
		// works
		try {
			// One listener is attached to the palette, the pane and the vertical bar. It moves the
			// value itself, so wheel scrolling works wherever the wheel event lands.
			MouseWheelListener mw = new MouseWheelListener() {
				@Override
				public void mouseWheelMoved(MouseWheelEvent e) {
					try {
						int rot = e.getWheelRotation();
						if (rot == 0)
							return;
						BScrollBar vb = sp.getVerticalScrollBar();
						if (vb == null)
							return;
						int cur = vb.getValue();
						int units = 1;
						try {
							units = Math.max(1, e.getScrollAmount());
						} catch (Throwable ignored) {
						}
						int delta;
						try {
							// A block scroll moves 48px per notch. A unit scroll moves 8px per
							// unit, so one notch at the usual 3 units moves 24px.
							if (e.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL)
								delta = rot * 48;
							else
								delta = rot * units * 8;
						} catch (Throwable ignored) {
							delta = rot * units * 8;
						}
						int max = vb.getMaximum();
						int ext = vb.getExtent();
						// The value is clamped to [0, maximum - extent]. The event is consumed
						// only when the value actually changes, so at either end the wheel event
						// is passed on.
						int maxScroll = Math.max(0, max - ext);
						int nv = cur + delta;
						if (nv < 0)
							nv = 0;
						if (nv > maxScroll)
							nv = maxScroll;
						if (nv == cur)
							return;
						vb.setValue(nv);
						e.consume();
					} catch (Throwable ignored) {
					}
				}
			};
			try {
				getComponent().addMouseWheelListener(mw);
			} catch (Throwable ignored) {
			}
			try {
				sp.getComponent().addMouseWheelListener(mw);
			} catch (Throwable ignored) {
			}
			try {
				sp.getVerticalScrollBar().getComponent().addMouseWheelListener(mw);
			} catch (Throwable ignored) {
			}
		} catch (Throwable ignored) {
		}
		return sp;
	}

	@Override
	public void setToolPaletteChange(ToolPaletteChange t) {
		toolPaletteChange = t;
	}

	/**
	 * Only the first group with this name is changed. An unknown or null-free miss still refreshes
	 * the owning scroll pane.
	 */
	public void setGroupCollapsed(String groupName, boolean collapsed) {
		if (groupName == null)
			return;
		for (int i = 0; i < groups.size(); i++) {
			ToolGroup g = groups.get(i);
			if (g != null && groupName.equals(g.name)) {
				g.collapsed = collapsed;
				// Collapsing or expanding a group changes layout metrics
				// (scrollable area). Invalidate cached preferred size and
				// run layout synchronously so callers observe the
				// new height immediately, then refresh the owning scroll pane.
				invalidatePreferredSize();
				relayout();
				repaint();
				refreshOwningScrollPane();
				return;
			}
		}
		refreshOwningScrollPane();
	}

	public void collapseGroup(String groupName) {
		setGroupCollapsed(groupName, true);
	}

	public void expandGroup(String groupName) {
		setGroupCollapsed(groupName, false);
	}

	/**
	 * Bulk collapse helper: collapses the provided groups in a single layout pass.
	 * Unknown names are ignored.
	 */
	public void collapseGroups(String... groupNames) {
		if (groupNames == null)
			return;
		// A layout pass runs only if at least one group really changed state. Groups that are
		// already collapsed count as unchanged.
		boolean changed = false;
		for (int n = 0; n < groupNames.length; n++) {
			String name = groupNames[n];
			if (name == null)
				continue;
			for (int i = 0; i < groups.size(); i++) {
				ToolGroup g = groups.get(i);
				if (g != null && name.equals(g.name)) {
					if (!g.collapsed) {
						g.collapsed = true;
						changed = true;
					}
					break;
				}
			}
		}
		if (changed) {
			invalidatePreferredSize();
			relayout();
			repaint();
			refreshOwningScrollPane();
		} else {
			refreshOwningScrollPane();
		}
	}

	/**
	 * Declare which groups should be collapsed by default when first added. Call
	 * this before adding tools so new groups are created in a collapsed state. You
	 * can also call {@link #collapseGroups(String...)} later to collapse multiple
	 * groups in one layout pass.
	 */
	public void setDefaultCollapsedGroups(String... groupNames) {
		// Replaces any earlier set. It only affects groups created after this call; groups that
		// already exist keep their state.
		defaultCollapsedGroups.clear();
		if (groupNames == null)
			return;
		for (int i = 0; i < groupNames.length; i++) {
			if (groupNames[i] != null)
				defaultCollapsedGroups.add(groupNames[i]);
		}
	}

	/**
	 * A null name falls back to the "Tools" group. A new group is added at the end and starts
	 * collapsed if its name was listed as a default.
	 */
	private ToolGroup ensureGroup(String name) {
		if (name == null)
			name = "Tools";
		for (int i = 0; i < groups.size(); i++) {
			ToolGroup g = groups.get(i);
			if (g.name.equals(name))
				return g;
		}
		ToolGroup g = new ToolGroup(name);
		if (defaultCollapsedGroups.contains(name))
			g.collapsed = true;
		groups.add(g);
		return g;
	}

	private int indexOfTool(EditingTool t) {
		for (int i = 0; i < allTools.size(); i++)
			if (allTools.get(i) == t)
				return i;
		return -1;
	}

	/**
	 * Header text height is max(16, font height + 2). For example, a font height of 15 gives 17,
	 * and the header band is then 3 + 17 + 3 = 23px. The value never drops below an earlier
	 * result.
	 */
	private void ensureHeaderMetrics() {
		// Use current font (bold by default for headers)
		try {
			Font f = getComponent().getFont();
			if (f == null)
				return;
			// Recompute only when font instance changes to limit layout churn
			if (f == headerMetricsFont)
				return;
			FontMetrics fm = getComponent().getFontMetrics(f);
			if (fm != null) {
				int cand = Math.max(16, fm.getHeight() + 2);
				if (cand > stableHeaderHeightPx)
					stableHeaderHeightPx = cand;
				headerHeightPx = stableHeaderHeightPx;
			}
			headerMetricsFont = f;
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Lays out header bands and tool rows, then publishes the preferred and minimum sizes. The
	 * cell size is the largest button size plus 2 * buttonMargin on each axis. With 32x32 buttons
	 * and a margin of 2, cells are 36x36. Cell sizes only grow.
	 */
	private void relayout() {
		// compute stable cell sizes from max preferred plus margins
		int candW = 0, candH = 0;
		int buttonMargin = ThemeManager.getButtonMargin();
		int paletteMargin = ThemeManager.getPaletteMargin();
		for (int i = 0; i < allTools.size(); i++) {
			EditingTool t = allTools.get(i);
			if (t == null || t.getButton() == null)
				continue;
			int bw = 0, bh = 0;
			try {
				Object btn = t.getButton();
				// Prefer the underlying component's preferred size
				try {
					Method mGetComp = btn.getClass().getMethod("getComponent");
					Object compObj = mGetComp.invoke(btn);
					if (compObj instanceof Component) {
						Dimension bd = ((Component) compObj).getPreferredSize();
						if (bd != null) {
							bw = bd.width;
							bh = bd.height;
						}
					}
				} catch (Throwable ignored) {
				}
				// Otherwise fall back to the widget's own preferred size
				if (bw <= 0 || bh <= 0) {
					try {
						Method mPref = btn.getClass().getMethod("getPreferredSize");
						Object bdObj = mPref.invoke(btn);
						if (bdObj instanceof Dimension) {
							Dimension bd = (Dimension) bdObj;
							bw = bd.width;
							bh = bd.height;
						}
					} catch (Throwable ignored) {
					}
				}
			} catch (Throwable ignored) {
			}
			if (bw <= 0) // fallback
				bw = t.getButton().getWidth();
			if (bh <= 0) // fallback
				bh = t.getButton().getHeight();
			if (bw <= 0)
				bw = 24;
			if (bh <= 0)
				bh = 24;
			int w = bw + 2 * buttonMargin;
			int h = bh + 2 * buttonMargin;
			if (w > candW)
				candW = w;
			if (h > candH)
				candH = h;
		}
		// Fallback: if all buttons reported zero (eg. headless init), use a reasonable
		// default
		if (candW <= 0)
			candW = 24 + 2 * buttonMargin;
		if (candH <= 0)
			candH = 24 + 2 * buttonMargin;
		if (candW > stableCellW)
			stableCellW = candW; // monotonic within a run
		if (candH > stableCellH)
			stableCellH = candH;
		maxsize.width = Math.max(24 + 2 * buttonMargin, stableCellW);
		maxsize.height = Math.max(24 + 2 * buttonMargin, stableCellH);

		// Re-check header metrics on relayout in case the font was set after init
		ensureHeaderMetrics();

		int x0 = paletteMargin + buttonMargin, y = paletteMargin;
		// walk groups in order, place headers then rows
		for (int gi = 0; gi < groups.size(); gi++) {
			ToolGroup g = groups.get(gi);
			// header: place with a stable height; include some vertical padding
			int headerW = width * Math.max(24, maxsize.width) + 2 * paletteMargin;
			g.headerRect.x = 0;
			g.headerRect.y = y;
			g.headerRect.width = headerW;
			g.headerRect.height = headerTopPad + headerHeightPx + headerBottomPad;
			y += g.headerRect.height;
			// rows for this group (only if expanded)
			if (!g.collapsed) {
				// optional gap between header and first row
				if (g.tools.size() > 0)
					y += headerToIconsGapPx;
				for (int ti = 0; ti < g.tools.size(); ti++) {
					int col = ti % width;
					int row = ti / width;
					EditingTool t = g.tools.get(ti);
					if (t != null) {
						t.getButton().setPosition(x0 + col * maxsize.width, y + row * maxsize.height);
						// Apply the current cell size to the button so hit-testing and hover work
						try {
							Object btn = t.getButton();
							int bw = Math.max(1, maxsize.width - 2 * buttonMargin);
							int bh = Math.max(1, maxsize.height - 2 * buttonMargin);
							// Try BWidget.setSize first
							try {
								Method mSetSize = btn.getClass().getMethod("setSize", int.class,
										int.class);
								mSetSize.invoke(btn, bw, bh);
							} catch (Throwable ignored) {
							}
							// Then try BWidget.setBounds(x,y,w,h)
							try {
								Method mSetBounds = btn.getClass().getMethod("setBounds", int.class,
										int.class, int.class, int.class);
								mSetBounds.invoke(btn, x0 + col * maxsize.width, y + row * maxsize.height, bw, bh);
							} catch (Throwable ignored) {
							}
							// Always also apply directly to underlying component if available
							try {
								Method mGetComp = btn.getClass().getMethod("getComponent");
								Object compObj = mGetComp.invoke(btn);
								if (compObj instanceof Component) {
									((Component) compObj).setSize(bw, bh);
								}
							} catch (Throwable ignored) {
							}
						} catch (Throwable ignored) {
						}
					}
				}
				// Rounds up to whole rows. For example, 5 tools in 2 columns take 3 rows.
				int rows = (g.tools.size() + width - 1) / width;
				y += rows * maxsize.height;
			}
		}
		// update logical height for scroller hints
		this.height = Math.max(1, (y + paletteMargin + maxsize.height - 1) / Math.max(1, maxsize.height)); // approximate
																											// rows
		// Recompute preferred from final y to include all trailing bottom padding
		this.cachedPreferred = new Dimension(width * maxsize.width + 2 * paletteMargin, y + paletteMargin);
		// Notify UI that the preferred size changed so enclosing scroll panes update
		try {
			getComponent().setPreferredSize(new Dimension(this.cachedPreferred));
		} catch (Throwable ignored) {
		}
		// Also ask the owning scroll pane to refresh its internal layout/scroll range
		refreshOwningScrollPane();
		// and also hint a minimum size that keeps the headers visible
		try {
			Dimension min = computeMinimumSize();
			if (min != null)
				getComponent().setMinimumSize(min);
		} catch (Throwable ignored) {
		}
		super.invalidateSize();
	}

	/** Proactively clear cached preferred size and hint the component. */
	private void invalidatePreferredSize() {
		this.cachedPreferred = null;
		try {
			getComponent().setPreferredSize(null); // force recompute on next query
		} catch (Throwable ignored) {
		}
		super.invalidateSize();
		// Ensure enclosing layouts re-measure
		try {
			repaint();
		} catch (Throwable ignored) {
		}
		// Nudge the BScrollPane to refresh its internal viewport/scroll range
		refreshOwningScrollPane();
	}

	/**
	 * Reads the scroll value before re-laying out the pane, then writes it back clamped to the new
	 * range. Collapsing a group near the bottom therefore leaves the view at the new end instead
	 * of beyond it.
	 */
	private void refreshOwningScrollPane() {
		try {
			BScrollPane sp = owningScrollPane;
			if (sp == null)
				return;
			int oldV = 0;
			try {
				BScrollBar vb = sp.getVerticalScrollBar();
				if (vb != null)
					oldV = vb.getValue();
			} catch (Throwable ignored) {
			}
			// Nudge BScrollPane layout to recalc viewport/scrollbars
			try {
				Method m = sp.getClass().getMethod("layoutChildren");
				m.invoke(sp);
			} catch (Throwable ignored) {
			}
			// Forward validate/invalidate to underlying Swing component
			try {
				Component sc = sp.getComponent();
				if (sc != null) {
					sc.invalidate();
					sc.validate();
					sc.repaint();
				}
			} catch (Throwable ignored) {
			}
			// Reapply previous scroll value clamped to new max
			try {
				BScrollBar vb = sp.getVerticalScrollBar();
				if (vb != null) {
					int maxScroll = Math.max(0, vb.getMaximum() - vb.getExtent());
					int nv = oldV;
					if (nv < 0)
						nv = 0;
					if (nv > maxScroll)
						nv = maxScroll;
					if (nv != vb.getValue())
						vb.setValue(nv);
				}
			} catch (Throwable ignored) {
			}
			// Force a repaint of the scroll pane to reflect new ranges
			try {
				sp.repaint();
			} catch (Throwable ignored) {
			}
		} catch (Throwable ignored) {
		}
	}

	@Override
	public void addTool(EditingTool t) {
		// The tool is also registered with the base palette, then filed under "Tools" in this
		// palette.
		super.addTool(t);
		addTool("Tools", t);
	}

	@Override
	public void addTool(int position, EditingTool t) {
		// The position only applies to the base palette. Here the tool is always appended to
		// "Tools".
		super.addTool(position, t);
		// simple behavior: append to Tools group
		addTool("Tools", t);
	}

	@Override
	public void addTool(String groupName, EditingTool t) {
		// Null tools are ignored. Adding the same tool twice stores it twice in both lists.
		if (t == null)
			return;
		ToolGroup g = ensureGroup(groupName);
		g.tools.add(t);
		allTools.add(t);
		numTools = allTools.size();
		// The first tool added becomes the default and is activated. Activation happens after
		// relayout() so that its button already has a position.
		if (numTools == 1) {
			defaultTool = 0; // fallback default
		}
		relayout();
		if (numTools == 1)
			t.activate();
		repaint();
	}

	@Override
	public int getNumTools() {
		return numTools;
	}

	@Override
	public EditingTool getTool(int index) {
		// The index must be in [0, getNumTools()); otherwise Vector.get throws.
		return allTools.get(index);
	}

	@Override
	public EditingTool getDefaultTool() {
		return defaultTool >= 0 && defaultTool < allTools.size() ? allTools.get(defaultTool) : null;
	}

	@Override
	public void setDefaultTool(EditingTool t) {
		int idx = indexOfTool(t);
		if (idx >= 0)
			defaultTool = idx;
	}

	@Override
	public int getSelection() {
		return selected;
	}

	@Override
	public void setSelectedIndex(int index) {
		// Stored without a range check. getSelectedTool returns null for an index out of range.
		selected = index;
	}

	@Override
	public EditingTool getSelectedTool() {
		return selected >= 0 && selected < allTools.size() ? allTools.get(selected) : null;
	}

	@SuppressWarnings({ "deprecation" })
	public void paint(RepaintEvent ev) {
		Graphics2D g = ev.getGraphics();
		// Prefer AA only; avoid forcing integer metrics to preserve background
		// appearance
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		if (cachedPreferred == null)
			relayout();
		// Paint the background using the current component size so the entire
		// panel (including the bottom padding region) is colored
		Dimension pref = cachedPreferred != null ? cachedPreferred : getPreferredSize();
		int paintW = 0, paintH = 0;
		try {
			Component c = getComponent();
			if (c != null) {
				paintW = c.getWidth();
				paintH = c.getHeight();
			}
		} catch (Throwable ignored) {
		}
		if (paintW <= 0)
			paintW = pref.width;
		if (paintH <= 0)
			paintH = pref.height;
		g.setColor(ThemeManager.getPaletteBackgroundColor());
		g.fillRoundRect(0, 0, paintW, paintH, 8, 8);

		// Switch to GroupedToolPalette's own bold font for consistent header appearance
		Font originalFont = g.getFont();
		try {
			Font boldFont = getComponent().getFont();
			if (boldFont != null)
				g.setFont(boldFont);
		} catch (Throwable ignored) {
		}

		// Draw headers and collapser arrows
		for (int gi = 0; gi < groups.size(); gi++) {
			ToolGroup grp = groups.get(gi);
			Rectangle hr = grp.headerRect;
			// header background to match group padding
			g.setColor(new Color(220, 220, 220));
			g.fillRoundRect(hr.x + 4, hr.y + 2, Math.max(1, hr.width - 8), Math.max(1, hr.height - 4), 8, 8);
			// disclosure triangle (right when collapsed, down when expanded)
			int cx = hr.x + headerLeftPad + 4, cy = hr.y + hr.height / 2;
			Polygon tri = new Polygon();
			if (grp.collapsed) {
				tri.addPoint(cx, cy - 4);
				tri.addPoint(cx, cy + 4);
				tri.addPoint(cx + 6, cy);
			} else {
				tri.addPoint(cx - 4, cy - 1);
				tri.addPoint(cx + 4, cy - 1);
				tri.addPoint(cx, cy + 5);
			}
			g.setColor(new Color(120, 120, 120));
			g.fillPolygon(tri);
			// label
			g.setColor(new Color(60, 60, 60));
			int tx = hr.x + headerLeftPad + 16;
			// vertical centering within header rect
			int ty = hr.y + hr.height / 2;
			try {
				FontMetrics fm = g.getFontMetrics();
				if (fm != null)
					ty = hr.y + (hr.height - fm.getHeight()) / 2 + fm.getAscent();
			} catch (Throwable ignored) {
			}
			g.drawString(grp.name, tx, ty);
		}
		// Restore the pre-group original font before painting buttons (let buttons use
		// their own fonts)
		g.setFont(originalFont);

		Vector<EditingTool> visible = new Vector<EditingTool>();
		for (int gi = 0; gi < groups.size(); gi++) {
			ToolGroup grp = groups.get(gi);
			if (!grp.collapsed) {
				for (int ti = 0; ti < grp.tools.size(); ti++) {
					EditingTool t = grp.tools.get(ti);
					if (t != null)
						visible.add(t);
				}
			}
		}
		// draw buttons z-order: non-selected, non-highlighted; then highlighted; then
		// selected
		for (int i = 0; i < visible.size(); i++) {
			if (!visible.get(i).getButton().isSelected() && !visible.get(i).getButton().isHighlighted())
				visible.get(i).getButton().paint(g);
		}
		for (int i = 0; i < visible.size(); i++) {
			if (!visible.get(i).getButton().isSelected() && visible.get(i).getButton().isHighlighted())
				visible.get(i).getButton().paint(g);
		}
		for (int i = 0; i < visible.size(); i++) {
			if (visible.get(i).getButton().isSelected())
				visible.get(i).getButton().paint(g);
		}

	}

	public void showToolTip(ToolTipEvent ev) {
		int i = findClickedTool(ev.getPoint());
		if (i > -1 && i < numTools) {
			String text = getTool(i).getToolTipText();
			if (text == null)
				BToolTip.hide();
			else {
				new BToolTip(text).processEvent(ev);
			}
		}
	}

	@Override
	public Dimension getPreferredSize() {
		int margin = ThemeManager.getPaletteMargin();
		if (cachedPreferred == null)
			relayout();
		if (cachedPreferred != null)
			return new Dimension(cachedPreferred);
		return new Dimension(width * maxsize.width + 2 * margin, height * maxsize.height + 2 * margin);
	}

	@Override
	public Dimension getMinimumSize() {
		if (minimumSize != null)
			return minimumSize;
		return computeMinimumSize();
	}

	@Override
	public void setMinimumSize(Dimension size) {
		minimumSize = size;
		getComponent().setMinimumSize(size);
		super.invalidateSize();
		invalidatePreferredSize();
	}

	/**
	 * Header hits take priority over tool hits. The point is in the palette's own coordinates,
	 * which already take the scroll offset into account.
	 */
	public void mousePressed(MousePressedEvent e) {
		Point p = e.getPoint();
		int headerIndex = findClickedHeader(p);
		if (headerIndex >= 0 && headerIndex < groups.size()) {
			// Single-click toggle with simple debounce to prevent double-fired events
			long now = System.currentTimeMillis();
			int dx = Math.abs(p.x - lastHeaderToggleX), dy = Math.abs(p.y - lastHeaderToggleY);
			// A second press on the same header within 250ms and within 2px is ignored. The very
			// first toggle never matches, because the stored index starts at -1.
			if (headerIndex == lastHeaderToggleIndex && (now - lastHeaderToggleMs) < 250 && dx <= 2 && dy <= 2)
				return; // ignore duplicate
			lastHeaderToggleMs = now;
			lastHeaderToggleIndex = headerIndex;
			lastHeaderToggleX = p.x;
			lastHeaderToggleY = p.y;
			ToolGroup grp = groups.get(headerIndex);
			grp.collapsed = !grp.collapsed;
			// Clear any transient highlight state which could cause stale visuals after
			// collapse
			for (int ii = 0; ii < numTools; ii++) {
				EditingTool tt = getTool(ii);
				if (tt != null)
					tt.getButton().setHighlighted(false);
			}
			invalidatePreferredSize();
			relayout();
			repaint();
			return;
		}
		// Select tool
		int i = findClickedTool(p);
		// Pressing the tool that is already selected does nothing unless alwaysActivate is set. In
		// that case it is deactivated and then activated again.
		if ((i > -1) && (i < numTools) && ((i != selected) || alwaysActivate)) {
			if (selected >= 0 && selected < numTools) {
				EditingTool t = getTool(selected);
				if (t != null)
					t.deactivate();
			}
			lastSelected = i;
			selected = i;
			repaint();
			EditingTool t = getTool(i);
			if (t != null)
				t.activate();
			if (toolPaletteChange != null && t != null)
				toolPaletteChange.toolChanged(t);
		}
	}

	public void mouseClicked(MouseClickedEvent e) {
		Point p = e.getPoint();
		int i = findClickedTool(p);
		if (i > -1 && i < numTools && e.getClickCount() == 2) {
			EditingTool t = getTool(i);
			if (t != null)
				t.iconDoubleClicked();
		} else if (i > -1 && i < numTools && e.getClickCount() == 1) {
			EditingTool t = getTool(i);
			if (t != null)
				t.iconSingleClicked(e);
		}
	}

	public void mouseEntered(MouseEnteredEvent ev) {
		int t = findClickedTool(ev.getPoint());
		for (int i = 0; i < numTools; i++) {
			EditingTool et = getTool(i);
			if (et != null)
				et.getButton().setHighlighted(t == i);
		}
		repaint();
	}

	public void mouseExited() {
		for (int i = 0; i < numTools; i++) {
			EditingTool et = getTool(i);
			if (et != null)
				et.getButton().setHighlighted(false);
		}
		repaint();
	}

	public void mouseMoved(MouseMovedEvent ev) {
		int t = findClickedTool(ev.getPoint());
		for (int i = 0; i < numTools; i++) {
			EditingTool et = getTool(i);
			if (et != null)
				et.getButton().setHighlighted(t == i);
		}
		repaint();
	}

	/**
	 * Determine which tool button (if any) was clicked. Returns the index into the
	 * flattened tool list across groups, or -1 if none.
	 */
	private int findClickedTool(Point p) {
		// Do not treat header clicks as tool clicks (avoid accidental selection when
		// collapsing)
		if (findClickedHeader(p) >= 0)
			return -1;
		Rectangle r = new Rectangle();
		for (int i = 0; i < numTools; i++) {
			EditingTool t = getTool(i);
			if (t == null)
				continue;
			boolean visible = true;
			// hide if in a collapsed group
			for (int gi = 0; gi < groups.size(); gi++) {
				ToolGroup grp = groups.get(gi);
				if (grp.collapsed) {
					for (int ti = 0; ti < grp.tools.size(); ti++) {
						if (grp.tools.get(ti) == t) {
							visible = false;
							break;
						}
					}
				}
				if (!visible)
					break;
			}
			if (!visible)
				continue;
			Point pos = t.getButton().getPosition();
			r.x = pos.x;
			r.y = pos.y;
			r.width = t.getButton().getWidth();
			r.height = t.getButton().getHeight();
			if (r.contains(p))
				return i;
		}
		return -1;
	}

	/**
	 * Only the y coordinate is tested, so a header band is hit across the full width. The band
	 * arithmetic here must match relayout(), or clicks will land on the wrong header.
	 */
	private int findClickedHeader(Point p) {
		if (p == null)
			return -1;
		// Make sure the layout is computed before hit-testing
		if (cachedPreferred == null)
			relayout();
		int margin = ThemeManager.getPaletteMargin();
		int y = margin;
		for (int gi = 0; gi < groups.size(); gi++) {
			ToolGroup g = groups.get(gi);
			int headerH = headerTopPad + headerHeightPx + headerBottomPad;
			int top = y;
			int bottom = y + headerH;
			if (p.y >= top && p.y < bottom)
				return gi;
			y += headerH;
			if (!g.collapsed) {
				if (g.tools.size() > 0)
					y += headerToIconsGapPx;
				int rows = (g.tools.size() + width - 1) / width;
				y += rows * Math.max(1, maxsize.height);
			}
		}
		return -1;
	}

	@Override
	public void selectTool(EditingTool which) {
		selectToolInternal(which);
		lastSelected = selected;
	}

	/**
	 * Does nothing if the tool is not in the palette. It does not update lastSelected, which lets
	 * toggleDefaultTool switch back and forth.
	 */
	private void selectToolInternal(EditingTool which) {
		for (int i = 0; i < numTools; i++) {
			if (getTool(i) == which) {
				EditingTool prev = getSelectedTool();
				if (prev != null)
					prev.deactivate();
				selected = i;
				repaint();
				EditingTool cur = getTool(i);
				if (cur != null)
					cur.activate();
				if (toolPaletteChange != null && cur != null)
					toolPaletteChange.toolChanged(cur);
			}
		}
	}

	/**
	 * Up/Left and Down/Right step through the flat tool order and wrap around. For example, with 5
	 * tools and tool 0 selected, Up selects tool 4. Tools in collapsed groups can be selected this
	 * way.
	 */
	@Override
	public void keyPressed(KeyPressedEvent ev) {
		int newtool;
		int c = ev.getKeyCode();
		if (c == KeyEvent.VK_UP || c == KeyEvent.VK_LEFT)
			newtool = selected - 1;
		else if (c == KeyEvent.VK_DOWN || c == KeyEvent.VK_RIGHT)
			newtool = selected + 1;
		else
			return; // not handled
		if (numTools <= 0)
			return;
		// wrap and allow selection of any tool even in collapsed groups
		if (newtool < 0)
			newtool += numTools;
		if (newtool >= numTools)
			newtool -= numTools;
		EditingTool prev = getSelectedTool();
		if (prev != null)
			prev.deactivate();
		lastSelected = newtool;
		selected = newtool;
		repaint();
		EditingTool cur = getSelectedTool();
		if (cur != null)
			cur.activate();
		if (toolPaletteChange != null && cur != null)
			toolPaletteChange.toolChanged(cur);
	}

	/**
	 * If the user picks tool 3 (selected and last both 3), the first toggle goes to the default
	 * tool while lastSelected stays 3. The next toggle then returns to tool 3.
	 */
	@Override
	public void toggleDefaultTool() {
		EditingTool a = null;
		if (selected == lastSelected)
			a = getDefaultTool();
		else if (lastSelected >= 0 && lastSelected < numTools)
			a = getTool(lastSelected);
		if (a != null)
			selectToolInternal(a);
	}

	@Override
	public int getLastSelected() {
		return lastSelected;
	}

	/**
	 * m must be in [0, getNumTools()) because getTool uses Vector.get. The previous tool is not
	 * deactivated here.
	 */
	@Override
	public void setSelected(int m) {
		selected = m;
		repaint();
		EditingTool t = getTool(selected);
		if (t != null)
			t.activate();
		if (toolPaletteChange != null && t != null)
			toolPaletteChange.toolChanged(t);
	}

	@Override
	public void setAlwaysActivate(boolean alwaysactivate) {
		this.alwaysActivate = alwaysactivate;
	}

	/**
	 * The minimum height fits every header band and counts at least one band even with no groups.
	 * The width matches the preferred width for the current cell size.
	 */
	private Dimension computeMinimumSize() {
		int margin = ThemeManager.getPaletteMargin();
		int buttonMargin = ThemeManager.getButtonMargin();
		ensureHeaderMetrics();
		int headerH = headerTopPad + headerHeightPx + headerBottomPad;
		// Minimum height should contain at least the headers so they remain visible
		int headersTotal = Math.max(1, groups.size()) * headerH;
		int cellW = Math.max(24 + 2 * buttonMargin, maxsize.width);
		int minW = width * cellW + 2 * margin;
		int minH = headersTotal + 2 * margin;
		return new Dimension(minW, minH);
	}
}
