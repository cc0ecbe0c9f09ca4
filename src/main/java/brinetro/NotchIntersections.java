package brinetro;

import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.MeshVertex;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.ObjectType;
import brinetro.ui.ProgressDialog;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Cuts notches in tubes: copes and square cuts at their ends, notches where other tubes cross
 * them, merged notches, tabs and bend markers. A notch is a child of its tube holding a curve in
 * world coordinates on the tube's outer surface.
 */
public class NotchIntersections
{
	static final int ANGLES = 64, TUBES = 0, NOTCHES = 1, PLATES = 2;
	static final double TAB_LENGTH = 0.125, MARKER_LENGTH = 0.5;

	private Scene scene;
	private ADSWindow window;
	private boolean blocking = false;
	private UndoRecord undo;

	public NotchIntersections(Scene scene, ADSWindow window)
	{
		this.scene = scene;
		this.window = window;
	}

	public void setBlocking(boolean blocking)
	{
		this.blocking = blocking;
	}

	/**
	 * Each end of the tube that lies inside another tube is coped onto that tube's outer (or
	 * inner) cylinder; every other end gets a square cut.
	 */
	public void notchEnds(Scene scene, boolean outer, ObjectInfo tube, ProgressDialog progress)
	{
		run("Notching", () -> {
			TubePath a = new TubePath(tube);
			for (int end = 0; end < 2; end++)
			{
				double xEnd = (end == 0 ? 0 : a.length), nearest = Double.MAX_VALUE;
				Vec3 centre = a.surface(xEnd, 0, 0);
				TubePath b = null;
				for (ObjectInfo info : all(scene, TUBES))
				{
					TubePath t = new TubePath(info);
					double d = t.distance(centre);
					if (info != tube && d < t.radius && d < nearest)
					{
						b = t;
						nearest = d;
					}
				}
				Vector<Vec3> points = new Vector<Vec3>();
				for (int k = 0; k < ANGLES; k++)
				{
					double x = xEnd;
					Vector<double[]> in = (b == null ? new Vector<double[]>() : inside(a, a.angleY(k), b, b.radius(outer)));
					if (in.size() > 0 && end == 0 && in.firstElement()[0] == 0)
						x = in.firstElement()[1];
					if (in.size() > 0 && end == 1 && in.lastElement()[1] == a.length)
						x = in.lastElement()[0];
					points.addElement(a.surface(x, a.angleY(k), a.radius));
				}
				int type = (outer ? (end == 0 ? ObjectType.NOTCH_FEATURE_END_OUTER_FIRST : ObjectType.NOTCH_FEATURE_END_OUTER_LAST)
						: (end == 0 ? ObjectType.NOTCH_FEATURE_END_INNER_FIRST : ObjectType.NOTCH_FEATURE_END_INNER_LAST));
				add(window, undo, tube, curve(points, true), type, (end == 0 ? "First" : "Last") + " End Notch");
				if (progress != null)
					progress.setProgress(50 * (end + 1));
			}
		});
	}

	/**
	 * Notches each selected tube where the outer (or inner) cylinder of another tube cuts it.
	 */
	public void notchSelectedIntersections(Scene scene, boolean outer, boolean debug)
	{
		Vector<ObjectInfo> tubes = selected(window, TUBES);
		run("Notching", () -> {
			for (ObjectInfo ai : tubes)
			{
				TubePath a = new TubePath(ai);
				for (ObjectInfo bi : all(scene, TUBES))
				{
					if (bi == ai)
						continue;
					TubePath b = new TubePath(bi);
					for (Vector<Vec3> points : cut(a, b, b.radius(outer)))
					{
						if (debug)
							System.out.println("Notch of " + bi.getName() + " on " + ai.getName() + ": " + points.size() + " points");
						add(window, undo, ai, curve(points, true), ObjectType.NOTCH_FEATURE, "Notch " + bi.getName());
					}
				}
			}
		});
	}

