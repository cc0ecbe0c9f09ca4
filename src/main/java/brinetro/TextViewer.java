/*
 * Shows text in a non-editable scrolling window of 20 rows by 60 columns; each setText call
 * replaces the text and shows the window.
 */
package brinetro;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A window showing a read-only text.
 */
public class TextViewer extends JFrame
{
	private JTextArea text = new JTextArea(20, 60);

	public TextViewer()
	{
		super("Text");
		text.setEditable(false);
		add(new JScrollPane(text));
		pack();
	}

	public void setText(String s)
	{
		text.setText(s);
		setVisible(true);
	}
}
