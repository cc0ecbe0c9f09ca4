package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.object.ObjectInfo;
import brinetro.translators.step.model.STEPEntity;

import java.util.Map;

class CurveImporter
{
	static boolean isSupportedCurveType(String type) { return false; }
	static ObjectInfo createObjectFromCurve(STEPEntity e, Map<String, STEPEntity> entities, String name, Object a, Object b, CoordinateSystem coords) { return null; }
}
