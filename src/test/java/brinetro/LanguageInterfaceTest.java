/*
 * Drives LanguageInterface with a fresh ADSWindow per test, checking replies to commands that add
 * shapes, count, list and locate objects and count overlaps. Coordinates in replies are world
 * positions. The last test opens the terminal through the window's command, types lines into its
 * editable text area and waits for replies, checking that the window shrinks beside the terminal
 * and gets its bounds back on exit. The Scene subclass notes any object added off the event
 * thread; each test disposes its window and takes it out of BrineTro.windows.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.Cube;
import brinetro.object.Curve;
import brinetro.object.Cylinder;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.Sphere;
import brinetro.object.TriangleMesh;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The language terminal's commands, answered from the window's scene, and the window's command that opens it. */
class LanguageInterfaceTest {
	ADSWindow window;
	LanguageInterface terminal;
	/**
	 * JUnit makes a new instance per test, so this starts false each time; only the terminal test
	 * asserts it, since the other tests add objects from the test thread.
	 */
	boolean addedOffEventThread;

	static {
		// Set up the key and mouse event classes before a window shows (see ToolPaletteTest).
		KeyEvent.getKeyText(0);
	}

	@BeforeEach
	void openWindow() {
		window = new ADSWindow(new Scene() {
			public void addObject(ObjectInfo info, UndoRecord undo) {
				// Notes the calling thread before delegating, so one add off the event thread
				// keeps the flag true.
				addedOffEventThread |= !SwingUtilities.isEventDispatchThread();
				super.addObject(info, undo);
			}
		});
		terminal = new LanguageInterface(window);
	}

	@AfterEach
	void closeWindow() {
		window.dispose();
		// Also dropped from BrineTro.windows so the next test does not find it there.
		BrineTro.windows.removeElement(window);
	}

	String ask(String input) {
		return terminal.processLanguage(input);
	}

	/**
	 * Puts obj at (x, 0, 0) under the name "o" with no undo record and returns its id for use in
	 * commands.
	 */
	int add(Object3D obj, double x) {
		CoordinateSystem cs = new CoordinateSystem();
		cs.setOrigin(new Vec3(x, 0, 0));
		ObjectInfo info = new ObjectInfo(obj, cs, "o");
		window.addObject(info, null);
		return info.getId();
	}

	@Test
	void addCommandsPutShapesIntoTheScene() {
		// Width 2 at x 3 must span x 2 to 4, so the cube is centred on its position.
		assertEquals("A cube has been added.", ask("add a cube width 2 x 3"));
		assertEquals("A sphere has been added.", ask("add a sphere"));
		assertEquals("A cylinder has been added.", ask("add a cylinder height 4"));
		assertEquals("A mesh has been added.", ask("add a mesh"));
		Vector<ObjectInfo> objects = window.getScene().getObjects();
		assertEquals(4, objects.size());
		assertInstanceOf(Cube.class, objects.get(0).getObject());
		BoundingBox cube = objects.get(0).getTranslatedBounds();
		assertEquals(2.0, cube.minx);
		assertEquals(4.0, cube.maxx);
		assertInstanceOf(Sphere.class, objects.get(1).getObject());
		assertInstanceOf(Cylinder.class, objects.get(2).getObject());
		BoundingBox cylinder = objects.get(2).getTranslatedBounds();
		assertEquals(4.0, cylinder.maxy - cylinder.miny);
		// The mesh is a box of 12 triangles, two per side.
		assertEquals(12, ((TriangleMesh) objects.get(3).getObject()).getFaces().length);
	}

	@Test
	void countsAndListDescribeTheScene() {
		// Cube.box gives a TriangleMesh, listed as a Mesh, so only the first object counts as a
		// cube.
		int cube = add(new Cube(1, 1, 1), 0), sphere = add(new Sphere(1, 1, 1), 5), mesh = add(Cube.box(1, 1, 1), 10);
		assertEquals("There are 3 objects.", ask("how many objects are there"));
		assertEquals("There is 1 cube.", ask("how many cubes are there"));
		assertEquals("Object " + cube + " is a Cube\nObject " + sphere + " is a Sphere\nObject " + mesh + " is a Mesh",
				ask("list all objects"));
	}

	@Test
	void geometryAndPlaceAreGivenInWorldSpace() {
		// A triangle off its origin, so that its centre is not its position.
		int t = add(new TriangleMesh(new Vec3[] {new Vec3(0, 0, 0), new Vec3(2, 0, 0), new Vec3(0, 2, 0)}, new int[][] {{0, 1, 2}}), 3);
		// The local vertices (0,0,0), (2,0,0) and (0,2,0) shifted by the origin x 3.
		assertEquals("(3.0, 0.0, 0.0)\n(5.0, 0.0, 0.0)\n(3.0, 2.0, 0.0)", ask("list points for object " + t));
		assertEquals("(0, 1)\n(1, 2)\n(0, 2)", ask("list edges for object " + t));
		assertEquals("(0, 1, 2)", ask("list faces for object " + t));
		assertEquals("Object " + t + " is at (3.0, 0.0, 0.0).", ask("where is object " + t));
		// Position is the origin, while the centre is the middle of the world bounds: x 3 to 5 and
		// y 0 to 2 give (4, 1, 0).
		assertEquals("The center of object " + t + " is (4.0, 1.0, 0.0).", ask("get object center " + t));
		// A curve: its own vertices, edges between consecutive ones, no faces.
		int c = add(new Curve(new Vec3[] {new Vec3(0, 0, 0), new Vec3(1, 0, 0), new Vec3(1, 1, 0)}, new float[3], 0, false), 3);
		assertEquals("(3.0, 0.0, 0.0)\n(4.0, 0.0, 0.0)\n(4.0, 1.0, 0.0)", ask("list points for object " + c));
		assertEquals("(0, 1)\n(1, 2)", ask("list edges for object " + c));
		assertEquals("Object " + c + " has no faces.", ask("list faces for object " + c));
	}

