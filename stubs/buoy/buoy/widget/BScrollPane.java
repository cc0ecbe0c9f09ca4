/* Stand-in for the Buoy library: a scroll pane (JScrollPane) around one widget. */
package buoy.widget;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ViewportLayout;

public class BScrollPane extends Widget {
	/** When a scroll bar is shown. */
	public static class ScrollbarPolicy {
		final int horizontal, vertical;

		ScrollbarPolicy(int horizontal, int vertical) {
			this.horizontal = horizontal;
			this.vertical = vertical;
		}
	}

	public static final ScrollbarPolicy SCROLLBAR_NEVER = new ScrollbarPolicy(
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER, JScrollPane.VERTICAL_SCROLLBAR_NEVER);

	private final BScrollBar vertical;
	private final MouseWheelListener wheel;
	private boolean forceWidth, forceHeight;

	public BScrollPane(Widget content, ScrollbarPolicy hPolicy, ScrollbarPolicy vPolicy) {
		final JScrollPane sp = new JScrollPane(content.getComponent(), vPolicy.vertical, hPolicy.horizontal);
		component = sp;
		vertical = new BScrollBar(sp.getVerticalScrollBar());
		final JViewport vp = sp.getViewport();
		// The content gets the viewport's size along a forced axis, else its preferred size but
		// never less than the viewport.
		vp.setLayout(new ViewportLayout() {
			@Override
			public void layoutContainer(Container parent) {
				if (vp.getView() == null)
					return;
				Dimension pref = vp.getView().getPreferredSize();
				Dimension ext = vp.getExtentSize();
				int w = forceWidth ? ext.width : Math.max(pref.width, ext.width);
				int h = forceHeight ? ext.height : Math.max(pref.height, ext.height);
				vp.setViewSize(new Dimension(w, h));
				Point pos = vp.getViewPosition();
				pos.x = Math.max(0, Math.min(pos.x, w - ext.width));
				pos.y = Math.max(0, Math.min(pos.y, h - ext.height));
				vp.setViewPosition(pos);
			}
		});
		// Added to the viewport, not the pane: a wheel event over the content is then handled once,
		// by the content's own wheel listener if it has one, else here.
		wheel = new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				JScrollBar bar = sp.getVerticalScrollBar();
				int r = e.getWheelRotation();
				bar.setValue(bar.getValue() + r * bar.getUnitIncrement(r));
				e.consume();
			}
		};
	}

	@Override
	public JScrollPane getComponent() {
		return (JScrollPane) component;
	}

	public BScrollBar getVerticalScrollBar() {
		return vertical;
	}

	/** Whether the content is made as wide as the viewport. */
	public void setForceWidth(boolean force) {
		forceWidth = force;
		layoutChildren();
	}

	/** Whether the content is made as tall as the viewport. */
	public void setForceHeight(boolean force) {
		forceHeight = force;
		layoutChildren();
	}

	/** Whether the mouse wheel scrolls the content vertically while no vertical bar is shown. */
	public void setAllowVerticalScrollWithoutScrollbar(boolean allow) {
		JViewport vp = getComponent().getViewport();
		vp.removeMouseWheelListener(wheel);
		if (allow)
			vp.addMouseWheelListener(wheel);
	}

	/** Lays out the content again, after its size changed. */
	public void layoutChildren() {
		JScrollPane sp = getComponent();
		sp.getViewport().invalidate();
		sp.validate();
	}
}
