package brinetro.object;

import brinetro.math.BoundingBox;
import brinetro.math.Vec3;

/**
 * A cylinder or cone along y, centred on its origin. ratio is the top radius over the bottom one
 * (1.0 = straight).
 */
public class Cylinder extends Object3D
{
	private double height, rx, ry, ratio;

	public Cylinder(double height, double rx, double ry, double ratio)
	{
		this.height = height;
		this.rx = rx;
		this.ry = ry;
		this.ratio = ratio;
	}

	public BoundingBox getBounds()
	{
		double s = Math.max(1, ratio);
		return new BoundingBox(new Vec3(-rx * s, -height / 2, -ry * s), new Vec3(rx * s, height / 2, ry * s));
	}

	public int canConvertToTriangleMesh()
	{
		return 1;
	}

	public Object3D convertToTriangleMesh(double tol)
	{
		return TriangleMesh.rings(new Vec3[] {new Vec3(0, -height / 2, 0), new Vec3(0, height / 2, 0)}, new double[] {1, ratio},
				new Vec3(rx, 0, 0), new Vec3(0, 0, -ry), sides(tol));
	}
}