	/**
	 * Replaces the selected notches of one tube whose unrolled outlines overlap by one notch
	 * outlining their union.
	 */
	public void mergeIntersectingNotches()
	{
		Vector<ObjectInfo> notches = selected(window, NOTCHES);
		run("Merging", () -> {
			Vector<ObjectInfo> done = new Vector<ObjectInfo>();
			for (ObjectInfo notch : notches)
			{
				if (done.contains(notch))
					continue;
				ObjectInfo tube = notch.getParent();
				TubePath a = new TubePath(tube);
				Vector<ObjectInfo> same = new Vector<ObjectInfo>();
				Vector<Vector<Vec3>> outlines = new Vector<Vector<Vec3>>();
				for (ObjectInfo n : notches)
					if (n.getParent() == tube)
					{
						same.addElement(n);
						outlines.addElement(a.unroll(n));
					}
				done.addAll(same);
				double c = a.circumference();
				Rectangle2D frame = new Rectangle2D.Double(-2 * c, seam(a, outlines), a.length + 4 * c, c);
				Vector<Area> areas = new Vector<Area>();
				Vector<Vector<ObjectInfo>> groups = new Vector<Vector<ObjectInfo>>();
				for (int i = 0; i < same.size(); i++)
				{
					Area area = area(a, outlines.elementAt(i), frame);
					Vector<ObjectInfo> group = new Vector<ObjectInfo>();
					for (int g = areas.size() - 1; g >= 0; g--)
					{
						Area common = new Area(area);
						common.intersect(areas.elementAt(g));
						if (!common.isEmpty())
						{
							area.add(areas.remove(g));
							group.addAll(groups.remove(g));
						}
					}
					group.addElement(same.elementAt(i));
					areas.addElement(area);
					groups.addElement(group);
				}
				for (int g = 0; g < groups.size(); g++)
				{
					Vector<ObjectInfo> group = groups.elementAt(g);
					if (group.size() < 2)
						continue;
					int type = -1;
					for (ObjectInfo n : same)
						if (group.contains(n))
						{
							type = (type == -1 ? n.getType() : type);
							remove(n);
						}
					// No undo record: undoing would drop the merged notch without bringing back its parts.
					add(window, null, tube, curve(boundary(a, areas.elementAt(g)), true), type, "Merged Notch");
				}
			}
		});
	}

	/**
	 * Runs the job now when blocking, else on a worker thread behind a progress dialog; then
	 * refreshes the window. Jobs on one scene never overlap.
	 */
	private void run(String title, Runnable job)
	{
		Runnable work = () -> {
			synchronized (scene)
			{
				undo = new UndoRecord(window, false);
				job.run();
			}
		};
		if (blocking)
		{
			work.run();
			refresh(window);
			return;
		}
		ProgressDialog progress = new ProgressDialog(title);
		progress.start();
		new Thread(() -> {
			work.run();
			progress.close();
			SwingUtilities.invokeLater(() -> refresh(window));
		}).start();
	}

	static void refresh(ADSWindow window)
	{
		window.rebuildItemList();
		window.updateImage();
	}

	private void remove(ObjectInfo info)
	{
		for (ObjectInfo child : info.getChildren())
			remove(child);
		int index = scene.getObjects().indexOf(info);
		if (index >= 0)
			scene.removeObject(index);
	}

	/**
	 * Four tabs evenly spaced along the notch's outline, each a short gap the cut leaves standing,
	 * kept as children holding a two-point curve across the gap.
	 */
	static void addTabs(ADSWindow window, ObjectInfo notch)
	{
		Vec3 p[] = worldPoints(notch);
		double total = 0;
		for (int i = 0; i < p.length; i++)
			total += p[i].distance(p[(i + 1) % p.length]);
		UndoRecord undo = new UndoRecord(window, false);
		for (int i = 0; i < 4; i++)
		{
			double middle = total * (2 * i + 1) / 8;
			Vector<Vec3> ends = new Vector<Vec3>();
			ends.addElement(pointAt(p, middle - TAB_LENGTH / 2));
			ends.addElement(pointAt(p, middle + TAB_LENGTH / 2));
			add(window, undo, notch, curve(ends, false), ObjectType.NONE, "Tab " + (i + 1));
		}
	}

