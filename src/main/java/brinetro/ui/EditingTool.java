package brinetro.ui;

import buoy.event.MouseClickedEvent;

/**
 * A tool shown in the tool palette: a labelled button with a tool tip. The window decides what
 * picking it does (see ToolPaletteChange).
 */
public class EditingTool {
	private final ToolButton button;
	private final String toolTip;

	public EditingTool(String label, String toolTip) {
		this.button = new ToolButton(label);
		this.toolTip = toolTip;
	}

	public ToolButton getButton() {
		return button;
	}

	public String getToolTipText() {
		return toolTip;
	}

	/** Called when the tool becomes the selected one. */
	public void activate() {
		button.setSelected(true);
	}

	/** Called when another tool is selected. */
	public void deactivate() {
		button.setSelected(false);
	}

	public void iconDoubleClicked() {
	}

	public void iconSingleClicked(MouseClickedEvent ev) {
	}
}
