package brinetro.translators.step.model;

import brinetro.math.CoordinateSystem;
import brinetro.object.ObjectInfo;

import java.util.Map;

public class SweptDiskSolid
{
	public static ObjectInfo createObjectFromSweptDiskSolid(STEPEntity e, Map<String, STEPEntity> entities, String name, CoordinateSystem coords)
	{
		return null;
	}
}
