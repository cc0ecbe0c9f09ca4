package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.object.ObjectInfo;
import brinetro.translators.step.model.STEPEntity;

import java.util.Map;

class ManifoldSolidBRepImporter
{
	static ObjectInfo createObjectFromManifoldSolidBrep(STEPEntity e, Map<String, STEPEntity> entities, String name, CoordinateSystem coords) { return null; }
	static ObjectInfo createObjectFromShell(STEPEntity brep, STEPEntity shell, Map<String, STEPEntity> entities, String name, CoordinateSystem coords) { return null; }
	static ObjectInfo processCSGPrimitive(STEPEntity e, Map<String, STEPEntity> entities, String name, CoordinateSystem coords) { return null; }
}
