/*
 * Vectors with public components; add, subtract, divideBy and normalize change this vector, while
 * plus, minus, times, cross and midPoint return new ones.
 */
package brinetro.math;

import java.io.Serializable;

/**
 * A point or direction in 3D space. Vectors are compared by identity: equals is not overridden.
 */
public class Vec3 implements Serializable
{
	public double x, y, z;

	public Vec3()
	{
	}

	public Vec3(double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vec3(Vec3 v)
	{
		this(v.x, v.y, v.z);
	}

	public static Vec3 vy()
	{
		return new Vec3(0, 1, 0);
	}

	public void add(Vec3 v)
	{
		x += v.x;
		y += v.y;
		z += v.z;
	}

	public void subtract(Vec3 v)
	{
		x -= v.x;
		y -= v.y;
		z -= v.z;
	}

	public Vec3 plus(Vec3 v)
	{
		return new Vec3(x + v.x, y + v.y, z + v.z);
	}

	public Vec3 minus(Vec3 v)
	{
		return new Vec3(x - v.x, y - v.y, z - v.z);
	}

	public Vec3 times(double d)
	{
		return new Vec3(x * d, y * d, z * d);
	}

	public void divideBy(double d)
	{
		x /= d;
		y /= d;
		z /= d;
	}

	public double dot(Vec3 v)
	{
		return x * v.x + y * v.y + z * v.z;
	}

	public Vec3 cross(Vec3 v)
	{
		// Right-handed, so (1, 0, 0) cross (0, 1, 0) gives (0, 0, 1).
		return new Vec3(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
	}

	public double length()
	{
		return Math.sqrt(x * x + y * y + z * z);
	}

	public double distance(Vec3 v)
	{
		return minus(v).length();
	}

	public void normalize()
	{
		// A zero vector is left as it is, with no division by zero.
		double len = length();
		if (len > 0)
			divideBy(len);
	}

	public Vec3 midPoint(Vec3 v)
	{
		return new Vec3((x + v.x) / 2, (y + v.y) / 2, (z + v.z) / 2);
	}

	/**
	 * The angle at b, in degrees, between the segments b-a and b-c.
	 */
	public static double getAngle(Vec3 a, Vec3 b, Vec3 c)
	{
		Vec3 u = a.minus(b);
		Vec3 v = c.minus(b);
		double len = u.length() * v.length();
		// A zero-length segment, as when a equals b, has no angle, so 0 is returned.
		if (len == 0)
			return 0;
		// Clamping stops rounding from pushing the cosine past ±1, where acos gives NaN; a = (1,
		// 0, 0), b at the origin and c = (0, 1, 0) give cosine 0 and 90 degrees.
		double cos = Math.max(-1, Math.min(1, u.dot(v) / len));
		return Math.toDegrees(Math.acos(cos));
	}

	public String toString()
	{
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