	/**
	 * For each bend of the tube, a short engraved line along its reference side, centred where
	 * the bend starts.
	 */
	static void addBendMarkers(ADSWindow window, ObjectInfo tube)
	{
		TubePath a = new TubePath(tube);
		UndoRecord undo = new UndoRecord(window, false);
		int count = 0;
		for (double bend[] : a.bends())
			if (bend.length > 1)
			{
				Vector<Vec3> line = new Vector<Vec3>();
				line.addElement(a.surface(bend[3] - MARKER_LENGTH / 2, 0, a.radius));
				line.addElement(a.surface(bend[3] + MARKER_LENGTH / 2, 0, a.radius));
				add(window, undo, tube, curve(line, false), ObjectType.NOTCH_BEND_MARKER_ENGRAVE, "Bend Marker " + (++count));
			}
	}

	private static Curve curve(Vector<Vec3> points, boolean closed)
	{
		return new Curve(points.toArray(new Vec3[0]), new float[points.size()], 0, closed);
	}

	/**
	 * Adds a new child object holding the curve to the parent and, as the newest object, to the
	 * scene.
	 */
	private static void add(ADSWindow window, UndoRecord undo, ObjectInfo parent, Curve curve, int type, String name)
	{
		ObjectInfo info = new ObjectInfo(curve, new CoordinateSystem(), name);
		info.setType(type);
		parent.addChild(info, parent.getChildren().length);
		window.addObjectFast(info, undo);
	}

	/**
	 * The selected objects of a kind: tubes, notches (closed curves of a tube) or plates.
	 */
	static Vector<ObjectInfo> selected(ADSWindow window, int kind)
	{
		Vector<ObjectInfo> objects = window.getScene().getObjects(), result = new Vector<ObjectInfo>();
		for (int index : window.getSelectedIndices())
			if (index >= 0 && index < objects.size() && fits(objects.elementAt(index), kind))
				result.addElement(objects.elementAt(index));
		return result;
	}

	/**
	 * All objects of the scene of a kind, in scene order.
	 */
	static Vector<ObjectInfo> all(Scene scene, int kind)
	{
		Vector<ObjectInfo> result = new Vector<ObjectInfo>();
		for (ObjectInfo info : new Vector<ObjectInfo>(scene.getObjects()))
			if (fits(info, kind))
				result.addElement(info);
		return result;
	}

	static boolean fits(ObjectInfo info, int kind)
	{
		Object3D obj = info.getObject();
		if (kind == TUBES)
			return obj instanceof ArcObject && ((ArcObject) obj).getVertices().length > 1;
		if (!(obj instanceof Curve) || obj instanceof ArcObject || !((Curve) obj).isClosed())
			return false;
		if (kind == NOTCHES)
			return info.getParent() != null && fits(info.getParent(), TUBES);
		return !fits(info, NOTCHES);
	}

	static Vec3[] worldPoints(ObjectInfo info)
	{
		Mat4 m = info.getCoords().fromLocal();
		MeshVertex v[] = ((Curve) info.getObject()).getVertices();
		Vec3 p[] = new Vec3[v.length];
		for (int i = 0; i < v.length; i++)
			p[i] = m.times(v[i].r);
		return p;
	}

	/**
	 * The point at the distance s along the closed polyline.
	 */
	static Vec3 pointAt(Vec3 p[], double s)
	{
		for (int i = 0; ; i = (i + 1) % p.length)
		{
			Vec3 a = p[i], b = p[(i + 1) % p.length];
			double len = a.distance(b);
			if (s <= len)
				return a.plus(b.minus(a).times(len == 0 ? 0 : Math.max(s, 0) / len));
			s -= len;
		}
	}

