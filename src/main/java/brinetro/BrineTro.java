package brinetro;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The program: opens a main window on a new, empty scene.
 */
public class BrineTro
{
	private static String currentDirectory = null;
	static final Vector<ADSWindow> windows = new Vector<ADSWindow>();

	public static void main(String args[])
	{
		SwingUtilities.invokeLater(() -> new ADSWindow(new Scene()).setVisible(true));
	}

	/**
	 * The folder last used in a file chooser, or null.
	 */
	public static String getCurrentDirectory()
	{
		return currentDirectory;
	}

	public static void setCurrentDirectory(String dir)
	{
		currentDirectory = dir;
	}

	/**
	 * Writes the scene to its directory under its name, creating the directory.
	 */
	public static void saveScene(Scene scene, ADSWindow window)
	{
		File dir = new File(scene.getDirectory());
		dir.mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, scene.getName()))))
		{
			out.writeObject(scene);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			JOptionPane.showMessageDialog(window == null ? null : window.getComponent(), "The scene could not be saved: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Closes the window, and ends the program when no main window is left open.
	 */
	public static void closeWindow(ADSWindow window)
	{
		window.dispose();
		windows.removeElement(window);
		if (windows.size() == 0)
			System.exit(0);
	}
}
