package brinetro.ui;

import java.awt.Color;

/** The colours and spacings the tool palette is drawn with. */
public class ThemeManager {
	private static final Color PALETTE_BACKGROUND = new Color(233, 233, 233);

	public static Color getPaletteBackgroundColor() {
		return PALETTE_BACKGROUND;
	}

	/** Space in pixels around each tool button inside its cell. */
	public static int getButtonMargin() {
		return 2;
	}

	/** Space in pixels between the palette's edge and its contents. */
	public static int getPaletteMargin() {
		return 4;
	}
}
