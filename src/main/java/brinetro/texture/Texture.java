/*
 * Holds a display name for a texture, starting as an empty string.
 */
package brinetro.texture;

import java.io.Serializable;

public abstract class Texture implements Serializable
{
	private String name = "";

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
