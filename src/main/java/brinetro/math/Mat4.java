package brinetro.math;

import java.io.Serializable;

/**
 * A 4x4 affine matrix, stored by rows: m[row][col], the last row being (0, 0, 0, 1).
 */
public class Mat4 implements Serializable
{
	public final double m[][] = new double[4][4];

	/**
	 * The matrix whose columns are the axes x, y, z and the translation t.
	 */
	public Mat4(Vec3 x, Vec3 y, Vec3 z, Vec3 t)
	{
		double cols[][] = {{x.x, x.y, x.z}, {y.x, y.y, y.z}, {z.x, z.y, z.z}, {t.x, t.y, t.z}};
		for (int c = 0; c < 4; c++)
			for (int r = 0; r < 3; r++)
				m[r][c] = cols[c][r];
		m[3][3] = 1;
	}

	public Vec3 times(Vec3 v)
	{
		Vec3 d = timesDirection(v);
		return new Vec3(d.x + m[0][3], d.y + m[1][3], d.z + m[2][3]);
	}

	public Vec3 timesDirection(Vec3 v)
	{
		return new Vec3(m[0][0] * v.x + m[0][1] * v.y + m[0][2] * v.z,
				m[1][0] * v.x + m[1][1] * v.y + m[1][2] * v.z,
				m[2][0] * v.x + m[2][1] * v.y + m[2][2] * v.z);
	}

	/**
	 * Maps the point in place.
	 */
	public void transform(Vec3 v)
	{
		Vec3 p = times(v);
		v.x = p.x;
		v.y = p.y;
		v.z = p.z;
	}
}
