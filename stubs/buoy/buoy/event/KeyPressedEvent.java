/* Stand-in for the Buoy library: sent when a key is pressed while a widget has the focus. */
package buoy.event;

import java.awt.event.KeyEvent;

public class KeyPressedEvent {
	private final KeyEvent event;

	public KeyPressedEvent(KeyEvent event) {
		this.event = event;
	}

	/** One of the KeyEvent.VK_* codes. */
	public int getKeyCode() {
		return event.getKeyCode();
	}
}
