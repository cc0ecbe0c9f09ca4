package brinetro.object;

import brinetro.math.BoundingBox;
import brinetro.math.Vec3;

/**
 * A camera looking along the z direction of its coordinates.
 */
public class SceneCamera extends Object3D
{
	public BoundingBox getBounds()
	{
		return new BoundingBox(new Vec3(), new Vec3());
	}
}
