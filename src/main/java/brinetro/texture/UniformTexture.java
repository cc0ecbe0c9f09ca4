package brinetro.texture;

import brinetro.math.RGBColor;

/**
 * A texture of one colour.
 */
public class UniformTexture extends Texture
{
	public RGBColor diffuseColor = new RGBColor(1, 1, 1);
}
