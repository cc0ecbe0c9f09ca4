package brinetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brinetro.ui.EditingTool;
import brinetro.ui.GroupedToolPalette;
import brinetro.ui.ThemeManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The window's tool palette, driven by mouse and key events on its panel. */
class ToolPaletteTest {
	// Indices into the palette's tools, in the order the window adds them.
	static final int SELECT = 0, NOTCH_ENDS = 1, TRIM_PLATE = 6, TERMINAL = 13;
	ADSWindow window;
	GroupedToolPalette palette;
	Component panel;
	final Vector<String> ran = new Vector<String>();

	static {
		// Set up MouseEvent before any window shows: set up first on the event thread while the X
		// thread handles the pointer entering a window, the two wait on each other for good.
		MouseEvent.getMouseModifiersText(0);
	}

	@BeforeEach
	void openWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			window = new ADSWindow(new Scene());
			window.setVisible(true);
			palette = window.toolPalette;
			panel = palette.getComponent();
		});
	}

	@AfterEach
	void closeWindow() throws Exception {
		SwingUtilities.invokeAndWait(window::dispose);
		BrineTro.windows.removeElement(window);
	}

	/** Puts a recorder in place of the tool's command: it notes the index and whether the tool is selected. */
	EditingTool record(int index) {
		EditingTool t = palette.getTool(index);
		window.toolCommands.put(t, () -> ran.add(index + (t.getButton().isSelected() ? " selected" : "")));
		return t;
	}

	Point at(int index) {
		return palette.getTool(index).getButton().getPosition();
	}

	/** Presses the mouse at each point in turn, all in one pass of the event thread. */
	void press(Point... points) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Point p : points)
				panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
						InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
		});
	}

	void press(int index) throws Exception {
		press(new Point(at(index).x + 5, at(index).y + 5));
	}

	void key(int code) throws Exception {
		SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(
				new KeyEvent(panel, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
	}

	@Test
	void pressingAHeaderCollapsesAndExpandsItsGroup() throws Exception {
		Point trim = at(TRIM_PLATE);
		int cellH = at(NOTCH_ENDS + 1).y - at(NOTCH_ENDS).y;
		// The "Tube" header band lies just above its first tool; an instant second press on the
		// same spot is taken as a duplicate and ignored.
		Point header = new Point(10, at(NOTCH_ENDS).y - 3);
		press(header, header);
		assertEquals(trim.y - 5 * cellH, at(TRIM_PLATE).y);
		press(new Point(30, header.y));
		assertEquals(trim, at(TRIM_PLATE));
		assertTrue(ran.isEmpty());
	}

	@Test
	void pressesWhileScrolledActOnWhatIsUnderTheMouse() throws Exception {
		int markers = NOTCH_ENDS + 4;
		record(NOTCH_ENDS + 1);
		record(markers);
		Point trim = at(TRIM_PLATE);
		int cellH = at(NOTCH_ENDS + 1).y - at(NOTCH_ENDS).y;
		SwingUtilities.invokeAndWait(() -> window.setBounds(new Rectangle(0, 0, 800, 300)));
		SwingUtilities.invokeAndWait(() -> ((JViewport) panel.getParent()).setViewPosition(new Point(0, 24)));
		// Near the bottom of a row: empty space right of "Notch Ends", under the wider "Notch
		// Intersections" one row down, then "Bend Markers", just above the "Plate" header.
		int low = palette.getTool(NOTCH_ENDS).getButton().getHeight() - 2;
		press(new Point(at(NOTCH_ENDS).x + palette.getTool(NOTCH_ENDS).getButton().getWidth() + 5, at(NOTCH_ENDS).y + low));
		assertTrue(ran.isEmpty());
		press(new Point(at(markers).x + 5, at(markers).y + low));
		assertEquals(List.of(markers + " selected"), ran);
		assertEquals(trim, at(TRIM_PLATE));
		press(new Point(10, at(NOTCH_ENDS).y - 3));
		assertEquals(trim.y - 5 * cellH, at(TRIM_PLATE).y);
	}

	@Test
	void choosingAToolRunsItsCommandThenSelectsTheDefaultTool() throws Exception {
		EditingTool notch = record(NOTCH_ENDS);
		press(NOTCH_ENDS);
		assertEquals(List.of(NOTCH_ENDS + " selected"), ran);
		assertSame(palette.getTool(SELECT), palette.getSelectedTool());
		assertTrue(palette.getTool(SELECT).getButton().isSelected());
		assertFalse(notch.getButton().isSelected());
	}

	@Test
	void arrowKeysStepThroughTheToolsAndWrapAround() throws Exception {
		record(NOTCH_ENDS);
		record(TERMINAL);
		key(KeyEvent.VK_DOWN);
		key(KeyEvent.VK_UP);
		key(KeyEvent.VK_A);
		assertEquals(List.of(NOTCH_ENDS + " selected", TERMINAL + " selected"), ran);
	}

	@Test
	void toggleDefaultToolSwitchesBetweenTheChosenAndTheDefaultTool() throws Exception {
		EditingTool trim = palette.getTool(TRIM_PLATE), select = palette.getTool(SELECT);
		window.toolCommands.remove(trim); // a tool without a command stays chosen
		press(TRIM_PLATE);
		assertSame(trim, palette.getSelectedTool());
		SwingUtilities.invokeAndWait(palette::toggleDefaultTool);
		assertSame(select, palette.getSelectedTool());
		assertTrue(select.getButton().isSelected());
		assertFalse(trim.getButton().isSelected());
		SwingUtilities.invokeAndWait(palette::toggleDefaultTool);
		assertSame(trim, palette.getSelectedTool());
	}

	@Test
	void toolsOfACollapsedGroupCannotBeHit() throws Exception {
		record(TERMINAL);
		Point tool = new Point(at(TERMINAL).x + 5, at(TERMINAL).y + 5);
		press(new Point(tool.x, at(TERMINAL).y - 3), tool); // collapse "Terminal", then press where its tool was
		assertTrue(ran.isEmpty());
		assertSame(palette.getTool(SELECT), palette.getSelectedTool());
	}

	@Test
	void cellsFitTheLargestButtonAndStackUnderTheirHeaders() {
		int margin = ThemeManager.getPaletteMargin(), buttonMargin = ThemeManager.getButtonMargin();
		int maxW = 0, maxH = 0;
		for (int i = 0; i < palette.getNumTools(); i++) {
			maxW = Math.max(maxW, palette.getTool(i).getButton().getWidth());
			maxH = Math.max(maxH, palette.getTool(i).getButton().getHeight());
		}
		int cellH = maxH + 2 * buttonMargin, header = at(SELECT).y - margin;
		int y = margin, index = 0;
		for (int groupSize : new int[] {1, 5, 2, 5, 1}) {
			y += header;
			for (int i = 0; i < groupSize; i++, index++, y += cellH)
				assertEquals(new Point(margin + buttonMargin, y), at(index));
		}
		Dimension size = new Dimension(maxW + 2 * buttonMargin + 2 * margin, y + margin);
		assertEquals(size, palette.getPreferredSize());
		assertEquals(size.width, panel.getWidth());
	}
}
