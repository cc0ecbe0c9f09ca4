package brinetro.ui;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JProgressBar;

/**
 * A small non-modal dialog with a progress bar. It is running from its creation until close()
 * or its Cancel button.
 */
public class ProgressDialog extends JDialog
{
	private JProgressBar bar = new JProgressBar(0, 100);
	private volatile boolean running = true;

	public ProgressDialog(String title)
	{
		setTitle(title);
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> close());
		add(bar, BorderLayout.CENTER);
		add(cancel, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
	}

	public void start()
	{
		setVisible(true);
	}

	public void setProgress(int percent)
	{
		bar.setValue(percent);
	}

	public boolean isRunning()
	{
		return running;
	}

	public void close()
	{
		running = false;
		setVisible(false);
		dispose();
	}
}
