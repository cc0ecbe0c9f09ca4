/* Stand-in for the Buoy library: a tool tip shown in a popup near the mouse; one at a time. */
package buoy.widget;

import buoy.event.ToolTipEvent;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

public class BToolTip {
	private static Popup shown;
	private final String text;

	public BToolTip(String text) {
		this.text = text;
	}

	/** Hides the tool tip that is showing, if any. */
	public static void hide() {
		if (shown != null) {
			shown.hide();
			shown = null;
		}
	}

	/** Shows this tip just below and right of the event's point, in place of any other tip. */
	public void processEvent(ToolTipEvent ev) {
		hide();
		Component c = ev.getWidget().getComponent();
		if (!c.isShowing())
			return;
		Point p = ev.getPoint();
		SwingUtilities.convertPointToScreen(p, c);
		JToolTip tip = new JToolTip();
		tip.setTipText(text);
		shown = PopupFactory.getSharedInstance().getPopup(c, tip, p.x + 12, p.y + 18);
		shown.show();
	}
}
