/*
 * Holds one tool's label, a size fixed once from a 12-point dialog font plus padding, a position
 * the palette sets, and selected and highlighted flags, and paints itself from them. The size is
 * known from construction, so the palette can lay cells out before anything is painted, and paint
 * only reads this state.
 */
package brinetro.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

/**
 * The button of an EditingTool, drawn by the palette at its position: a rounded box with the
 * tool's label, darker while the tool is selected and lighter while the mouse is over it.
 */
public class ToolButton {
	private static final Font FONT = new Font(Font.DIALOG, Font.PLAIN, 12);
	private static final int PAD_X = 10;
	private static final int PAD_Y = 6;

	private final String label;
	private final Point position = new Point();
	private final int width;
	private final int height;
	private boolean selected;
	private boolean highlighted;

	public ToolButton(String label) {
		this.label = label;
		// Measured without any screen transform, with antialiasing and fractional metrics on; a
		// label 40.3 pixels wide and 15.2 high gives 41 + 20 = 61 by 16 + 12 = 28.
		Rectangle2D r = FONT.getStringBounds(label, new FontRenderContext(null, true, true));
		width = (int) Math.ceil(r.getWidth()) + 2 * PAD_X;
		height = (int) Math.ceil(r.getHeight()) + 2 * PAD_Y;
	}

	/** Top left corner in the palette's coordinates. */
	public Point getPosition() {
		// Returns a copy, so moving the button goes only through setPosition.
		return new Point(position);
	}

	public void setPosition(int x, int y) {
		position.setLocation(x, y);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public void paint(Graphics2D g) {
		Color fill = new Color(243, 243, 243);
		// Selected is checked first, so a selected button under the mouse keeps the selected fill.
		if (selected)
			fill = new Color(172, 188, 212);
		else if (highlighted)
			fill = new Color(255, 255, 255);
		g.setColor(fill);
		g.fillRoundRect(position.x, position.y, width - 1, height - 1, 8, 8);
		g.setColor(selected ? new Color(90, 110, 140) : new Color(170, 170, 170));
		g.setStroke(new BasicStroke(1f));
		g.drawRoundRect(position.x, position.y, width - 1, height - 1, 8, 8);
		g.setFont(FONT);
		FontMetrics fm = g.getFontMetrics();
		g.setColor(new Color(30, 30, 30));
		// Centres the text by its painted width, and vertically by putting the baseline one ascent
		// below the top of a line-high box centred in the button.
		g.drawString(label, position.x + (width - fm.stringWidth(label)) / 2,
				position.y + (height - fm.getHeight()) / 2 + fm.getAscent());
	}
}
