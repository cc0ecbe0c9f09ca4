package brinetro.translators.step.importer;

import brinetro.Scene;
import brinetro.math.RGBColor;
import brinetro.object.ObjectInfo;
import brinetro.texture.Texture;
import brinetro.texture.UniformMapping;
import brinetro.texture.UniformTexture;
import brinetro.translators.step.model.STEPEntity;

import java.util.Map;

/**
 * Colours of styled items, applied to objects as uniform textures.
 */
class TextureMaterialImporter
{
    private TextureMaterialImporter() {}

    /**
     * The COLOUR_RGB reached from the styles of a STYLED_ITEM (param 1) through its presentation
     * style assignments, surface style usage, side style, fill area, fill area style and its
     * colour; null when there is none.
     */
    static RGBColor extractColorFromStyledItem(STEPEntity e, Map<String, STEPEntity> entities)
    {
        return findColour(e.getParameter(1), entities, 0);
    }

    private static RGBColor findColour(Object param, Map<String, STEPEntity> entities, int depth)
    {
        if (depth > 12)
            return null;
        for (STEPEntity s : STEPImporterUtils.refs(param, entities))
        {
            if ("COLOUR_RGB".equals(s.getType()))
                return new RGBColor((float) STEPImporterUtils.num(s.getParameter(1)), (float) STEPImporterUtils.num(s.getParameter(2)),
                        (float) STEPImporterUtils.num(s.getParameter(3)));
            RGBColor c = findColour(s.getParameters(), entities, depth + 1);
            if (c != null)
                return c;
        }
        return null;
    }

    /**
     * Gives the object a UniformTexture of the colour, the scene's one of that colour if it has one.
     */
    static void applyUniformColor(ObjectInfo info, RGBColor color, Scene scene)
    {
        UniformTexture texture = null;
        for (int i = 0; i < scene.getNumTextures() && texture == null; i++)
        {
            Texture t = scene.getTexture(i);
            if (t instanceof UniformTexture)
            {
                RGBColor c = ((UniformTexture) t).diffuseColor;
                if (c.red == color.red && c.green == color.green && c.blue == color.blue)
                    texture = (UniformTexture) t;
            }
        }
        if (texture == null)
        {
            texture = new UniformTexture();
            texture.diffuseColor = color;
            texture.setName("STEP " + color.red + " " + color.green + " " + color.blue);
            scene.addTexture(texture);
        }
        info.setTexture(texture, new UniformMapping(info.getObject(), texture));
    }

    /**
     * Applies the colour of a STYLED_ITEM whose target (param 2) is this item, if any.
     */
    static void applyMaterialProperties(ObjectInfo info, String id, Map<String, STEPEntity> entities, Scene scene)
    {
        for (STEPEntity e : entities.values())
            if ("STYLED_ITEM".equals(e.getType()) && id.equals(e.getParameter(2)))
            {
                RGBColor color = extractColorFromStyledItem(e, entities);
                if (color != null)
                {
                    applyUniformColor(info, color, scene);
                    return;
                }
            }
    }
}
