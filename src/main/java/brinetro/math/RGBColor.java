package brinetro.math;

import java.io.Serializable;

/**
 * A colour with red, green and blue components from 0 to 1.
 */
public class RGBColor implements Serializable
{
	public float red, green, blue;

	public RGBColor(float r, float g, float b)
	{
		red = r;
		green = g;
		blue = b;
	}
}
