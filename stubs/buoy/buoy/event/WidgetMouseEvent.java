/* Stand-in for the Buoy library: a mouse event sent by a widget, built from the AWT event. */
package buoy.event;

import java.awt.Point;
import java.awt.event.MouseEvent;

public class WidgetMouseEvent {
	protected final MouseEvent event;

	public WidgetMouseEvent(MouseEvent event) {
		this.event = event;
	}

	/** The mouse position in the widget's coordinates. */
	public Point getPoint() {
		return event.getPoint();
	}
}