	/**
	 * Where the closed polyline passes nearest q, as edge index plus the fraction along it.
	 */
	static double locate(Vec3 p[], Vec3 q)
	{
		double best = Double.MAX_VALUE, where = 0;
		for (int i = 0; i < p.length; i++)
		{
			Vec3 a = p[i], e = p[(i + 1) % p.length].minus(a);
			double len2 = e.dot(e), t = (len2 == 0 ? 0 : Math.max(0, Math.min(1, q.minus(a).dot(e) / len2)));
			double d = q.distance(a.plus(e.times(t)));
			if (d < best)
			{
				best = d;
				where = i + t;
			}
		}
		return where;
	}

	/**
	 * The whole turns (0 or plus or minus one circumference) an unrolled closed outline makes
	 * around the tube.
	 */
	static double winding(Vector<Vec3> points, double c)
	{
		return c * Math.round((points.lastElement().y - points.firstElement().y) / c);
	}

	/**
	 * The stretches along tube A's surface line at y that lie inside tube B's cylinder of
	 * radius rb (a touching point counting as inside), as {from, to} distances along A.
	 */
	static Vector<double[]> inside(TubePath a, double y, TubePath b, double rb)
	{
		Vector<double[]> result = new Vector<double[]>();
		int n = (int) Math.ceil(a.length * 16 / Math.min(a.radius, rb)) + 1;
		rb += 1e-9;
		boolean prev = b.distance(a.surface(0, y, a.radius)) < rb;
		double prevX = 0, start = 0;
		for (int j = 1; j <= n; j++)
		{
			double x = a.length * j / n;
			boolean in = b.distance(a.surface(x, y, a.radius)) < rb;
			if (in != prev)
			{
				double lo = prevX, hi = x;
				for (int i = 0; i < 40; i++)
				{
					double mid = (lo + hi) / 2;
					if ((b.distance(a.surface(mid, y, a.radius)) < rb) == prev)
						lo = mid;
					else
						hi = mid;
				}
				if (in)
					start = hi;
				else
					result.addElement(new double[] {start, lo});
			}
			prev = in;
			prevX = x;
		}
		if (prev)
			result.addElement(new double[] {start, a.length});
		return result;
	}

	/**
	 * The outlines where B's cylinder of radius rb cuts A's outer surface, sampled at the angles
	 * of A: one loop when every angle is cut (towards the end the cut reaches), else one outline
	 * per run of cut angles.
	 */
	static Vector<Vector<Vec3>> cut(TubePath a, TubePath b, double rb)
	{
		double s[][] = new double[ANGLES][];
		int count = 0;
		for (int k = 0; k < ANGLES; k++)
		{
			Vector<double[]> in = inside(a, a.angleY(k), b, rb);
			if (in.size() > 0)
			{
				s[k] = in.firstElement();
				count++;
			}
		}
		Vector<Vector<Vec3>> result = new Vector<Vector<Vec3>>();
		if (count == ANGLES)
		{
			double toFirst = 0, toLast = 0;
			for (double i[] : s)
			{
				toFirst += i[0];
				toLast += a.length - i[1];
			}
			Vector<Vec3> loop = new Vector<Vec3>();
			for (int k = 0; k < ANGLES; k++)
				loop.addElement(a.surface(s[k][toFirst < toLast ? 1 : 0], a.angleY(k), a.radius));
			result.addElement(loop);
			return result;
		}
		for (int k0 = 0; k0 < ANGLES; k0++)
		{
			if (s[k0] == null || s[(k0 + ANGLES - 1) % ANGLES] != null)
				continue;
			int k1 = k0;
			while (s[(k1 + 1) % ANGLES] != null)
				k1++;
			Vector<Vec3> outline = new Vector<Vec3>();
			for (int k = k0; k <= k1; k++)
				outline.addElement(a.surface(s[k % ANGLES][0], a.angleY(k), a.radius));
			for (int k = k1; k >= k0; k--)
				outline.addElement(a.surface(s[k % ANGLES][1], a.angleY(k), a.radius));
			result.addElement(outline);
		}
		return result;
	}

