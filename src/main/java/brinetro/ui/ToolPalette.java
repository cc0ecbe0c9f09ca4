/*
 * Base for a palette widget that keeps its EditingTools in one ordered list and, in the
 * constructor, links repaint, mouse, key and tool-tip events to methods of the running object by
 * name. A concrete subclass supplies those handlers and the layout, grouping, selection and
 * default-tool rules, all left abstract here.
 */
package brinetro.ui;

import buoy.event.KeyPressedEvent;
import buoy.event.MouseClickedEvent;
import buoy.event.MouseEnteredEvent;
import buoy.event.MouseExitedEvent;
import buoy.event.MouseMovedEvent;
import buoy.event.MousePressedEvent;
import buoy.event.RepaintEvent;
import buoy.event.ToolTipEvent;
import buoy.widget.CustomWidget;

import java.util.Vector;

/**
 * A widget holding a set of EditingTools, one of them selected. The subclass lays the tools out,
 * draws them and handles the user's input in methods named after the events (see the
 * constructor).
 */
public abstract class ToolPalette extends CustomWidget {
	/**
	 * The index that getTool and addTool(int, ...) use is the position in this list.
	 */
	private final Vector<EditingTool> tools = new Vector<EditingTool>();

	/**
	 * @param w columns
	 * @param h rows
	 */
	public ToolPalette(int w, int h) {
		// Each link names a method the concrete subclass must supply; keyPressed is the only one
		// declared abstract here.
		addEventLink(RepaintEvent.class, this, "paint");
		addEventLink(MousePressedEvent.class, this, "mousePressed");
		addEventLink(MouseClickedEvent.class, this, "mouseClicked");
		addEventLink(MouseEnteredEvent.class, this, "mouseEntered");
		addEventLink(MouseExitedEvent.class, this, "mouseExited");
		addEventLink(MouseMovedEvent.class, this, "mouseMoved");
		addEventLink(KeyPressedEvent.class, this, "keyPressed");
		addEventLink(ToolTipEvent.class, this, "showToolTip");
	}

	public void addTool(EditingTool t) {
		tools.add(t);
	}

	public void addTool(int position, EditingTool t) {
		// Shifts later tools up by one; a position past the end makes Vector.add throw.
		tools.add(position, t);
	}

	public int getNumTools() {
		return tools.size();
	}

	public EditingTool getTool(int index) {
		return tools.get(index);
	}

	/**
	 * Lets a subclass file the tool under a named group, while the two forms above only append or
	 * insert in the flat list.
	 */
	public abstract void addTool(String groupName, EditingTool t);

	public abstract EditingTool getDefaultTool();

	public abstract void setDefaultTool(EditingTool t);

	public abstract int getSelection();

	public abstract void setSelectedIndex(int index);

	public abstract EditingTool getSelectedTool();

	public abstract void selectTool(EditingTool which);

	public abstract void toggleDefaultTool();

	public abstract int getLastSelected();

	public abstract void setSelected(int index);

	public abstract void setAlwaysActivate(boolean alwaysActivate);

	public abstract void setToolPaletteChange(ToolPaletteChange t);

	public abstract void keyPressed(KeyPressedEvent ev);
}
