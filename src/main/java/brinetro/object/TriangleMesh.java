package brinetro.object;

import brinetro.math.BoundingBox;
import brinetro.math.Vec3;

import java.util.HashSet;
import java.util.Vector;

/**
 * A mesh of triangles: vertex positions and, for each face, the indices of its three vertices.
 */
public class TriangleMesh extends Object3D implements Mesh
{
	public static class Edge implements java.io.Serializable
	{
		public int v1, v2;

		public Edge(int v1, int v2)
		{
			this.v1 = v1;
			this.v2 = v2;
		}
	}

	private MeshVertex vertices[];
	private int faces[][];

	public TriangleMesh(Vec3 v[], int faces[][])
	{
		vertices = new MeshVertex[v.length];
		for (int i = 0; i < v.length; i++)
			vertices[i] = new MeshVertex(new Vec3(v[i]));
		this.faces = faces;
	}

	public MeshVertex[] getVertices()
	{
		return vertices;
	}

	public int[][] getFaces()
	{
		return faces;
	}

	/**
	 * Each edge of the faces once, however many faces share it.
	 */
	public Edge[] getEdges()
	{
		Vector<Edge> edges = new Vector<Edge>();
		HashSet<Long> seen = new HashSet<Long>();
		for (int f[] : faces)
			for (int i = 0; i < 3; i++)
			{
				int a = Math.min(f[i], f[(i + 1) % 3]), b = Math.max(f[i], f[(i + 1) % 3]);
				if (seen.add(((long) a << 32) | b))
					edges.addElement(new Edge(a, b));
			}
		return edges.toArray(new Edge[0]);
	}

	public BoundingBox getBounds()
	{
		return bounds(vertices);
	}

	public int canConvertToTriangleMesh()
	{
		return 1;
	}

	public Object3D convertToTriangleMesh(double tol)
	{
		return this;
	}

	/**
	 * A closed tube of rings: ring i lies around centres[i] with the radius radii[i], in the plane
	 * spanned by u and v. The rings are joined by quads and capped at both ends. The faces are
	 * listed so that the edges between two rings come in order around them.
	 */
	static TriangleMesh rings(Vec3 centres[], double radii[], Vec3 u, Vec3 v, int n)
	{
		int rings = centres.length;
		Vec3 pts[] = new Vec3[rings * n + 2];
		Vector<int[]> f = new Vector<int[]>();
		for (int r = 0; r < rings; r++)
			for (int i = 0; i < n; i++)
			{
				double a = 2 * Math.PI * i / n;
				Vec3 p = new Vec3(centres[r]);
				p.add(u.times(radii[r] * Math.cos(a)));
				p.add(v.times(radii[r] * Math.sin(a)));
				pts[r * n + i] = p;
				int j = (i + 1) % n;
				if (r > 0)
				{
					f.addElement(new int[] {(r - 1) * n + i, r * n + i, r * n + j});
					f.addElement(new int[] {(r - 1) * n + i, r * n + j, (r - 1) * n + j});
				}
			}
		int first = rings * n, last = first + 1;
		pts[first] = new Vec3(centres[0]);
		pts[last] = new Vec3(centres[rings - 1]);
		for (int i = 0; i < n; i++)
		{
			f.addElement(new int[] {first, (i + 1) % n, i});
			f.addElement(new int[] {last, (rings - 1) * n + i, (rings - 1) * n + (i + 1) % n});
		}
		return new TriangleMesh(pts, f.toArray(new int[0][]));
	}
}
