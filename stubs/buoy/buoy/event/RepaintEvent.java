/* Stand-in for the Buoy library: sent when a custom widget paints itself. */
package buoy.event;

import java.awt.Graphics2D;

public class RepaintEvent {
	private final Graphics2D graphics;

	public RepaintEvent(Graphics2D graphics) {
		this.graphics = graphics;
	}

	/** The graphics to draw the widget with, in its own coordinates. */
	public Graphics2D getGraphics() {
		return graphics;
	}
}
