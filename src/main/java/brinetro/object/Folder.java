package brinetro.object;

import brinetro.math.BoundingBox;
import brinetro.math.Vec3;

/**
 * A group of objects: its children. The action tells how they combine.
 */
public class Folder extends Object3D
{
	public static final int FOLDER = 0;
	public static final int SUBTRACT = 1;

	private int action = FOLDER;

	public void setAction(int action)
	{
		this.action = action;
	}

	public BoundingBox getBounds()
	{
		return new BoundingBox(new Vec3(), new Vec3());
	}
}
