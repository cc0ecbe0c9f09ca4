/*
 * A mesh vertex that keeps the given position vector itself, not a copy.
 */
package brinetro.object;

import brinetro.math.Vec3;

import java.io.Serializable;

public class MeshVertex implements Serializable
{
	public Vec3 r;

	public MeshVertex(Vec3 r)
	{
		this.r = r;
	}
}
