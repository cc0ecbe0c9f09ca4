package brinetro;

import static brinetro.ExportTubeNotchGCode.output;

import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;

import java.util.Vector;

/**
 * Writes the G-code that cuts the plates on a flat table, from their flattened (layout)
 * placement.
 */
public class ExportPolyTableGCode
{
	/**
	 * For every plate (flattened first when it has no layout coordinates) writes
	 * platecuts/parts/<plate name>.gcode, and platecuts/<scene name>.gcode with all plates side
	 * by side along x, 0.5 apart.
	 */
	public void exportGroupGCodeHeadless(ADSWindow window)
	{
		Scene scene = window.getScene();
		if (scene.getDirectory() == null)
			return;
		StringBuilder group = new StringBuilder("(Plates: " + ExportTubeNotchGCode.baseName(scene) + ")\nG20 G90\n");
		double offset = 0;
		for (ObjectInfo plate : NotchIntersections.all(scene, NotchIntersections.PLATES))
		{
			if (plate.getLayoutCoords() == null)
				flatten(plate);
			Mat4 m = plate.getLayoutCoords().fromLocal();
			Vector<Vec3> outline = new Vector<Vec3>();
			double minx = Double.MAX_VALUE, maxx = -Double.MAX_VALUE;
			for (Vec3 v : ((Curve) plate.getObject()).getVertexPositions())
			{
				Vec3 p = m.times(v);
				outline.addElement(p);
				minx = Math.min(minx, p.x);
				maxx = Math.max(maxx, p.x);
			}
			outline.addElement(outline.firstElement());
			StringBuilder part = new StringBuilder("(Plate: " + plate.getName() + ")\nG20 G90\n");
			ExportTubeNotchGCode.appendStroke(part, outline, 0);
			ExportTubeNotchGCode.write(output(scene, "platecuts/parts/" + plate.getName() + ".gcode"), part.append("M30\n"));
			group.append("(Plate: " + plate.getName() + ")\n");
			ExportTubeNotchGCode.appendStroke(group, outline, offset - minx);
			offset += maxx - minx + 0.5;
		}
		ExportTubeNotchGCode.write(output(scene, "platecuts/" + ExportTubeNotchGCode.baseName(scene) + ".gcode"), group.append("M30\n"));
	}

	/**
	 * Gives the plate layout coordinates that turn its outline into the XY plane (normal along
	 * +z, first edge along +x) with the outline's lowest x and y at 0.
	 */
	public static void flatten(ObjectInfo plate)
	{
		Curve curve = (Curve) plate.getObject();
		Vec3 v[] = curve.getVertexPositions(), n = curve.getPlaneNormal();
		Vec3 a = NotchIntersections.TubePath.across(v[1 % v.length].minus(v[0]), n);
		if (a == null)
			a = ArcObject.perpendicular(n);
		Vec3 b = n.cross(a);
		double minx = Double.MAX_VALUE, miny = Double.MAX_VALUE;
		for (Vec3 p : v)
		{
			minx = Math.min(minx, p.dot(a));
			miny = Math.min(miny, p.dot(b));
		}
		// The rotation has the rows a, b and n; its columns are the images of the local axes.
		plate.setLayoutCoords(new CoordinateSystem(new Vec3(-minx, -miny, -v[0].dot(n)), new Vec3(a.z, b.z, n.z), new Vec3(a.y, b.y, n.y)));
	}
}
