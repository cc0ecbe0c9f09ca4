package brinetro.object;

import brinetro.Scene;
import brinetro.math.BoundingBox;
import brinetro.math.Vec3;

import java.util.Vector;

/**
 * A tube along the polyline of its control points, with an outer diameter, a wall thickness and
 * the bend radius used where two runs meet.
 */
public class ArcObject extends Curve
{
	private double tubeDiameter = 1.0, tubeWall = 0.1, bendRadius = 1.0;
	private Scene scene;

	public ArcObject(Vec3 v[], float smoothness[], int smoothingMethod, boolean closed)
	{
		super(v, smoothness, smoothingMethod, closed);
	}

	public double getTubeDiameter()
	{
		return tubeDiameter;
	}

	public void setTubeDiameter(double d)
	{
		tubeDiameter = d;
	}

	public double getTubeWall()
	{
		return tubeWall;
	}

	public void setTubeWall(double w)
	{
		tubeWall = w;
	}

	public double getBendRadius()
	{
		return bendRadius;
	}

	public void setBendRadius(double r)
	{
		bendRadius = r;
	}

	public Scene getScene()
	{
		return scene;
	}

	public void setScene(Scene scene)
	{
		this.scene = scene;
	}

	/**
	 * One object per straight run between consecutive points: a 16-sided cylinder mesh of the
	 * outer diameter, in the tube's local coordinates, placed by a copy of the tube's coordinates.
	 */
	public Vector<ObjectInfo> getTubeGeometry(ObjectInfo info)
	{
		Vector<ObjectInfo> result = new Vector<ObjectInfo>();
		for (int i = 1; i < vertices.length; i++)
		{
			Vec3 a = vertices[i - 1].r, b = vertices[i].r;
			Vec3 axis = b.minus(a);
			axis.normalize();
			Vec3 u = perpendicular(axis);
			Vec3 v = axis.cross(u);
			double r = tubeDiameter / 2;
			TriangleMesh mesh = TriangleMesh.rings(new Vec3[] {a, b}, new double[] {r, r}, u, v, 16);
			result.addElement(new ObjectInfo(mesh, info.getCoords().duplicate(), info.getName() + " " + i));
		}
		return result;
	}

	/**
	 * A unit vector perpendicular to the unit vector d.
	 */
	public static Vec3 perpendicular(Vec3 d)
	{
		Vec3 u = d.cross(Math.abs(d.z) < 0.9 ? new Vec3(0, 0, 1) : new Vec3(1, 0, 0));
		u.normalize();
		return u;
	}

	public BoundingBox getBounds()
	{
		BoundingBox box = super.getBounds();
		box.outset(tubeDiameter / 2);
		return box;
	}
}
