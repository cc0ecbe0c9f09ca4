/* Stand-in for the Buoy library: sent when the mouse is clicked on a widget. */
package buoy.event;

import java.awt.event.MouseEvent;

public class MouseClickedEvent extends WidgetMouseEvent {
	public MouseClickedEvent(MouseEvent event) {
		super(event);
	}

	public int getClickCount() {
		return event.getClickCount();
	}
}
