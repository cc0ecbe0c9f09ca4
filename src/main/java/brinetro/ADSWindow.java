/*
 * Builds the main editing window around one Scene and keeps three things in step: the object list,
 * the drawn view and the selection. The selection is held as indices into the scene's object list.
 * The list maps each row to a scene index through rowToIndex. Selection flows from list rows to
 * indices through the selection listener, and from indices back to rows through
 * showSelectionInList; updatingList stops the code's own row changes from feeding back. Menu and
 * palette commands change the scene or write files, then refresh through rebuildItemList and
 * updateImage. Undo records sit on a stack with the newest on top.
 */
package brinetro;

import brinetro.math.BoundingBox;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.Curve;
import brinetro.object.MeshVertex;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;
import brinetro.plate.TrimPlate;
import brinetro.tests.Tests;
import brinetro.translators.step.importer.STEPImporter;
import brinetro.ui.EditingTool;
import brinetro.ui.GroupedToolPalette;

import buoy.widget.BFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The main window: menus, the tool palette on the left, the view in the centre and the object
 * list on the right. The view is a stand-in for a renderer (see ViewPanel).
 */
public class ADSWindow extends BFrame
{
	private Scene theScene;
	/**
	 * Selected objects as indices into the scene's object list, not list rows; the array is
	 * replaced whole, never edited in place, and undo empties it.
	 */
	private int selection[] = new int[0];
	/**
	 * rowToIndex[r] is the scene index shown in list row r; it is rebuilt together with the list
	 * model, so a row number is only meaningful against the array of the same rebuild.
	 */
	private int rowToIndex[] = new int[0];
	/**
	 * True while the code itself changes the list model or its selected rows, so the selection
	 * listener ignores those events instead of overwriting selection.
	 */
	private boolean updatingList = false;
	private Stack<UndoRecord> undoStack = new Stack<UndoRecord>();
	private LayoutModeling layout = new LayoutModeling();
	private DefaultListModel<String> listModel = new DefaultListModel<String>();
	private JList<String> itemList = new JList<String>(listModel);
	private ViewPanel view = new ViewPanel();
	GroupedToolPalette toolPalette;
	/**
	 * The Select tool is added with no entry here, so choosing it runs nothing.
	 */
	final HashMap<EditingTool, Runnable> toolCommands = new HashMap<EditingTool, Runnable>();

