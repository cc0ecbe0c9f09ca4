package brinetro;

import brinetro.object.ObjectInfo;
import brinetro.texture.Texture;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;

/**
 * All objects of a model, flat and in order of addition (children included), its textures, the
 * file name and folder it is saved under, and named metadata.
 */
public class Scene implements Serializable
{
	private Vector<ObjectInfo> objects = new Vector<ObjectInfo>();
	private Vector<Texture> textures = new Vector<Texture>();
	private HashMap<String, Object> metadata = new HashMap<String, Object>();
	private String name, directory;

	/**
	 * Appends the object, then those of its children that are not in the scene yet; undo, when
	 * given, records the command that removes each again.
	 */
	public void addObject(ObjectInfo info, UndoRecord undo)
	{
		objects.addElement(info);
		if (undo != null)
			undo.addCommand(UndoRecord.DELETE_OBJECT, new Object[] {info});
		for (ObjectInfo child : info.getChildren())
			if (!objects.contains(child))
				addObject(child, undo);
	}

	/**
	 * Removes the object at the index, and from its parent's children.
	 */
	public void removeObject(int index)
	{
		ObjectInfo info = objects.remove(index);
		if (info.getParent() != null)
			info.getParent().removeChild(info);
	}

	public Vector<ObjectInfo> getObjects()
	{
		return objects;
	}

	public int getNumObjects()
	{
		return objects.size();
	}

	/**
	 * The object with this id, or null.
	 */
	public ObjectInfo getObject(int id)
	{
		for (ObjectInfo info : objects)
			if (info.getId() == id)
				return info;
		return null;
	}

	public void addTexture(Texture texture)
	{
		textures.addElement(texture);
	}

	public int getNumTextures()
	{
		return textures.size();
	}

	public Texture getTexture(int i)
	{
		return textures.elementAt(i);
	}

	public Object getMetadata(String key)
	{
		return metadata.get(key);
	}

	public void setMetadata(String key, Object value)
	{
		metadata.put(key, value);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDirectory()
	{
		return directory;
	}

	public void setDirectory(String directory)
	{
		this.directory = directory;
	}
}
