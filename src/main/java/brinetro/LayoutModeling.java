package brinetro;

import brinetro.math.CoordinateSystem;
import brinetro.object.ObjectInfo;

/**
 * Chooses between an object's model placement and its flattened (layout) placement.
 */
public class LayoutModeling
{
	/**
	 * The layout coordinates when the object's layout view is on and it has them, else its
	 * coordinates.
	 */
	public CoordinateSystem getCoords(ObjectInfo info)
	{
		if (info.isLayoutView() && info.getLayoutCoords() != null)
			return info.getLayoutCoords();
		return info.getCoords();
	}
}
