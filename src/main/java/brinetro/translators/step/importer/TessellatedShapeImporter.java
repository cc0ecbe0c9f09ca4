package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.object.ObjectInfo;
import brinetro.translators.step.model.STEPEntity;

import java.util.Map;

class TessellatedShapeImporter
{
	static ObjectInfo createObjectFromTessellatedShell(STEPEntity e, Map<String, STEPEntity> entities, CoordinateSystem coords, String name) { return null; }
}
