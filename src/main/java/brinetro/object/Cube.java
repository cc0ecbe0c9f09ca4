package brinetro.object;

import brinetro.math.BoundingBox;
import brinetro.math.Vec3;

/**
 * A box of the given sizes, centred on its origin.
 */
public class Cube extends Object3D
{
	private double x, y, z;

	public Cube(double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public BoundingBox getBounds()
	{
		return new BoundingBox(new Vec3(-x / 2, -y / 2, -z / 2), new Vec3(x / 2, y / 2, z / 2));
	}

	public int canConvertToTriangleMesh()
	{
		return 1;
	}

	public Object3D convertToTriangleMesh(double tol)
	{
		return box(x, y, z);
	}

	/**
	 * The 8 corners and 12 triangles of a box centred on the origin.
	 */
	public static TriangleMesh box(double x, double y, double z)
	{
		Vec3 v[] = new Vec3[8];
		for (int i = 0; i < 8; i++)
			v[i] = new Vec3((i & 1) == 0 ? -x / 2 : x / 2, (i & 2) == 0 ? -y / 2 : y / 2, (i & 4) == 0 ? -z / 2 : z / 2);
		int f[][] = {{0, 2, 3}, {0, 3, 1}, {4, 5, 7}, {4, 7, 6}, {0, 1, 5}, {0, 5, 4},
				{2, 6, 7}, {2, 7, 3}, {0, 4, 6}, {0, 6, 2}, {1, 3, 7}, {1, 7, 5}};
		return new TriangleMesh(v, f);
	}
}
