/*
 * Stand-in for the Buoy library: a widget that draws itself through RepaintEvent links and
 * passes its mouse, key and tool-tip events to its links.
 */
package buoy.widget;

import buoy.event.KeyPressedEvent;
import buoy.event.MouseClickedEvent;
import buoy.event.MouseEnteredEvent;
import buoy.event.MouseExitedEvent;
import buoy.event.MouseMovedEvent;
import buoy.event.MousePressedEvent;
import buoy.event.RepaintEvent;
import buoy.event.ToolTipEvent;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.Timer;

public class CustomWidget extends Widget {
	/** Mouse rest time in ms before a ToolTipEvent is sent. */
	private static final int TIP_DELAY = 750;
	private final Timer tipTimer;
	private Point tipPoint = new Point();

	public CustomWidget() {
		JPanel panel = new JPanel(null) {
			private boolean asking;

			/** Unless a size was set on the panel, the widget decides. */
			@Override
			public Dimension getPreferredSize() {
				if (isPreferredSizeSet() || asking)
					return super.getPreferredSize();
				asking = true;
				try {
					return CustomWidget.this.getPreferredSize();
				} finally {
					asking = false;
				}
			}

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				Graphics2D g2 = (Graphics2D) g.create();
				try {
					CustomWidget.this.dispatchEvent(new RepaintEvent(g2));
				} finally {
					g2.dispose();
				}
			}
		};
		panel.setFocusable(true);
		component = panel;
		tipTimer = new Timer(TIP_DELAY, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispatchEvent(new ToolTipEvent(CustomWidget.this, tipPoint));
			}
		});
		tipTimer.setRepeats(false);
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				endTip();
				component.requestFocusInWindow();
				dispatchEvent(new MousePressedEvent(e));
			}

			public void mouseClicked(MouseEvent e) {
				dispatchEvent(new MouseClickedEvent(e));
			}

			public void mouseEntered(MouseEvent e) {
				dispatchEvent(new MouseEnteredEvent(e));
			}

			public void mouseExited(MouseEvent e) {
				endTip();
				dispatchEvent(new MouseExitedEvent(e));
			}

			public void mouseMoved(MouseEvent e) {
				BToolTip.hide();
				tipPoint = e.getPoint();
				tipTimer.restart();
				dispatchEvent(new MouseMovedEvent(e));
			}
		};
		panel.addMouseListener(mouse);
		panel.addMouseMotionListener(mouse);
		panel.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				dispatchEvent(new KeyPressedEvent(e));
			}
		});
	}

	private void endTip() {
		tipTimer.stop();
		BToolTip.hide();
	}
}
