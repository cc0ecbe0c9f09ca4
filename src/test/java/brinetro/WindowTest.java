/*
 * Drives the main window with no user. Helpers find a menu item by its menu and item text, and
 * find the object JList by walking the frame's containers. The tests check the title and menus,
 * the list's indentation of a child and its selection, the order of undo, and a saved Scene that
 * is read back by Java deserialization. They also check that closing one of two windows leaves the
 * other open. Menu clicks go through SwingUtilities.invokeAndWait so each click's effect is
 * complete before the assertions run.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.Cube;
import brinetro.object.ObjectInfo;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main window: start, menus, the object list and view, undo, saving and closing. */
class WindowTest
{
	static ObjectInfo cube(String name)
	{
		CoordinateSystem coords = new CoordinateSystem();
		coords.setOrigin(new Vec3(1, 2, 3));
		// A Cube of size 1, 2, 3 at origin (1,2,3). The save test checks its z size and origin
		// after reading it back.
		return new ObjectInfo(new Cube(1, 2, 3), coords, name);
	}

	static JMenuItem menuItem(ADSWindow w, String menu, String item)
	{
		JMenuBar bar = ((JFrame) w.getComponent()).getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++)
			if (bar.getMenu(i).getText().equals(menu))
				for (Component c : bar.getMenu(i).getMenuComponents())
					if (((JMenuItem) c).getText().equals(item))
						return (JMenuItem) c;
		// Fails with "menu > item" when nothing matches, so a lookup alone proves that the item
		// exists.
		throw new AssertionError(menu + " > " + item);
	}

	@SuppressWarnings("unchecked")
	static JList<String> objectList(Container c)
	{
		for (Component child : c.getComponents())
		{
			if (child instanceof JList)
				return (JList<String>) child;
			if (child instanceof Container && objectList((Container) child) != null)
				return objectList((Container) child);
		}
		return null;
	}

	@Test
	void opensTitledWithMenusPaletteViewAndList() throws Exception
	{
		ADSWindow w = new ADSWindow(new Scene());
		JFrame frame = (JFrame) w.getComponent();
		assertEquals("BrineTro - Untitled", frame.getTitle());
		// Each entry is split at "/" into menu and item, and menuItem fails if either is missing.
		for (String item : new String[] {"File/Import STEP...", "File/Save", "File/Close", "Edit/Undo", "Help/Run Tests"})
			menuItem(w, item.split("/")[0], item.split("/")[1]);
		assertEquals(3, frame.getContentPane().getComponentCount());
		assertTrue(w.toolPalette.getNumTools() > 1);
		w.dispose();
	}

	@Test
	void addedObjectShowsInListAndViewAndUndoRemovesIt() throws Exception
	{
		ADSWindow w = new ADSWindow(new Scene());
		ObjectInfo folder = cube("Parent");
		ObjectInfo child = cube("Child");
		w.addObject(folder, new UndoRecord(w, false));
		w.addObject(child, new UndoRecord(w, false));
		// The child is first added to the scene and then placed under the folder, and
		// rebuildItemList brings the list up to date.
		folder.addChild(child, 0);
		w.rebuildItemList();
		JList<String> list = objectList(((JFrame) w.getComponent()).getContentPane());
		assertEquals("Parent", list.getModel().getElementAt(0));
		// A child is shown under its parent, indented with leading whitespace.
		assertTrue(list.getModel().getElementAt(1).matches("\\s+Child"));
		w.setSelection(child);
		// Selecting through the window also selects row 1 of the list.
		assertEquals(1, list.getSelectedIndex());
		assertArrayEquals(new int[] {1}, w.getSelectedIndices());

		// The latest record is the child's addition. Undoing it leaves one object and an empty
		// folder.
		SwingUtilities.invokeAndWait(() -> menuItem(w, "Edit", "Undo").doClick());
		assertEquals(1, w.getScene().getNumObjects());
		assertEquals(0, folder.getChildren().length);
		assertEquals(1, list.getModel().getSize());
		// Each record is used once, the latest first; with none left, Undo does nothing.
		SwingUtilities.invokeAndWait(() -> menuItem(w, "Edit", "Undo").doClick());
		// By this click no record is left, so the scene stays empty.
		SwingUtilities.invokeAndWait(() -> menuItem(w, "Edit", "Undo").doClick());
		assertEquals(0, w.getScene().getNumObjects());
		w.dispose();
	}

	@Test
	void saveWritesTheSceneThatReadsBack(@TempDir Path dir) throws Exception
	{
		ADSWindow w = new ADSWindow(new Scene());
		w.addObject(cube("Box"), new UndoRecord(w, false));
		w.getScene().setName("Box.ads");
		w.getScene().setDirectory(dir.resolve("models").toString());
		SwingUtilities.invokeAndWait(() -> menuItem(w, "File", "Save").doClick());
		assertEquals("BrineTro - Box.ads", ((JFrame) w.getComponent()).getTitle());
		// The saved file is the Scene written with Java serialization, under the scene's directory
		// and name.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir.toFile(), "models/Box.ads"))))
		{
			Scene read = (Scene) in.readObject();
			assertEquals(1, read.getNumObjects());
			ObjectInfo box = read.getObjects().elementAt(0);
			assertEquals("Box", box.getName());
			// The cube's z size of 3 and its origin z of 3 must both survive the round trip.
			assertEquals(3, box.getTranslatedBounds().maxz - box.getTranslatedBounds().minz, 1e-9);
			assertEquals(3, box.getCoords().getOrigin().z, 1e-9);
		}
		w.dispose();
	}

	@Test
	void closingOneWindowLeavesTheOthersOpen()
	{
		ADSWindow keep = new ADSWindow(new Scene());
		ADSWindow close = new ADSWindow(new Scene());
		close.setVisible(true);
		// Closing disposes the frame and removes the window from BrineTro.windows while keeping
		// the other one.
		BrineTro.closeWindow(close);
		assertFalse(((JFrame) close.getComponent()).isDisplayable());
		assertTrue(BrineTro.windows.contains(keep));
		assertFalse(BrineTro.windows.contains(close));
		keep.dispose();
	}
}