	/**
	 * An angle (as y) where no outline that does not go around the tube lies, so that cutting the
	 * unrolled surface there splits none of them.
	 */
	static double seam(TubePath a, Vector<Vector<Vec3>> outlines)
	{
		double c = a.circumference();
		for (int k = 0; k < ANGLES; k++)
		{
			double y = c * (k + 0.5) / ANGLES;
			boolean free = true;
			for (Vector<Vec3> o : outlines)
			{
				double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
				for (Vec3 p : o)
				{
					lo = Math.min(lo, p.y);
					hi = Math.max(hi, p.y);
				}
				if (winding(o, c) == 0 && y + c * Math.ceil((lo - y) / c) <= hi)
					free = false;
			}
			if (free)
				return y;
		}
		return 0;
	}

	/**
	 * The region an unrolled outline cuts away, repeated every turn and clipped to the frame (one
	 * turn wide). An outline going around the tube cuts away all up to the nearer tube end, drawn
	 * out past the end by one circumference.
	 */
	static Area area(TubePath a, Vector<Vec3> outline, Rectangle2D frame)
	{
		double c = a.circumference(), w = winding(outline, c), meanX = 0;
		Path2D.Double path = new Path2D.Double();
		for (Vec3 p : outline)
		{
			if (path.getCurrentPoint() == null)
				path.moveTo(p.x, p.y);
			else
				path.lineTo(p.x, p.y);
			meanX += p.x / outline.size();
		}
		if (w != 0)
		{
			Vec3 f = outline.firstElement();
			double xEnd = (meanX < a.length / 2 ? -c : a.length + c);
			path.lineTo(f.x, f.y + w);
			path.lineTo(xEnd, f.y + w);
			path.lineTo(xEnd, f.y);
		}
		path.closePath();
		Area one = new Area(path), result = new Area();
		for (int k = -2; k <= 2; k++)
			result.add(one.createTransformedArea(AffineTransform.getTranslateInstance(0, k * c)));
		result.intersect(new Area(frame));
		return result;
	}

	/**
	 * The largest outline of the region, without the parts past the tube's ends, carried back
	 * onto the tube's surface.
	 */
	static Vector<Vec3> boundary(TubePath a, Area area)
	{
		Vector<Vec3> best = new Vector<Vec3>(), current = new Vector<Vec3>();
		double bestSize = -1, q[] = new double[6];
		for (PathIterator it = area.getPathIterator(null); !it.isDone(); it.next())
		{
			int type = it.currentSegment(q);
			if (type == PathIterator.SEG_MOVETO)
				current = new Vector<Vec3>();
			if (type != PathIterator.SEG_CLOSE)
				current.addElement(new Vec3(q[0], q[1], 0));
			else
			{
				double size = 0;
				for (int i = 0; i < current.size(); i++)
				{
					Vec3 p = current.elementAt(i), n = current.elementAt((i + 1) % current.size());
					size += p.x * n.y - n.x * p.y;
				}
				if (Math.abs(size) > bestSize)
				{
					best = current;
					bestSize = Math.abs(size);
				}
			}
		}
		int n = best.size(), start = 0;
		for (int i = 0; i < n; i++)
			if (pastEnd(a, best.elementAt(i)) && !pastEnd(a, best.elementAt((i + 1) % n)))
				start = (i + 1) % n;
		Vector<Vec3> result = new Vector<Vec3>();
		for (int i = 0; i < n; i++)
		{
			Vec3 p = best.elementAt((start + i) % n);
			Vec3 s = a.surface(p.x, p.y, a.radius);
			if (!pastEnd(a, p) && (result.size() == 0 || s.distance(result.lastElement()) > 1e-9))
				result.addElement(s);
		}
		if (result.size() > 1 && result.firstElement().distance(result.lastElement()) < 1e-9)
			result.removeElementAt(result.size() - 1);
		return result;
	}

