package brinetro.object;

import brinetro.math.BoundingBox;
import brinetro.math.Vec3;

/**
 * An ellipsoid with the given radii, centred on its origin.
 */
public class Sphere extends Object3D
{
	private double rx, ry, rz;

	public Sphere(double rx, double ry, double rz)
	{
		this.rx = rx;
		this.ry = ry;
		this.rz = rz;
	}

	public BoundingBox getBounds()
	{
		return new BoundingBox(new Vec3(-rx, -ry, -rz), new Vec3(rx, ry, rz));
	}

	public int canConvertToTriangleMesh()
	{
		return 1;
	}

	/**
	 * Rings of latitude from the bottom pole to the top one, along y.
	 */
	public Object3D convertToTriangleMesh(double tol)
	{
		int n = sides(tol), rings = n / 2 - 1;
		Vec3 centres[] = new Vec3[rings];
		double radii[] = new double[rings];
		for (int r = 0; r < rings; r++)
		{
			double a = Math.PI * (r + 1) / (rings + 1) - Math.PI / 2;
			centres[r] = new Vec3(0, ry * Math.sin(a), 0);
			radii[r] = Math.cos(a);
		}
		TriangleMesh mesh = TriangleMesh.rings(centres, radii, new Vec3(rx, 0, 0), new Vec3(0, 0, -rz), n);
		mesh.getVertices()[rings * n].r.y = -ry;
		mesh.getVertices()[rings * n + 1].r.y = ry;
		return mesh;
	}
}
