/* Stand-in for the Buoy library: sent when the mouse is pressed on a widget. */
package buoy.event;

import java.awt.event.MouseEvent;

public class MousePressedEvent extends WidgetMouseEvent {
	public MousePressedEvent(MouseEvent event) {
		super(event);
	}
}