	private static boolean pastEnd(TubePath a, Vec3 p)
	{
		return p.x < -1e-9 || p.x > a.length + 1e-9;
	}

	/**
	 * A tube's centreline in world space with the frame that unrolls its surface: a point maps
	 * to x = its distance along the centreline from the first point and y = outer radius times
	 * its angle around the axis, 0 at the reference side (the direction of the first bend, or
	 * world +z for a straight tube) and turning right-handed about the axis. The reference side
	 * is carried through each bend by the bend's rotation.
	 */
	public static class TubePath
	{
		public final ObjectInfo info;
		public final ArcObject arc;
		public final double radius, length;
		final Vec3 p[], d[], u[], v[];
		final double cum[];

		public TubePath(ObjectInfo info)
		{
			this.info = info;
			arc = (ArcObject) info.getObject();
			radius = arc.getTubeDiameter() / 2;
			Mat4 m = info.getCoords().fromLocal();
			Vector<Vec3> points = new Vector<Vec3>();
			for (MeshVertex mv : arc.getVertices())
			{
				Vec3 q = m.times(mv.r);
				if (points.size() == 0 || q.distance(points.lastElement()) > 1e-9)
					points.addElement(q);
			}
			p = points.toArray(new Vec3[0]);
			int n = p.length - 1;
			d = new Vec3[n];
			u = new Vec3[n];
			v = new Vec3[n];
			cum = new double[n + 1];
			for (int i = 0; i < n; i++)
			{
				d[i] = p[i + 1].minus(p[i]);
				cum[i + 1] = cum[i] + d[i].length();
				d[i].normalize();
			}
			length = cum[n];
			Vec3 ref = null;
			for (int i = 1; i < n && ref == null; i++)
				ref = across(d[i], d[i - 1]);
			if (ref == null)
				ref = across(new Vec3(0, 0, 1), d[0]);
			for (int i = 0; i < n; i++)
			{
				if (i > 0)
					ref = turn(u[i - 1], d[i - 1], d[i]);
				Vec3 w = (ref == null ? null : across(ref, d[i]));
				u[i] = (w == null ? ArcObject.perpendicular(d[i]) : w);
				v[i] = d[i].cross(u[i]);
			}
		}

		/**
		 * The unit part of w square to the unit axis, or null when w runs along it.
		 */
		static Vec3 across(Vec3 w, Vec3 axis)
		{
			Vec3 r = w.minus(axis.times(w.dot(axis)));
			if (r.length() < 1e-9)
				return null;
			r.normalize();
			return r;
		}

		/**
		 * w turned by the rotation that takes the unit vector a to b.
		 */
		static Vec3 turn(Vec3 w, Vec3 a, Vec3 b)
		{
			Vec3 k = a.cross(b);
			double s = k.length(), c = a.dot(b);
			if (s < 1e-12)
				return new Vec3(w);
			k.divideBy(s);
			return w.times(c).plus(k.cross(w).times(s)).plus(k.times(k.dot(w) * (1 - c)));
		}

		public double circumference()
		{
			return 2 * Math.PI * radius;
		}

		double angleY(int k)
		{
			return circumference() * k / ANGLES;
		}

		double radius(boolean outer)
		{
			return outer ? radius : radius - arc.getTubeWall();
		}

