/* Stand-in for the Buoy library: a file chooser dialog (JFileChooser). */
package buoy.widget;

import java.io.File;

import javax.swing.JFileChooser;

public class BFileChooser extends Widget {
	/** What the chooser picks. */
	public static class SelectionMode {
		final int dialogType;

		SelectionMode(int dialogType) {
			this.dialogType = dialogType;
		}
	}

	public static final SelectionMode OPEN_FILE = new SelectionMode(JFileChooser.OPEN_DIALOG);

	public BFileChooser(SelectionMode mode, String title) {
		JFileChooser fc = new JFileChooser();
		fc.setDialogType(mode.dialogType);
		fc.setDialogTitle(title);
		component = fc;
	}

	@Override
	public JFileChooser getComponent() {
		return (JFileChooser) component;
	}

	public void setDirectory(File dir) {
		getComponent().setCurrentDirectory(dir);
	}

	public File getDirectory() {
		return getComponent().getCurrentDirectory();
	}

	public File getSelectedFile() {
		return getComponent().getSelectedFile();
	}

	/** Shows the modal dialog; true when the user chose a file, false when cancelled. */
	public boolean showDialog(BFrame parent) {
		return getComponent().showDialog(parent == null ? null : parent.getComponent(), null) == JFileChooser.APPROVE_OPTION;
	}
}
