/* Stand-in for the Buoy library: sent when the mouse enters a widget. */
package buoy.event;

import java.awt.event.MouseEvent;

public class MouseEnteredEvent extends WidgetMouseEvent {
	public MouseEnteredEvent(MouseEvent event) {
		super(event);
	}
}
