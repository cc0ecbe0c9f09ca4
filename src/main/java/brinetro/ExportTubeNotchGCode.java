package brinetro;

import brinetro.NotchIntersections.TubePath;
import brinetro.math.Vec3;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;
import brinetro.object.ObjectType;
import brinetro.ui.ProgressDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * Writes the G-code that cuts each tube's notches and engraves its bend markers on a rotary
 * tube cutter: X along the tube, Y around it (the unrolled surface).
 */
public class ExportTubeNotchGCode
{
	/**
	 * A notch (or bend marker) of a tube with its outline unrolled: x along, y around, z 0.
	 */
	public static class UnrolledNotch
	{
		public ObjectInfo notch;
		public Vector<Vec3> points = new Vector<Vec3>();
	}

	private ADSWindow window;

	public ExportTubeNotchGCode(ADSWindow window)
	{
		this.window = window;
	}

	/**
	 * Unrolls the notches of every tube (or only of the tube at scene index tubeIndex, when not
	 * -1), ordered by the x of their centres; with writeFiles, writes one G-code file per tube.
	 */
	public HashMap<ObjectInfo, Vector<UnrolledNotch>> exportArcTubeGCode(double extraLength, boolean writeFiles, int tubeIndex, ProgressDialog progress)
	{
		Scene scene = window.getScene();
		HashMap<ObjectInfo, Vector<UnrolledNotch>> result = new HashMap<ObjectInfo, Vector<UnrolledNotch>>();
		Vector<ObjectInfo> tubes = NotchIntersections.all(scene, NotchIntersections.TUBES);
		for (int i = 0; i < tubes.size(); i++)
		{
			ObjectInfo tube = tubes.elementAt(i);
			if (tubeIndex != -1 && scene.getObjects().indexOf(tube) != tubeIndex)
				continue;
			TubePath a = new TubePath(tube);
			Vector<UnrolledNotch> notches = unrolled(a);
			result.put(tube, notches);
			if (writeFiles && scene.getDirectory() != null)
			{
				StringBuilder g = new StringBuilder(header(a)).append("G20 G90\n");
				for (UnrolledNotch un : notches)
					for (Vector<Vec3> stroke : strokes(a, un))
						appendStroke(g, stroke, extraLength);
				g.append("M30\n");
				write(output(scene, "tubenotches/parts/" + tube.getName() + ".gcode"), g);
			}
			if (progress != null)
				progress.setProgress(100 * (i + 1) / tubes.size());
		}
		return result;
	}

	/**
	 * The tube's notches and bend markers unrolled, ordered by the mean x of their points.
	 */
	static Vector<UnrolledNotch> unrolled(TubePath a)
	{
		Vector<UnrolledNotch> result = new Vector<UnrolledNotch>();
		Vector<Double> centres = new Vector<Double>();
		for (ObjectInfo child : a.info.getChildren())
		{
			if (child.getType() == ObjectType.NONE || !(child.getObject() instanceof Curve))
				continue;
			UnrolledNotch un = new UnrolledNotch();
			un.notch = child;
			un.points = a.unroll(child);
			double x = 0;
			for (Vec3 p : un.points)
				x += p.x / un.points.size();
			int pos = 0;
			while (pos < centres.size() && centres.elementAt(pos) <= x)
				pos++;
			centres.insertElementAt(x, pos);
			result.insertElementAt(un, pos);
		}
		return result;
	}

	/**
	 * The unrolled paths the cutter follows for a notch: its outline, back to the first point
	 * when closed, broken at the gaps of its tabs.
	 */
	static Vector<Vector<Vec3>> strokes(TubePath a, UnrolledNotch un)
	{
		Vector<Vec3> path = new Vector<Vec3>(un.points);
		Vector<double[]> events = new Vector<double[]>();
		boolean closed = ((Curve) un.notch.getObject()).isClosed();
		if (closed)
		{
			Vec3 f = un.points.firstElement();
			path.addElement(new Vec3(f.x, f.y + NotchIntersections.winding(un.points, a.circumference()), 0));
			Vec3 outline[] = NotchIntersections.worldPoints(un.notch);
			for (ObjectInfo tab : un.notch.getChildren())
			{
				Vec3 ends[] = NotchIntersections.worldPoints(tab);
				double s = NotchIntersections.locate(outline, ends[0]), e = NotchIntersections.locate(outline, ends[ends.length - 1]);
				events.addElement(new double[] {Math.min(s, e), 1});
				events.addElement(new double[] {Math.max(s, e), 2});
			}
		}
		for (int i = 0; i < path.size(); i++)
			events.addElement(new double[] {i, 0});
		events.sort((e1, e2) -> e1[0] != e2[0] ? Double.compare(e1[0], e2[0]) : Double.compare(e1[1], e2[1]));
		Vector<Vector<Vec3>> result = new Vector<Vector<Vec3>>();
		Vector<Vec3> stroke = new Vector<Vec3>();
		int gaps = 0;
		for (double e[] : events)
		{
			int i = Math.min((int) e[0], path.size() - 2);
			Vec3 p = path.elementAt(i).plus(path.elementAt(i + 1).minus(path.elementAt(i)).times(e[0] - i));
			if (e[1] == 2 && --gaps == 0)
				stroke = new Vector<Vec3>();
			if (gaps == 0 && (stroke.size() == 0 || p.distance(stroke.lastElement()) > 1e-9))
				stroke.addElement(p);
			if (e[1] == 1 && gaps++ == 0 && stroke.size() > 1)
				result.addElement(stroke);
		}
		if (stroke.size() > 1 && gaps == 0)
			result.addElement(stroke);
		return result;
	}

	static String header(TubePath a)
	{
		return "(Tube: " + a.info.getName() + ")\n(Diameter: " + num(2 * a.radius) + ")\n(Wall: " + num(a.arc.getTubeWall()) + ")\n(Length: " + num(a.length) + ")\n";
	}

	/**
	 * A rapid move to the path's first point, cutter on, cuts through the rest, cutter off.
	 */
	static void appendStroke(StringBuilder g, Vector<Vec3> stroke, double dx)
	{
		for (int i = 0; i < stroke.size(); i++)
		{
			Vec3 p = stroke.elementAt(i);
			g.append(i == 0 ? "G0" : "G1").append(" X").append(num(p.x + dx)).append(" Y").append(num(p.y)).append('\n');
			if (i == 0)
				g.append("M3\n");
		}
		g.append("M5\n");
	}

	static String num(double d)
	{
		return String.format(Locale.US, "%.4f", d);
	}

	/**
	 * The scene's name without its extension.
	 */
	static String baseName(Scene scene)
	{
		String name = (scene.getName() == null ? "Untitled" : scene.getName());
		return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
	}

	/**
	 * The output file at path under the scene's directory, in the folder named after the scene.
	 */
	static File output(Scene scene, String path)
	{
		return new File(new File(scene.getDirectory(), baseName(scene)), path);
	}

	static void write(File file, CharSequence text)
	{
		file.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(file))
		{
			out.write(text.toString());
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}
}
