/*
 * Turns STEP surface entities into TriangleMesh objects in the file's own coordinates: each
 * handler starts fresh vertex and face lists, fills them through add or planarNet, and wraps them
 * with meshInfo under a default CoordinateSystem, giving null when no triangle was produced. add
 * dispatches on the entity's type and recurses for offset and composite surfaces, always appending
 * to the same lists, so face indices stay absolute across nested parts. Curve sampling, grid
 * evaluation and triangulation come from STEPImporterUtils.
 */
package brinetro.translators.step.importer;

import static brinetro.translators.step.importer.STEPImporterUtils.*;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.translators.step.model.STEPEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Bounded and swept surfaces as triangle meshes, in the file's coordinates.
 */
class CylindricalSurfaceImporter
{
    private CylindricalSurfaceImporter() {}

    static ObjectInfo handleSurfaceOfRevolution(Object unused, STEPEntity e, Map<String, STEPEntity> entities, String name)
    {
        // The entity's own type, not the handler called, picks the branch in add, so every handler
        // here gives the same mesh for the same entity.
        return mesh(e, entities, name);
    }

    static ObjectInfo handleSurfaceOfLinearExtrusion(Object unused, STEPEntity e, Map<String, STEPEntity> entities, String name)
    {
        return mesh(e, entities, name);
    }

    static ObjectInfo handleRectangularTrimmedSurface(STEPEntity e, Map<String, STEPEntity> entities, String name)
    {
        return mesh(e, entities, name);
    }

    static ObjectInfo handleCurveBoundedSurface(STEPEntity e, Map<String, STEPEntity> entities, String name)
    {
        return mesh(e, entities, name);
    }

    static ObjectInfo handleOffsetSurface(STEPEntity e, Map<String, STEPEntity> entities, String name)
    {
        return mesh(e, entities, name);
    }

    static ObjectInfo handleCompositeSurface(STEPEntity e, Map<String, STEPEntity> entities, String name)
    {
        return mesh(e, entities, name);
    }

    static ObjectInfo handleDegenerateToroidalSurface(STEPEntity e, Map<String, STEPEntity> entities, String name)
    {
        return mesh(e, entities, name);
    }

    /**
     * A B-spline surface whose control net is planar becomes the polygon of the net's outline;
     * any other gives null, so that the caller evaluates it.
     */
    static ObjectInfo handleAnalyticBSplineSurface(STEPEntity e, Map<String, STEPEntity> entities, String name)
    {
        List<Vec3> v = new ArrayList<>();
        List<int[]> f = new ArrayList<>();
        // A default CoordinateSystem is used because the outline points are already in file
        // coordinates.
        return planarNet(e, entities, v, f) ? meshInfo(v, f, new CoordinateSystem(), name) : null;
    }

    private static ObjectInfo mesh(STEPEntity e, Map<String, STEPEntity> entities, String name)
    {
        List<Vec3> v = new ArrayList<>();
        List<int[]> f = new ArrayList<>();
        add(e, entities, v, f);
        // Null when add produced no faces, such as for an unsupported or missing surface.
        return meshInfo(v, f, new CoordinateSystem(), name);
    }

