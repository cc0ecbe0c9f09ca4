/* Stand-in for the Buoy library: a top-level window (JFrame). */
package buoy.widget;

import java.awt.Rectangle;

import javax.swing.JFrame;

public class BFrame extends Widget {
	public BFrame() {
		this("");
	}

	public BFrame(String title) {
		component = new JFrame(title);
	}

	@Override
	public JFrame getComponent() {
		return (JFrame) component;
	}

	public void setTitle(String title) {
		getComponent().setTitle(title);
	}

	public void setBounds(Rectangle bounds) {
		component.setBounds(bounds);
	}

	public Rectangle getBounds() {
		return component.getBounds();
	}

	public void setVisible(boolean visible) {
		component.setVisible(visible);
	}

	public void dispose() {
		getComponent().dispose();
	}
}
