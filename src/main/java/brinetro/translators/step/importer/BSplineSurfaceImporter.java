package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.object.ObjectInfo;
import brinetro.translators.step.model.STEPEntity;

import java.util.Map;

class BSplineSurfaceImporter
{
	static ObjectInfo handleBSplineSurface(Object unused, STEPEntity e, Map<String, STEPEntity> entities, String name, CoordinateSystem coords) { return null; }
}
