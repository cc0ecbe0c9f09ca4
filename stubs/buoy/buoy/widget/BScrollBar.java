/* Stand-in for the Buoy library: a scroll bar, here the wrapper of a BScrollPane's JScrollBar. */
package buoy.widget;

import javax.swing.JScrollBar;

public class BScrollBar extends Widget {
	BScrollBar(JScrollBar bar) {
		component = bar;
	}

	@Override
	public JScrollBar getComponent() {
		return (JScrollBar) component;
	}

	public int getValue() {
		return getComponent().getValue();
	}

	/** Kept within 0 to getMaximum() - getExtent(). */
	public void setValue(int value) {
		getComponent().setValue(value);
	}

	public int getMaximum() {
		return getComponent().getMaximum();
	}

	/** The visible part of the range. */
	public int getExtent() {
		return getComponent().getVisibleAmount();
	}

	public void setUnitIncrement(int increment) {
		getComponent().setUnitIncrement(increment);
	}
}
