package brinetro.texture;

import brinetro.object.Object3D;

import java.io.Serializable;

/**
 * Maps a uniform texture onto an object: every point gets the texture's one colour.
 */
public class UniformMapping implements Serializable
{
	private Object3D object;
	private Texture texture;

	public UniformMapping(Object3D object, Texture texture)
	{
		this.object = object;
		this.texture = texture;
	}
}
