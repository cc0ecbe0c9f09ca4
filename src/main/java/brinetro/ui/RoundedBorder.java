/*
 * Draws a one-pixel antialiased rounded outline in one colour and reserves insets that grow with
 * the corner radius, so contents stay clear of the curve.
 */
package brinetro.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.Border;

/**
 * A thin line border with rounded corners of the given radius.
 */
public class RoundedBorder implements Border {
	private int radius;
	private Color colour;

	public RoundedBorder(int radius, Color colour) {
		this.radius = radius;
		this.colour = colour;
	}

	public Insets getBorderInsets(Component c) {
		// The sides get 6 more pixels than top and bottom; a radius of 6 gives insets of 8 above
		// and below and 14 at each side.
		return new Insets(radius + 2, radius + 8, radius + 2, radius + 8);
	}

	public boolean isBorderOpaque() {
		return false;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		// Works on a copy of the Graphics so the hint and colour do not leak to the caller; the
		// copy is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(colour);
		// Arc sizes are diameters, hence radius * 2; width - 1 and height - 1 keep the right and
		// bottom lines inside the area.
		g2.drawRoundRect(x, y, width - 1, height - 1, radius * 2, radius * 2);
		g2.dispose();
	}
}
