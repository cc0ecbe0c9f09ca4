/*
 * Lights hold a colour and an intensity; their bounds are a zero-size box at the origin.
 */
package brinetro.object;

import brinetro.math.BoundingBox;
import brinetro.math.RGBColor;
import brinetro.math.Vec3;

public abstract class Light extends Object3D
{
	protected RGBColor color;
	protected float intensity;

	public BoundingBox getBounds()
	{
		return new BoundingBox(new Vec3(), new Vec3());
	}
}
