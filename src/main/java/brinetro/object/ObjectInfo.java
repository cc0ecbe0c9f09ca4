package brinetro.object;

import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.texture.Texture;
import brinetro.texture.UniformMapping;

import java.io.Serializable;
import java.util.Vector;

/**
 * A scene object: its geometry, placement, name, unique id, place in the object tree, type code,
 * texture and layout (flattened) placement.
 */
public class ObjectInfo implements Serializable
{
	private static int nextId = 1;

	private Object3D object;
	private CoordinateSystem coords;
	private String name;
	private int id;
	private ObjectInfo parent;
	private Vector<ObjectInfo> children = new Vector<ObjectInfo>();
	private int type = ObjectType.NONE;
	private Texture texture;
	private UniformMapping mapping;
	private CoordinateSystem layoutCoords;
	private boolean layoutView;
	private transient Object3D cachedMesh;

	public ObjectInfo(Object3D object, CoordinateSystem coords, String name)
	{
		this.object = object;
		this.coords = coords;
		this.name = name;
		synchronized (ObjectInfo.class)
		{
			id = nextId++;
		}
	}

	public Object3D getObject()
	{
		return object;
	}

	public CoordinateSystem getCoords()
	{
		return coords;
	}

	public void setCoords(CoordinateSystem coords)
	{
		this.coords = coords;
	}

	public String getName()
	{
		return name;
	}

	public int getId()
	{
		return id;
	}

	public ObjectInfo getParent()
	{
		return parent;
	}

	public void setParent(ObjectInfo parent)
	{
		this.parent = parent;
	}

	public ObjectInfo[] getChildren()
	{
		return children.toArray(new ObjectInfo[0]);
	}

	/**
	 * Inserts the child at pos, or at the end when pos is past it, and makes this its parent.
	 */
	public void addChild(ObjectInfo info, int pos)
	{
		children.insertElementAt(info, Math.min(pos, children.size()));
		info.parent = this;
	}

	public void removeChild(ObjectInfo info)
	{
		children.removeElement(info);
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public Texture getTexture()
	{
		return texture;
	}

	public void setTexture(Texture texture, UniformMapping mapping)
	{
		this.texture = texture;
		this.mapping = mapping;
	}

	public CoordinateSystem getLayoutCoords()
	{
		return layoutCoords;
	}

	public void setLayoutCoords(CoordinateSystem layoutCoords)
	{
		this.layoutCoords = layoutCoords;
	}

	public boolean isLayoutView()
	{
		return layoutView;
	}

	public void setLayoutView(boolean layoutView)
	{
		this.layoutView = layoutView;
	}

	/**
	 * The object's bounds carried through its coordinates into world space.
	 */
	public BoundingBox getTranslatedBounds()
	{
		return object.getBounds().transformAndBound(coords.fromLocal());
	}

	/**
	 * The triangle mesh kept for drawing, made once for a tolerance of 0.05.
	 */
	public Object3D getCachedMesh()
	{
		if (cachedMesh == null && object.canConvertToTriangleMesh() != 0)
			cachedMesh = object.convertToTriangleMesh(0.05);
		return cachedMesh;
	}

	public void clearCachedMeshes()
	{
		cachedMesh = null;
	}
}