	public ADSWindow(Scene scene)
	{
		super("BrineTro - " + (scene.getName() == null ? "Untitled" : scene.getName()));
		theScene = scene;
		// closeWindow removes the window from this vector and ends the program once the vector is
		// empty.
		BrineTro.windows.addElement(this);
		JFrame frame = getComponent();
		// Swing does not dispose the frame itself; closing goes through BrineTro.closeWindow so
		// the window list is kept up to date.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				BrineTro.closeWindow(ADSWindow.this);
			}
		});

		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu("File"), edit = new JMenu("Edit"), help = new JMenu("Help");
		// The importer adds objects to the scene, so the list and the view are refreshed after it
		// returns.
		addMenuItem(file, "Import STEP...", () -> {
			STEPImporter.importFile(this, theScene);
			rebuildItemList();
			updateImage();
		});
		addMenuItem(file, "Save", this::saveCommand);
		addMenuItem(file, "Close", () -> BrineTro.closeWindow(this));
		addMenuItem(edit, "Undo", this::undoCommand);
		addMenuItem(help, "Run Tests", () -> new Tests(this));
		bar.add(file);
		bar.add(edit);
		bar.add(help);
		frame.setJMenuBar(bar);

		createToolPalette();
		frame.add(toolPalette.createHiddenVerticalScrollPane().getComponent(), BorderLayout.WEST);
		frame.add(view, BorderLayout.CENTER);
		JScrollPane listPane = new JScrollPane(itemList);
		listPane.setPreferredSize(new Dimension(200, 400));
		frame.add(listPane, BorderLayout.EAST);
		itemList.addListSelectionListener(e -> {
			if (updatingList)
				return;
			// Rows are mapped back to scene indices, e.g. rows {0, 2} with rowToIndex {3, 5, 1}
			// give selection {3, 1}.
			int rows[] = itemList.getSelectedIndices();
			selection = new int[rows.length];
			for (int i = 0; i < rows.length; i++)
				selection[i] = rowToIndex[rows[i]];
			updateImage();
		});
		// Fills the list once before the window is shown.
		rebuildItemList();
		frame.setSize(1000, 700);
	}

	private void addMenuItem(JMenu menu, String name, Runnable command)
	{
		JMenuItem item = new JMenuItem(name);
		item.addActionListener(e -> command.run());
		menu.add(item);
	}

	private void addTool(String group, String name, String tip, Runnable command)
	{
		EditingTool tool = new EditingTool(name, tip);
		toolPalette.addTool(group, tool);
		if (command != null)
			toolCommands.put(tool, command);
	}

	/**
	 * The palette: the default tool "Select", then the manufacturing tools by group. Choosing a
	 * tool runs its command, then the default tool is selected again.
	 */
	private void createToolPalette()
	{
		toolPalette = new GroupedToolPalette(1, 15);
		addTool("Select", "Select", "Select objects", null);
		// Tool 0 is the Select tool added just above.
		toolPalette.setDefaultTool(toolPalette.getTool(0));
		addTool("Tube", "Notch Ends", "Notch the ends of the selected tubes", this::notchTubeEndsOuterCommand);
		addTool("Tube", "Notch Intersections", "Notch the selected tubes where other tubes cross them", this::notchIntersectionsCommand);
		addTool("Tube", "Merge Notches", "Merge the selected overlapping notches", this::mergeNotchesCommand);
		addTool("Tube", "Add Tabs", "Add tabs to the selected notch", this::addTabsToNotchCommand);
		addTool("Tube", "Bend Markers", "Add bend markers to the selected tubes", this::addBendMarkerEngraveCommand);
		addTool("Plate", "Trim Plate", "Trim the selected plates against the tubes", () -> TrimPlate.trimSelectedObjects(this));
		addTool("Plate", "Flatten Plate", "Lay the selected plates flat", this::flattenPlateCommand);
		addTool("Export", "Notch G-Code", "Write the notch G-code of every tube", this::exportNotchGCodeCommand);
		addTool("Export", "Bend G-Code", "Write the bend G-code of every tube", this::exportBendGCodeCommand);
		addTool("Export", "Notch PDF", "Write the notch templates of every tube", this::exportArcTubeNotchPDF);
		addTool("Export", "Bend PDF", "Write the bend tables of every tube", this::exportArcTubeBendPDF);
		addTool("Export", "Plate G-Code", "Write the cutting G-code of every plate", this::exportPlateGCodeCommand);
		addTool("Terminal", "Language Terminal", "Open the language terminal", this::languageTerminalCommand);
		// After a command tool runs, the palette returns to the default tool, so it never stays on
		// a command tool.
		toolPalette.setToolPaletteChange(tool -> {
			Runnable command = toolCommands.get(tool);
			if (command == null)
				return;
			command.run();
			toolPalette.selectTool(toolPalette.getDefaultTool());
		});
	}

	public Scene getScene()
	{
		return theScene;
	}

	public void addObject(ObjectInfo info, UndoRecord undo)
	{
		// Refreshes after one object; for many objects, callers use addObjectFast and refresh once
		// at the end.
		addObjectFast(info, undo);
		rebuildItemList();
		updateImage();
	}

	/**
	 * Adds the object without refreshing the list and view; callers refresh once after a batch.
	 */
	public void addObjectFast(ObjectInfo info, UndoRecord undo)
	{
		theScene.addObject(info, undo);
		if (undo != null)
			setUndoRecord(undo);
	}

	/**
	 * Keeps the record as the latest one to undo; a record set again (one per object of a batch)
	 * is kept once.
	 */
	public void setUndoRecord(UndoRecord undo)
	{
		// Removing before pushing moves a record that is already on the stack to the top, so a
		// record passed for three objects of a batch sits there once.
		undoStack.remove(undo);
		undoStack.push(undo);
	}

	void undoCommand()
	{
		// An empty stack makes Undo do nothing.
		if (undoStack.isEmpty())
			return;
		UndoRecord undo = undoStack.pop();
		// The selection is emptied before the record runs, since the stored indices may no longer
		// point at the same objects after it.
		selection = new int[0];
		undo.execute();
	}

	public int[] getSelectedIndices()
	{
		return selection;
	}

	public void setSelection(int index)
	{
		setSelection(new int[] {index});
	}

	public void setSelection(ObjectInfo info)
	{
		setSelection(new ObjectInfo[] {info});
	}

	public void setSelection(ObjectInfo infos[])
	{
		Vector<Integer> indices = new Vector<Integer>();
		for (ObjectInfo info : infos)
		{
			// Objects not in the scene give -1 and are dropped, so the selection holds only valid
			// indices.
			int index = theScene.getObjects().indexOf(info);
			if (index >= 0)
				indices.addElement(index);
		}
		int sel[] = new int[indices.size()];
		for (int i = 0; i < sel.length; i++)
			sel[i] = indices.elementAt(i);
		setSelection(sel);
	}

	private void setSelection(int indices[])
	{
		// The array is stored as given, not copied.
		selection = indices;
		showSelectionInList();
		updateImage();
	}

	/**
	 * Runs the list update on the Swing event thread, as the commands and the self-test also call
	 * from worker threads.
	 */
	private static void onEventThread(Runnable r)
	{
		try
		{
			// invokeAndWait blocks the calling thread until r has run; an interruption or an
			// exception thrown by r is printed, and the caller goes on.
			SwingUtilities.invokeAndWait(r);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void showSelectionInList()
	{
		// Off the event thread the method re-runs itself there and waits, because the rest touches
		// Swing components.
		if (!SwingUtilities.isEventDispatchThread())
		{
			onEventThread(this::showSelectionInList);
			return;
		}
		Vector<Integer> rows = new Vector<Integer>();
		// Rows come out in row order, e.g. rowToIndex {3, 5, 1} with selection {1, 3} selects rows
		// {0, 2}; indices that have no row are skipped.
		for (int r = 0; r < rowToIndex.length; r++)
			for (int index : selection)
				if (rowToIndex[r] == index)
					rows.addElement(r);
		int sel[] = new int[rows.size()];
		for (int i = 0; i < sel.length; i++)
			sel[i] = rows.elementAt(i);
		// Setting the rows fires the selection listener; the flag keeps it from rewriting
		// selection.
		updatingList = true;
		itemList.setSelectedIndices(sel);
		updatingList = false;
	}

	/**
	 * Scrolls the list to the first selected row.
	 */
	public void showInList()
	{
		int row = itemList.getSelectedIndex();
		if (row >= 0)
			itemList.ensureIndexIsVisible(row);
	}

	/**
	 * Rebuilds the object list: each object under its parent, indented one step per level.
	 */
	public void rebuildItemList()
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			onEventThread(this::rebuildItemList);
			return;
		}
		Vector<ObjectInfo> objects = theScene.getObjects();
		Vector<Integer> rows = new Vector<Integer>();
		// Clearing the model fires selection events, which the flag makes the listener ignore.
		updatingList = true;
		listModel.clear();
		for (ObjectInfo info : objects)
			if (info.getParent() == null || !objects.contains(info.getParent()))
				addListRows(info, 0, rows);
		rowToIndex = new int[rows.size()];
		for (int i = 0; i < rowToIndex.length; i++)
			rowToIndex[i] = rows.elementAt(i);
		updatingList = false;
		// Reapplies the current selection to the new rows.
		showSelectionInList();
	}

	private void addListRows(ObjectInfo info, int depth, Vector<Integer> rows)
	{
		int index = theScene.getObjects().indexOf(info);
		// A child that is not in the scene is skipped with its whole subtree, and an object
		// reached a second time is skipped so it gets only one row.
		if (index < 0 || rows.contains(index))
			return;
		// Four spaces per level, e.g. depth 2 gives eight spaces before the name.
		listModel.addElement("    ".repeat(depth) + info.getName());
		rows.addElement(index);
		for (ObjectInfo child : info.getChildren())
			addListRows(child, depth + 1, rows);
	}

	public void updateTree()
	{
		rebuildItemList();
	}

	public void updateImage()
	{
		view.repaint();
	}

	/**
	 * Saves the scene under its name and directory, asking for a file when it has none.
	 */
	public void saveCommand()
	{
		// A missing name or a missing directory both send the user to the chooser.
		if (theScene.getName() == null || theScene.getDirectory() == null)
		{
			JFileChooser chooser = new JFileChooser(BrineTro.getCurrentDirectory());
			// On cancel, nothing is saved and the title is left as it was.
			if (chooser.showSaveDialog(getComponent()) != JFileChooser.APPROVE_OPTION)
				return;
			File f = chooser.getSelectedFile();
			theScene.setName(f.getName());
			theScene.setDirectory(f.getParentFile().getAbsolutePath());
			BrineTro.setCurrentDirectory(theScene.getDirectory());
		}
		BrineTro.saveScene(theScene, this);
		setTitle("BrineTro - " + theScene.getName());
	}

	/**
	 * Opens the language terminal at the right of the screen and shrinks this window to the part
	 * it leaves free; closing the terminal gives this window its bounds back.
	 */
	public void languageTerminalCommand()
	{
		// The bounds are read before the window is resized, so the terminal can later restore the
		// size the window had before.
		Rectangle bounds = getBounds();
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// The width is the screen width minus screen.width /
		// LanguageInterface.SCREEN_WIDTH_PERCENTAGE; with a 1920-wide screen and a value of 4 that
		// gives 1920 - 480 = 1440.
		setBounds(new Rectangle(screen.x, screen.y, (int) (screen.width - screen.width / LanguageInterface.SCREEN_WIDTH_PERCENTAGE), screen.height));
		LanguageInterface terminal = new LanguageInterface(this);
		terminal.setPrevBounds(bounds);
		terminal.displayTerminal();
	}

	void showNote(String text)
	{
		JOptionPane.showMessageDialog(getComponent(), text, "Note", JOptionPane.INFORMATION_MESSAGE);
	}

	// Manufacturing commands.

	/**
	 * The selected objects of a kind (NotchIntersections.TUBES, NOTCHES or PLATES), after a note
	 * saying what to select when there are none.
	 */
	private Vector<ObjectInfo> selectedFor(int kind, String what)
	{
		Vector<ObjectInfo> found = NotchIntersections.selected(this, kind);
		if (found.size() == 0)
			showNote("Select " + what + " first.");
		return found;
	}

	/**
	 * True when the scene has a directory (asked for through Save when missing) and objects of
	 * the kind to export.
	 */
	private boolean readyToExport(int kind, String what)
	{
		// saveCommand asks for a file when the scene has none; the second check covers a cancelled
		// dialog.
		if (theScene.getDirectory() == null)
			saveCommand();
		if (theScene.getDirectory() == null)
			return false;
		if (NotchIntersections.all(theScene, kind).size() == 0)
		{
			showNote("The scene has no " + what + ".");
			return false;
		}
		return true;
	}

	private NotchIntersections notcher()
	{
		NotchIntersections notch = new NotchIntersections(theScene, this);
		notch.setBlocking(true);
		return notch;
	}

	public void notchTubeEndsOuterCommand()
	{
		// Each tube gets its own new notcher.
		for (ObjectInfo tube : selectedFor(NotchIntersections.TUBES, "one or more tubes"))
			notcher().notchEnds(theScene, true, tube, null);
	}

	void notchIntersectionsCommand()
	{
		// Only checks that tubes are selected; notchSelectedIntersections is not passed them.
		if (selectedFor(NotchIntersections.TUBES, "one or more tubes").size() > 0)
			notcher().notchSelectedIntersections(theScene, true, false);
	}

	void mergeNotchesCommand()
	{
		if (selectedFor(NotchIntersections.NOTCHES, "the notches to merge").size() > 0)
		{
			notcher().mergeIntersectingNotches();
			// setSelection also redraws the list and the view.
			setSelection(new ObjectInfo[0]);
		}
	}

	public void addTabsToNotchCommand()
	{
		for (ObjectInfo notch : selectedFor(NotchIntersections.NOTCHES, "a notch"))
			NotchIntersections.addTabs(this, notch);
		// The refresh runs once after the loop, even when nothing was selected.
		NotchIntersections.refresh(this);
	}

	public void addBendMarkerEngraveCommand()
	{
		for (ObjectInfo tube : selectedFor(NotchIntersections.TUBES, "one or more tubes"))
			NotchIntersections.addBendMarkers(this, tube);
		NotchIntersections.refresh(this);
	}

	public void flattenPlateCommand()
	{
		for (ObjectInfo plate : selectedFor(NotchIntersections.PLATES, "one or more plates"))
			ExportPolyTableGCode.flatten(plate);
		NotchIntersections.refresh(this);
	}

	void exportNotchGCodeCommand()
	{
		if (!readyToExport(NotchIntersections.TUBES, "tubes"))
			return;
		// Arguments: extra length 0, write files, all tubes (-1), no progress dialog; the returned
		// map is not used.
		new ExportTubeNotchGCode(this).exportArcTubeGCode(0, true, -1, null);
		showNote("The notch G-code was written to " + ExportTubeNotchGCode.output(theScene, "tubenotches/parts"));
	}

	void exportBendGCodeCommand()
	{
		if (readyToExport(NotchIntersections.TUBES, "tubes"))
			new ExportTubeBendGCode(this, false);
	}

	public void exportArcTubeNotchPDF()
	{
		if (readyToExport(NotchIntersections.TUBES, "tubes"))
			ExportTubePDF.notches(this);
	}

	public void exportArcTubeBendPDF()
	{
		if (readyToExport(NotchIntersections.TUBES, "tubes"))
			ExportTubePDF.bends(this);
	}

	void exportPlateGCodeCommand()
	{
		if (!readyToExport(NotchIntersections.PLATES, "plates"))
			return;
		new ExportPolyTableGCode().exportGroupGCodeHeadless(this);
		NotchIntersections.refresh(this);
		showNote("The plate G-code was written to " + ExportTubeNotchGCode.output(theScene, "platecuts"));
	}

	/**
	 * A stand-in for the rendered view, which is not rebuilt: every object's edges in a front orthographic projection (x
	 * right, y up), fitted to the panel, the selected objects in another colour.
	 */
	class ViewPanel extends JPanel
	{
		ViewPanel()
		{
			setBackground(Color.WHITE);
			setPreferredSize(new Dimension(600, 500));
		}

		/**
		 * Collects every object's edges, with a selected flag for each edge, then fits the
		 * bounding box of all edge ends into the panel with 20 pixels free on each side, flipping
		 * y so that up is up.
		 */
		protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			Vector<double[]> lines = new Vector<double[]>();
			Vector<Boolean> selected = new Vector<Boolean>();
			Vector<ObjectInfo> objects = theScene.getObjects();
			for (int i = 0; i < objects.size(); i++)
			{
				int before = lines.size();
				addLines(objects.elementAt(i), lines);
				boolean sel = false;
				// Object i counts as selected when its scene index appears in selection.
				for (int index : selection)
					sel |= (index == i);
				for (int j = before; j < lines.size(); j++)
					selected.addElement(sel);
			}
			// With no edges there is no box to fit, so the panel stays blank.
			if (lines.size() == 0)
				return;
			BoundingBox box = null;
			for (double l[] : lines)
			{
				BoundingBox b = new BoundingBox(new Vec3(l[0], l[1], 0), new Vec3(l[2], l[3], 0));
				box = (box == null ? b : box.merge(b));
			}
			// The 1e-6 floor prevents dividing by zero when the drawing is flat in one direction,
			// e.g. all edges on one vertical line give w = 0.
			double w = Math.max(box.maxx - box.minx, 1e-6), h = Math.max(box.maxy - box.miny, 1e-6);
			// E.g. a 640 by 540 panel and a box of 10 by 5 give min(600 / 10, 500 / 5) = 60 pixels
			// per unit.
			double scale = Math.min((getWidth() - 40) / w, (getHeight() - 40) / h);
			double cx = (box.minx + box.maxx) / 2, cy = (box.miny + box.maxy) / 2;
			for (int i = 0; i < lines.size(); i++)
			{
				double l[] = lines.elementAt(i);
				g.setColor(selected.elementAt(i) ? Color.RED : Color.DARK_GRAY);
				// Screen y grows downwards, so y offsets are subtracted from the panel centre.
				g.drawLine((int) Math.round(getWidth() / 2 + (l[0] - cx) * scale), (int) Math.round(getHeight() / 2 - (l[1] - cy) * scale),
						(int) Math.round(getWidth() / 2 + (l[2] - cx) * scale), (int) Math.round(getHeight() / 2 - (l[3] - cy) * scale));
			}
		}

		/**
		 * The object's edges in world space as {x1, y1, x2, y2}: curves and tubes as their
		 * polylines, other objects through their triangle mesh.
		 */
		private void addLines(ObjectInfo info, Vector<double[]> lines)
		{
			// Vertex positions are local; this matrix from the layout takes them to world space.
			Mat4 m = layout.getCoords(info).fromLocal();
			Object3D obj = info.getObject();
			if (obj instanceof Curve)
			{
				MeshVertex v[] = ((Curve) obj).getVertices();
				// An open curve of n vertices has n - 1 segments; a closed one gets one more, from
				// the last vertex back to the first through the modulo, e.g. 4 vertices give
				// segment (3, 0).
				int n = ((Curve) obj).isClosed() ? v.length : v.length - 1;
				for (int i = 0; i < n; i++)
					addLine(m.times(v[i].r), m.times(v[(i + 1) % v.length].r), lines);
			}
			else if (info.getCachedMesh() instanceof TriangleMesh)
			{
				TriangleMesh mesh = (TriangleMesh) info.getCachedMesh();
				MeshVertex v[] = mesh.getVertices();
				for (TriangleMesh.Edge e : mesh.getEdges())
					addLine(m.times(v[e.v1].r), m.times(v[e.v2].r), lines);
			}
		}

		private void addLine(Vec3 a, Vec3 b, Vector<double[]> lines)
		{
			// Only x and y are kept; dropping z gives the front projection.
			lines.addElement(new double[] {a.x, a.y, b.x, b.y});
		}
	}
}