		/**
		 * The point at x along the centreline and y around it (as on the outer surface), at the
		 * distance r from the axis.
		 */
		public Vec3 surface(double x, double y, double r)
		{
			int i = 0;
			while (i < d.length - 1 && x > cum[i + 1])
				i++;
			double angle = y / radius;
			return p[i].plus(d[i].times(x - cum[i])).plus(u[i].times(r * Math.cos(angle))).plus(v[i].times(r * Math.sin(angle)));
		}

		/**
		 * The point's unrolled place (x, y, 0), y in [0, circumference), from the run whose
		 * surface passes nearest.
		 */
		public Vec3 unroll(Vec3 q)
		{
			int best = 0;
			double bestGap = Double.MAX_VALUE;
			for (int i = 0; i < d.length; i++)
			{
				double gap = Math.abs(q.distance(axisPoint(q, i, true)) - radius);
				if (gap < bestGap - 1e-12)
				{
					best = i;
					bestGap = gap;
				}
			}
			Vec3 c = axisPoint(q, best, true), r = q.minus(c);
			double angle = Math.atan2(r.dot(v[best]), r.dot(u[best]));
			if (angle < 0)
				angle += 2 * Math.PI;
			return new Vec3(cum[best] + c.distance(p[best]), (angle > 2 * Math.PI - 1e-12 ? 0 : radius * angle), 0);
		}

		/**
		 * The notch's points unrolled, each y moved by whole turns to lie within half a turn of
		 * the one before.
		 */
		public Vector<Vec3> unroll(ObjectInfo notch)
		{
			Vector<Vec3> result = new Vector<Vec3>();
			double c = circumference();
			for (Vec3 q : worldPoints(notch))
			{
				Vec3 e = unroll(q);
				if (result.size() > 0)
					e.y += c * Math.round((result.lastElement().y - e.y) / c);
				result.addElement(e);
			}
			return result;
		}

		/**
		 * The point of run i's axis nearest q; with the ends kept flat (q past the tube's first
		 * or last point gives null) unless clamped.
		 */
		private Vec3 axisPoint(Vec3 q, int i, boolean clamp)
		{
			double len = cum[i + 1] - cum[i], t = q.minus(p[i]).dot(d[i]);
			if (!clamp && ((i == 0 && t < 0) || (i == d.length - 1 && t > len)))
				return null;
			return p[i].plus(d[i].times(Math.max(0, Math.min(len, t))));
		}

		/**
		 * The distance from q to the centreline, the tube's ends being flat: infinite past them.
		 */
		public double distance(Vec3 q)
		{
			double best = Double.MAX_VALUE;
			for (int i = 0; i < d.length; i++)
			{
				Vec3 c = axisPoint(q, i, false);
				if (c != null)
					best = Math.min(best, q.distance(c));
			}
			return best;
		}

		/**
		 * One row per bend {feed, rotation, angle, start}: the straight length before it (less
		 * R tan(angle/2) at each bent end), the turn of its plane from the previous bend's in
		 * degrees, the bend angle in degrees and where along the centreline the bend starts; then
		 * a last row {feed}.
		 */
		public Vector<double[]> bends()
		{
			Vector<double[]> rows = new Vector<double[]>();
			double r = arc.getBendRadius(), from = 0, prevCut = 0, prevPhi = 0;
			for (int i = 1; i < d.length; i++)
			{
				double angle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, d[i - 1].dot(d[i])))));
				Vec3 b = across(d[i], d[i - 1]);
				if (b == null)
					continue;
				double cut = r * Math.tan(Math.toRadians(angle / 2));
				double phi = Math.toDegrees(Math.atan2(b.dot(v[i - 1]), b.dot(u[i - 1])));
				double rotation = phi - prevPhi;
				rotation -= 360 * Math.round(rotation / 360);
				rows.addElement(new double[] {cum[i] - from - prevCut - cut, rotation, angle, cum[i] - cut});
				from = cum[i];
				prevCut = cut;
				prevPhi = phi;
			}
			rows.addElement(new double[] {length - from - prevCut});
			return rows;
		}
	}
}
