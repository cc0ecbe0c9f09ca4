package brinetro.object;

import brinetro.math.BoundingBox;
import brinetro.math.Vec3;

import java.io.Serializable;

/**
 * The geometry of a scene object, in its own local coordinates.
 */
public abstract class Object3D implements Serializable
{
	public abstract BoundingBox getBounds();

	/**
	 * 0 when the object cannot be converted to a triangle mesh, non-zero when it can.
	 */
	public int canConvertToTriangleMesh()
	{
		return 0;
	}

	/**
	 * A triangle mesh approximating the object, finer for a smaller tolerance.
	 */
	public Object3D convertToTriangleMesh(double tol)
	{
		return null;
	}

	/**
	 * The box of the vertices, or an empty box at the origin when there are none.
	 */
	static BoundingBox bounds(MeshVertex vertices[])
	{
		BoundingBox box = new BoundingBox(new Vec3(), new Vec3());
		for (int i = 0; i < vertices.length; i++)
			box = (i == 0 ? new BoundingBox(vertices[0].r, vertices[0].r) : box.merge(new BoundingBox(vertices[i].r, vertices[i].r)));
		return box;
	}

	/**
	 * The number of sides a round surface gets for the tolerance.
	 */
	static int sides(double tol)
	{
		return Math.max(8, Math.min(64, (int) Math.ceil(Math.PI / Math.sqrt(Math.max(tol, 1e-4)))));
	}
}
