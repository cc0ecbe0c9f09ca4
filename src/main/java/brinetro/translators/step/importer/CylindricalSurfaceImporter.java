package brinetro.translators.step.importer;

import brinetro.object.ObjectInfo;
import brinetro.translators.step.model.STEPEntity;

import java.util.Map;

class CylindricalSurfaceImporter
{
	static ObjectInfo handleAnalyticBSplineSurface(STEPEntity e, Map<String, STEPEntity> entities, String name) { return null; }
	static ObjectInfo handleCompositeSurface(STEPEntity e, Map<String, STEPEntity> entities, String name) { return null; }
	static ObjectInfo handleCurveBoundedSurface(STEPEntity e, Map<String, STEPEntity> entities, String name) { return null; }
	static ObjectInfo handleDegenerateToroidalSurface(STEPEntity e, Map<String, STEPEntity> entities, String name) { return null; }
	static ObjectInfo handleOffsetSurface(STEPEntity e, Map<String, STEPEntity> entities, String name) { return null; }
	static ObjectInfo handleRectangularTrimmedSurface(STEPEntity e, Map<String, STEPEntity> entities, String name) { return null; }
	static ObjectInfo handleSurfaceOfLinearExtrusion(Object unused, STEPEntity e, Map<String, STEPEntity> entities, String name) { return null; }
	static ObjectInfo handleSurfaceOfRevolution(Object unused, STEPEntity e, Map<String, STEPEntity> entities, String name) { return null; }
}
