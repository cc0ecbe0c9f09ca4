/* Stand-in for the Buoy library: sent when the mouse leaves a widget. */
package buoy.event;

import java.awt.event.MouseEvent;

public class MouseExitedEvent extends WidgetMouseEvent {
	public MouseExitedEvent(MouseEvent event) {
		super(event);
	}
}