	@Test
	void collisionsCountPairsWhoseBoundsOverlap() {
		add(new Cube(1, 1, 1), 0);
		// Unit cubes at x 0 and 0.5 span -0.5..0.5 and 0..1 and overlap; the one at 10 touches
		// neither, making one pair.
		add(new Cube(1, 1, 1), 0.5);
		add(new Cube(1, 1, 1), 10);
		assertEquals("There is 1 collision.", ask("do any objects collide"));
	}

	@Test
	void unknownIdsEmptyInputAndNonsense() {
		// Taken as an id no object in these scenes has.
		String none = String.valueOf(Integer.MAX_VALUE);
		for (String input : new String[] {"list points for object ", "list edges for object ", "list faces for object ",
				"where is object ", "get object center "})
			assertEquals("There is no object " + none + ".", ask(input + none), input);
		// Empty input gets an empty reply, while a command missing its id gets the not-understood
		// reply.
		assertEquals("", ask(""));
		assertEquals("Sorry, I didn't understand your request.", ask("list points for object"));
		assertEquals("Sorry, I didn't understand your request.", ask("blorf zzz"));
	}

	/**
	 * Depth-first search returning the first editable JTextArea, skipping read-only ones; null if
	 * there is none.
	 */
	static JTextArea editableTextArea(Container c) {
		for (Component k : c.getComponents()) {
			if (k instanceof JTextArea && ((JTextArea) k).isEditable())
				return (JTextArea) k;
			JTextArea found = k instanceof Container ? editableTextArea((Container) k) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** Types a line at the end of the terminal and presses Enter. */
	static void type(JTextArea input, String line) throws Exception {
		// Waits for the event thread to append and deliver Enter, so the handler sees the new
		// text.
		SwingUtilities.invokeAndWait(() -> {
			input.append(line);
			input.dispatchEvent(new KeyEvent(input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
		});
	}

	/** Types a line and presses Enter; returns the ADS reply. */
	static String enter(JTextArea input, String line) throws Exception {
		// Text length before typing, so only a reply to this line counts.
		int start = input.getText().length();
		type(input, line);
		// Polls up to 100 times every 50 ms, about 5 s, until a reply appears after start and the
		// input is enabled again for the next line.
		for (int i = 0; i < 100 && (input.getText().indexOf("ADS: ", start) < 0 || !input.isEnabled()); i++)
			Thread.sleep(50);
		// If no reply came in time, indexOf is -1 and substring throws, failing the test.
		return input.getText().substring(input.getText().indexOf("ADS: ", start)).trim();
	}

	@Test
	void terminalCommandSharesTheScreenUntilExit() throws Exception {
		// No chat server is asked: both point at a closed port.
		String down = ChatClientsTest.closedPort();
		System.setProperty("OLLAMA_HOST", down);
		System.setProperty("LMSTUDIO_HOST", down);
		Frame frame = null;
		try {
			Rectangle before = window.getBounds();
			// Runs on the event thread; the terminal frame is then found among all frames by title
			// and visibility.
			SwingUtilities.invokeAndWait(window::languageTerminalCommand);
			for (Frame f : Frame.getFrames())
				if ("Language Terminal".equals(f.getTitle()) && f.isVisible())
					frame = f;
			assertNotNull(frame);
			Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			Rectangle shrunk = window.getBounds();
			// Keeps the screen's x, y and height and gives up screen.width /
			// SCREEN_WIDTH_PERCENTAGE of its width; if that constant were 4, a 1920-wide screen
			// leaves 1920 - 480 = 1440.
			assertEquals(new Rectangle(screen.x, screen.y, (int) (screen.width - screen.width / LanguageInterface.SCREEN_WIDTH_PERCENTAGE), screen.height), shrunk);
			// The terminal starts where the shrunk window ends.
			assertEquals(shrunk.x + shrunk.width, frame.getX());

			// Each Enter runs only the line just typed, not the earlier ones again, on the event thread.
			JTextArea input = editableTextArea(frame);
			assertEquals("ADS: A cube has been added.", enter(input, "add a cube to scene"));
			assertEquals("ADS: There are 1 objects.", enter(input, "how many objects are there"));
			assertEquals("ADS: A sphere has been added.", enter(input, "add a sphere to scene"));
			assertEquals("ADS: There is 1 cube.", enter(input, "how many cubes are there"));
			// Two adds gave two objects, so no earlier line ran again.
			assertEquals(2, window.getScene().getObjects().size());
			assertFalse(addedOffEventThread);
			// No reply is awaited after exit; the loop waits up to 5 s for the frame to hide.
			type(input, "exit");
			for (int i = 0; i < 100 && frame.isVisible(); i++)
				Thread.sleep(50);
			assertFalse(frame.isVisible());
			assertEquals(before, window.getBounds());
		} finally {
			// Runs even when an assertion fails, so later tests see neither the closed port nor a
			// leftover frame.
			System.clearProperty("OLLAMA_HOST");
			System.clearProperty("LMSTUDIO_HOST");
			if (frame != null)
				frame.dispose();
		}
	}
}
