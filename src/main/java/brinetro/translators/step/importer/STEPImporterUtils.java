package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.translators.step.model.STEPEntity;

import java.util.Map;

class STEPImporterUtils
{
	static CoordinateSystem extractCoordinateSystem(STEPEntity placement, Map<String, STEPEntity> entities)
	{
		return new CoordinateSystem();
	}
}
