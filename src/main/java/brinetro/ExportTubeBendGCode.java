package brinetro;

import static brinetro.ExportTubeNotchGCode.num;

import brinetro.NotchIntersections.TubePath;
import brinetro.object.ObjectInfo;

import javax.swing.JOptionPane;

/**
 * Writes the G-code that bends each tube: per bend the feed, the rotation of its plane and the
 * bend angle.
 */
public class ExportTubeBendGCode
{
	/**
	 * Writes tubebends/parts/<tube name>.gcode for each tube; unless headless, then names the
	 * folder in a dialog.
	 */
	public ExportTubeBendGCode(ADSWindow window, boolean headless)
	{
		Scene scene = window.getScene();
		if (scene.getDirectory() == null)
			return;
		for (ObjectInfo tube : NotchIntersections.all(scene, NotchIntersections.TUBES))
		{
			TubePath a = new TubePath(tube);
			StringBuilder g = new StringBuilder(ExportTubeNotchGCode.header(a)).append("(Bend radius: " + num(a.arc.getBendRadius()) + ")\n");
			for (double row[] : a.bends())
				g.append("G1 Y" + num(row[0]) + (row.length > 1 ? " B" + num(row[1]) + " C" + num(row[2]) : "") + "\n");
			g.append("M30\n");
			ExportTubeNotchGCode.write(ExportTubeNotchGCode.output(scene, "tubebends/parts/" + tube.getName() + ".gcode"), g);
		}
		if (!headless)
			JOptionPane.showMessageDialog(window.getComponent(), "The bend G-code was written to " + ExportTubeNotchGCode.output(scene, "tubebends/parts"),
					"Bend G-Code", JOptionPane.INFORMATION_MESSAGE);
	}
}
