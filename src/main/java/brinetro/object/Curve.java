package brinetro.object;

import brinetro.math.BoundingBox;
import brinetro.math.Vec3;

import java.util.Vector;

/**
 * A curve through its vertices, drawn and exported as the polyline through them. A closed curve
 * with a material thickness above 0 is a plate.
 */
public class Curve extends Object3D
{
	protected MeshVertex vertices[];
	protected float smoothness[];
	protected int smoothingMethod;
	protected boolean closed;
	protected double plateThickness;

	public Curve(Vec3 v[], float smoothness[], int smoothingMethod, boolean closed)
	{
		setVertexPositions(v);
		this.smoothness = smoothness;
		this.smoothingMethod = smoothingMethod;
		this.closed = closed;
	}

	public MeshVertex[] getVertices()
	{
		return vertices;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public Vec3[] getVertexPositions()
	{
		Vec3 v[] = new Vec3[vertices.length];
		for (int i = 0; i < v.length; i++)
			v[i] = new Vec3(vertices[i].r);
		return v;
	}

	public void setVertexPositions(Vec3 v[])
	{
		vertices = new MeshVertex[v.length];
		for (int i = 0; i < v.length; i++)
			vertices[i] = new MeshVertex(new Vec3(v[i]));
		if (smoothness != null && smoothness.length != v.length)
			smoothness = new float[v.length];
	}

	public void setVertexPositions(Vector<Vec3> v)
	{
		setVertexPositions(v.toArray(new Vec3[0]));
	}

	public double getPlateMaterialThickness()
	{
		return plateThickness;
	}

	public void setPlateMaterialThickness(double thickness)
	{
		plateThickness = thickness;
	}

	/**
	 * The unit normal of the outline's plane, on the side from which the outline is seen to turn
	 * clockwise (Newell's method, reversed), or +z for a degenerate outline.
	 */
	public Vec3 getPlaneNormal()
	{
		Vec3 n = new Vec3();
		for (int i = 0; i < vertices.length; i++)
		{
			Vec3 a = vertices[i].r, b = vertices[(i + 1) % vertices.length].r;
			n.add(new Vec3((b.y - a.y) * (a.z + b.z), (b.z - a.z) * (a.x + b.x), (b.x - a.x) * (a.y + b.y)));
		}
		if (n.length() < 1e-12)
			return new Vec3(0, 0, 1);
		n.normalize();
		return n;
	}

	/**
	 * New copies of the outline moved by half the thickness along the plane normal: front along
	 * +normal, back along -normal. Local coordinates.
	 */
	public Vector<Vec3> getFrontBackFaceVertexPositions(boolean front)
	{
		Vec3 shift = getPlaneNormal().times((front ? 0.5 : -0.5) * plateThickness);
		Vector<Vec3> result = new Vector<Vec3>();
		for (MeshVertex v : vertices)
			result.addElement(v.r.plus(shift));
		return result;
	}

	public BoundingBox getBounds()
	{
		return bounds(vertices);
	}
}
