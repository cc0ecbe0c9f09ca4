/*
 * Holds an origin and two orthonormal axes, z and up, with x taken as up cross z. setOrientation
 * makes up perpendicular to z before storing either. fromLocal and toLocal build the matrices that
 * carry points out of and into these coordinates.
 */
package brinetro.math;

import java.io.Serializable;

/**
 * A position and orientation: an origin, a z direction and an up (y) direction, kept orthonormal.
 */
public class CoordinateSystem implements Serializable
{
	private Vec3 origin, zDir, upDir;

	public CoordinateSystem()
	{
		this(new Vec3(), new Vec3(0, 0, 1), Vec3.vy());
	}

	public CoordinateSystem(Vec3 origin, Vec3 zDir, Vec3 upDir)
	{
		this.origin = new Vec3(origin);
		setOrientation(zDir, upDir);
	}

	public void setOrientation(Vec3 zDir, Vec3 upDir)
	{
		Vec3 z = new Vec3(zDir);
		z.normalize();
		// Removes up's part along z, so for up (0, 1, 1) and z (0, 0, 1) this leaves (0, 1, 0).
		Vec3 up = upDir.minus(z.times(upDir.dot(z)));
		if (up.length() < 1e-12)
			up = Math.abs(z.x) < 0.9 ? new Vec3(1, 0, 0).cross(z) : new Vec3(0, 1, 0).cross(z);
		up.normalize();
		this.zDir = z;
		this.upDir = up;
	}

	/**
	 * Rotation angles in degrees about the x, y and z axes, applied in that order.
	 */
	public void setOrientation(double xAngle, double yAngle, double zAngle)
	{
		Vec3 z = new Vec3(0, 0, 1), up = Vec3.vy();
		double a[] = {Math.toRadians(xAngle), Math.toRadians(yAngle), Math.toRadians(zAngle)};
		for (int axis = 0; axis < 3; axis++)
		{
			z = rotate(z, axis, a[axis]);
			up = rotate(up, axis, a[axis]);
		}
		setOrientation(z, up);
	}

	private static Vec3 rotate(Vec3 v, int axis, double a)
	{
		double c = Math.cos(a), s = Math.sin(a);
		if (axis == 0)
			return new Vec3(v.x, c * v.y - s * v.z, s * v.y + c * v.z);
		if (axis == 1)
			return new Vec3(c * v.x + s * v.z, v.y, -s * v.x + c * v.z);
		return new Vec3(c * v.x - s * v.y, s * v.x + c * v.y, v.z);
	}

	public Vec3 getOrigin()
	{
		return origin;
	}

	public void setOrigin(Vec3 origin)
	{
		this.origin = new Vec3(origin);
	}

	public Vec3 getZDirection()
	{
		return zDir;
	}

	public Vec3 getUpDirection()
	{
		return upDir;
	}

	public Mat4 fromLocal()
	{
		return new Mat4(upDir.cross(zDir), upDir, zDir, origin);
	}

	public Mat4 toLocal()
	{
		Vec3 x = upDir.cross(zDir);
		// The axes become rows, the transpose of fromLocal's rotation, which is its inverse
		// because the axes are orthonormal.
		Mat4 m = new Mat4(new Vec3(x.x, upDir.x, zDir.x), new Vec3(x.y, upDir.y, zDir.y), new Vec3(x.z, upDir.z, zDir.z), new Vec3());
		Vec3 t = m.timesDirection(origin);
		// The translation is minus the rotated origin, so the origin maps to (0, 0, 0).
		m.m[0][3] = -t.x;
		m.m[1][3] = -t.y;
		m.m[2][3] = -t.z;
		return m;
	}

	public CoordinateSystem duplicate()
	{
		return new CoordinateSystem(origin, zDir, upDir);
	}
}
