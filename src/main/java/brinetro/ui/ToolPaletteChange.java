package brinetro.ui;

/** Told when the user picks a tool in a palette. */
public interface ToolPaletteChange {
	void toolChanged(EditingTool tool);
}
