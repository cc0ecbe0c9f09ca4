/* Stand-in for the Buoy library: sent when the mouse moves over a widget. */
package buoy.event;

import java.awt.event.MouseEvent;

public class MouseMovedEvent extends WidgetMouseEvent {
	public MouseMovedEvent(MouseEvent event) {
		super(event);
	}
}
