package brinetro;

import brinetro.math.Vec3;

/**
 * Intersections and closest points of segments, triangles and planes.
 */
public class Intersect2
{
	/**
	 * The point where the segment ab crosses the triangle t1 t2 t3, or null.
	 */
	public static Vec3 getIntersection(Vec3 a, Vec3 b, Vec3 t1, Vec3 t2, Vec3 t3)
	{
		Vec3 e1 = t2.minus(t1), e2 = t3.minus(t1), dir = b.minus(a);
		Vec3 p = dir.cross(e2);
		double det = e1.dot(p);
		if (Math.abs(det) < 1e-12)
			return null;
		Vec3 s = a.minus(t1);
		double u = s.dot(p) / det;
		if (u < 0 || u > 1)
			return null;
		Vec3 q = s.cross(e1);
		double v = dir.dot(q) / det;
		if (v < 0 || u + v > 1)
			return null;
		double t = e2.dot(q) / det;
		if (t < 0 || t > 1)
			return null;
		return a.plus(dir.times(t));
	}

	public static boolean intersects(Vec3 a, Vec3 b, Vec3 t1, Vec3 t2, Vec3 t3)
	{
		return getIntersection(a, b, t1, t2, t3) != null;
	}

	/**
	 * The point on the segment a1 a2 closest to the segment b1 b2.
	 */
	public static Vec3 closestPoint(Vec3 a1, Vec3 a2, Vec3 b1, Vec3 b2)
	{
		Vec3 d1 = a2.minus(a1), d2 = b2.minus(b1), r = a1.minus(b1);
		double a = d1.dot(d1), e = d2.dot(d2), f = d2.dot(r);
		if (a < 1e-12)
			return new Vec3(a1);
		double c = d1.dot(r), s, t;
		if (e < 1e-12)
			s = clamp(-c / a);
		else
		{
			double b = d1.dot(d2), denom = a * e - b * b;
			s = denom > 1e-12 ? clamp((b * f - c * e) / denom) : 0;
			t = (b * s + f) / e;
			if (t < 0)
				s = clamp(-c / a);
			else if (t > 1)
				s = clamp((b - c) / a);
		}
		return a1.plus(d1.times(s));
	}

	private static double clamp(double v)
	{
		return Math.max(0, Math.min(1, v));
	}

	/**
	 * The point of the plane through p1 p2 p3 closest to q.
	 */
	public static Vec3 closestPointToPolygon(Vec3 p1, Vec3 p2, Vec3 p3, Vec3 q)
	{
		Vec3 n = p2.minus(p1).cross(p3.minus(p1));
		n.normalize();
		return q.minus(n.times(q.minus(p1).dot(n)));
	}
}
