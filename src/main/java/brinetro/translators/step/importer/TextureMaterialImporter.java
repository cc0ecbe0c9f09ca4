package brinetro.translators.step.importer;

import brinetro.Scene;
import brinetro.math.RGBColor;
import brinetro.object.ObjectInfo;
import brinetro.translators.step.model.STEPEntity;

import java.util.Map;

class TextureMaterialImporter
{
	static RGBColor extractColorFromStyledItem(STEPEntity e, Map<String, STEPEntity> entities) { return null; }
	static void applyUniformColor(ObjectInfo info, RGBColor color, Scene scene) { }
	static void applyMaterialProperties(ObjectInfo info, String id, Map<String, STEPEntity> entities, Scene scene) { }
}
