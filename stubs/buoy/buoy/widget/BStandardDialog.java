/* Stand-in for the Buoy library: a standard message dialog, shown through JOptionPane. */
package buoy.widget;

import javax.swing.JOptionPane;

public class BStandardDialog {
	/** The kind of message, which picks the dialog's icon. */
	public static class MessageType {
		final int optionPaneType;

		MessageType(int optionPaneType) {
			this.optionPaneType = optionPaneType;
		}
	}

	public static final MessageType ERROR = new MessageType(JOptionPane.ERROR_MESSAGE);

	private final String title, message;
	private final MessageType type;

	public BStandardDialog(String title, String message, MessageType type) {
		this.title = title;
		this.message = message;
		this.type = type;
	}

	/** Shows the message in a modal dialog over the parent (or centred when null). */
	public void showMessageDialog(Widget parent) {
		JOptionPane.showMessageDialog(parent == null ? null : parent.getComponent(), message, title, type.optionPaneType);
	}
}
