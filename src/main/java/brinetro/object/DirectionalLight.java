package brinetro.object;

import brinetro.math.RGBColor;

/**
 * A light shining along the z direction of its coordinates.
 */
public class DirectionalLight extends Light
{
	public DirectionalLight(RGBColor color, float intensity)
	{
		this.color = color;
		this.intensity = intensity;
	}
}