    /**
     * Adds the mesh of a surface: swept, trimmed, curve-bounded, offset, composite, B-spline or a
     * closed elementary surface (sphere, torus).
     */
    private static void add(STEPEntity s, Map<String, STEPEntity> entities, List<Vec3> v, List<int[]> f)
    {
        if (s == null)
            return;
        // Types matching no branch fall to the last one: a planar B-spline net becomes a polygon,
        // else the surface is gridded over surfaceRange, which is null for open elementary
        // surfaces, so those add nothing.
        String type = s.getType();
        if (type.equals("SURFACE_OF_REVOLUTION") || type.equals("SURFACE_OF_LINEAR_EXTRUSION"))
        {
            // Rows are u, columns v: the turn (32 steps) by the curve, or the curve by the vector.
            List<Vec3> c = curvePoints(ref(s.getParameter(1), entities), entities);
            boolean turn = type.equals("SURFACE_OF_REVOLUTION");
            // Both read parameter 2: a revolution uses its placement's origin and z axis, while an
            // extrusion reads it as a VECTOR (direction times magnitude, zero when missing).
            Vec3[] axis = frame(ref(s.getParameter(2), entities), entities);
            Vec3 vector = dir(ref(s.getParameter(2), entities), entities, new Vec3());
            // k runs from 0 to 32, so the last ring repeats the first at 2π and closes the seam; a
            // 10-point profile gives 33×10 points and 576 triangles, and as an extrusion 20 points
            // and 18 triangles.
            int rows = turn ? 33 : c.size(), cols = turn ? c.size() : 2;
            Vec3[] g = new Vec3[rows * cols];
            for (int i = 0; i < c.size(); i++)
            {
                Vec3 d = c.get(i).minus(axis[0]), a = axis[3];
                for (int k = 0; k < 33 && turn; k++)
                {
                    double t = 2 * Math.PI * k / 32;
                    // Rodrigues' rotation of d about the axis a by t; it needs a unit axis, which
                    // dir gives for a DIRECTION.
                    g[k * cols + i] = axis[0].plus(d.times(Math.cos(t))).plus(a.cross(d).times(Math.sin(t))).plus(a.times(a.dot(d) * (1 - Math.cos(t))));
                }
                if (!turn)
                {
                    g[2 * i] = c.get(i);
                    g[2 * i + 1] = c.get(i).plus(vector);
                }
            }
            // With fewer than two profile points the grid has no cells.
            if (c.size() > 1)
                addGrid(v, f, g, rows, cols);
        }
        else if (type.equals("RECTANGULAR_TRIMMED_SURFACE"))
            addSurface(ref(s.getParameter(1), entities), entities, Arrays.copyOf(nums(s.getParameters().subList(2, Math.min(6, s.getParameters().size()))), 4), v, f);
        else if (type.equals("CURVE_BOUNDED_SURFACE"))
        {
            // Only the first boundary is used, fan-triangulated from its first point.
            List<STEPEntity> boundaries = refs(s.getParameter(2), entities);
            if (!boundaries.isEmpty())
                addFan(v, f, curvePoints(boundaries.get(0), entities));
        }
        else if (type.equals("OFFSET_SURFACE"))
        {
            // The basis moved along its vertex normals (the sums of the faces' normals).
            int first = v.size(), firstFace = f.size();
            // first and firstFace were taken before the basis is added, so only the basis's own
            // vertices and faces take part; its faces reference only vertices from first on.
            add(ref(s.getParameter(1), entities), entities, v, f);
            Vec3[] n = new Vec3[v.size() - first];
            for (int i = 0; i < n.length; i++)
                n[i] = new Vec3();
            for (int[] t : f.subList(firstFace, f.size()))
            {
                // The cross product is left unnormalised, so larger triangles weigh more in each
                // vertex normal, and its sign follows the face winding.
                Vec3 fn = v.get(t[1]).minus(v.get(t[0])).cross(v.get(t[2]).minus(v.get(t[0])));
                for (int k : t)
                    n[k - first].add(fn);
            }
            double d = num(s.getParameter(2));
            for (int i = 0; i < n.length; i++)
            {
                n[i].normalize();
                // The offset distance from parameter 2 moves each vertex along its unit normal; a
                // negative distance moves it the other way.
                v.set(first + i, v.get(first + i).plus(n[i].times(d)));
            }
        }
        else if (type.equals("RECTANGULAR_COMPOSITE_SURFACE"))
        {
            // refs flattens the rows of patches; each patch's surface is its parameter 0.
            for (STEPEntity patch : refs(s.getParameter(1), entities))
                add(ref(patch.getParameter(0), entities), entities, v, f);
        }
        else if (!planarNet(s, entities, v, f))
            addSurface(s, entities, surfaceRange(s, entities), v, f);
    }

    /**
     * Adds the outline of a planar B-spline control net as a polygon; false when the net is not
     * planar (or there is none).
     */
    private static boolean planarNet(STEPEntity s, Map<String, STEPEntity> entities, List<Vec3> v, List<int[]> f)
    {
        Vec3[][] net = controlNet(s, entities);
        // A net needs at least two rows and two columns; the column count comes from row 0.
        if (net == null || net.length < 2 || net[0].length < 2)
            return false;
        int rows = net.length, cols = net[0].length;
        List<Vec3> outline = new ArrayList<>();
        // The outline runs along row 0, down the last column, back along the last row and up the
        // first column, skipping corners already taken; a 3×3 net gives 8 points.
        for (int j = 0; j < cols; j++)
            outline.add(net[0][j]);
        for (int i = 1; i < rows; i++)
            outline.add(net[i][cols - 1]);
        for (int j = cols - 2; j >= 0; j--)
            outline.add(net[rows - 1][j]);
        for (int i = rows - 2; i > 0; i--)
            outline.add(net[i][0]);
        Vec3 normal = new Vec3();
        // The summed cross products of consecutive outline points give twice the polygon's area
        // vector.
        for (int i = 0; i < outline.size(); i++)
            normal.add(outline.get(i).cross(outline.get((i + 1) % outline.size())));
        double size = net[0][0].distance(net[rows - 1][cols - 1]);
        // The limit scales with the corner-to-corner size squared: for size 10 it is 1.01e-10, so
        // an outline of near zero area counts as not planar.
        if (normal.length() <= 1e-12 * (1 + size * size))
            return false;
        normal.normalize();
        for (Vec3[] row : net)
            for (Vec3 p : row)
                if (Math.abs(p.minus(net[0][0]).dot(normal)) > 1e-6 * (1 + size))
                    return false;
        // Only the outline becomes triangles, fanned from net[0][0]; interior control points add
        // no vertices.
        addFan(v, f, outline);
        return true;
    }
}
