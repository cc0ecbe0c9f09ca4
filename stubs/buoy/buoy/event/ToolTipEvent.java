/* Stand-in for the Buoy library: sent when the mouse rests over a widget, to show a tool tip. */
package buoy.event;

import buoy.widget.Widget;
import java.awt.Point;

public class ToolTipEvent {
	private final Widget widget;
	private final Point point;

	public ToolTipEvent(Widget widget, Point point) {
		this.widget = widget;
		this.point = point;
	}

	public Widget getWidget() {
		return widget;
	}

	/** Where the mouse rests, in the widget's coordinates. */
	public Point getPoint() {
		return new Point(point);
	}
}
