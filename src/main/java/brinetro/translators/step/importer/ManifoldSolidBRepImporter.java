package brinetro.translators.step.importer;

import static brinetro.translators.step.importer.STEPImporterUtils.*;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.Cube;
import brinetro.object.Cylinder;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.Sphere;
import brinetro.translators.step.model.STEPEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Solids: B-rep shells as triangle meshes (a six-faced planar shell as a Cube) and CSG primitives.
 */
class ManifoldSolidBRepImporter
{
    private ManifoldSolidBRepImporter() {}

    /**
     * A MANIFOLD_SOLID_BREP: a closed shell of six planar faces goes to
     * CubicalSurfaceImporter.handleCubicalSurface; any other shell, or a box it does not take,
     * becomes a mesh.
     */
    static ObjectInfo createObjectFromManifoldSolidBrep(STEPEntity e, Map<String, STEPEntity> entities, String name, CoordinateSystem coords)
    {
        STEPEntity shell = ref(e.getParameter(1), entities);
        if (shell == null)
            return null;
        List<STEPEntity> faces = refs(shell.getParameter(1), entities);
        boolean planar = faces.size() == 6 && "CLOSED_SHELL".equals(shell.getType());
        for (STEPEntity face : faces)
        {
            STEPEntity surface = ref(face.getParameter(2), entities);
            planar &= surface != null && "PLANE".equals(surface.getType()) && ref(surface.getParameter(1), entities) != null;
        }
        ObjectInfo info = planar ? CubicalSurfaceImporter.handleCubicalSurface(e, entities, name) : null;
        return info != null ? info : createObjectFromShell(e, shell, entities, name, coords);
    }

    /**
     * One TriangleMesh of all faces of the shell: each face's outer loop, fan-triangulated.
     * Null when no face gives a triangle.
     */
    static ObjectInfo createObjectFromShell(STEPEntity brep, STEPEntity shell, Map<String, STEPEntity> entities, String name, CoordinateSystem coords)
    {
        if (shell == null)
            return null;
        List<Vec3> v = new ArrayList<>();
        List<int[]> f = new ArrayList<>();
        for (STEPEntity face : refs(shell.getParameter(1), entities))
        {
            List<STEPEntity> bounds = refs(face.getParameter(1), entities);
            STEPEntity bound = bounds.isEmpty() ? null : bounds.get(0);
            for (STEPEntity b : bounds)
                if ("FACE_OUTER_BOUND".equals(b.getType()))
                    bound = b;
            List<Vec3> loop = loopPoints(bound == null ? null : ref(bound.getParameter(1), entities), entities);
            if (bound != null && ".F.".equals(bound.getParameter(2)) != ".F.".equals(face.getParameter(3)))
                Collections.reverse(loop);
            addFan(v, f, loop);
        }
        return meshInfo(v, f, coords, name);
    }

    /**
     * The points around a POLY_LOOP, EDGE_LOOP (edges sampled, in their orientation) or VERTEX_LOOP.
     */
    private static List<Vec3> loopPoints(STEPEntity loop, Map<String, STEPEntity> entities)
    {
        List<Vec3> pts = new ArrayList<>();
        String type = loop == null ? "" : loop.getType();
        if (type.equals("EDGE_LOOP"))
        {
            for (STEPEntity oriented : refs(loop.getParameter(1), entities))
            {
                STEPEntity edge = ref(oriented.getParameter(3), entities);
                if (edge == null)
                    continue;
                Vec3 a = point(ref(edge.getParameter(1), entities), entities), b = point(ref(edge.getParameter(2), entities), entities);
                List<Vec3> e = segment(ref(edge.getParameter(3), entities), entities, a, b, !".F.".equals(edge.getParameter(4)));
                if (".F.".equals(oriented.getParameter(4)))
                    Collections.reverse(e);
                pts.addAll(e);
            }
        }
        else if (!type.isEmpty())
            for (STEPEntity p : refs(loop.getParameter(1), entities))
                pts.add(point(p, entities));
        return pts;
    }

    /**
     * BLOCK, SPHERE, RIGHT_CIRCULAR_CYLINDER and RIGHT_CIRCULAR_CONE as the objects of that shape
     * at their placement; TORUS and TETRAHEDRON as triangle meshes.
     */
    static ObjectInfo processCSGPrimitive(STEPEntity e, Map<String, STEPEntity> entities, String name, CoordinateSystem coords)
    {
        String type = e.getType();
        Vec3[] p = frame(ref(e.getParameter(1), entities), entities);
        double a = num(e.getParameter(2)), b = num(e.getParameter(3)), c = num(e.getParameter(4));
        List<Vec3> v = new ArrayList<>();
        List<int[]> f = new ArrayList<>();
        Object3D obj;
        Vec3 origin = p[0], z = p[3], up = p[2];
        if (type.equals("BLOCK"))
        {
            obj = new Cube(a, b, c);
            origin = origin.plus(p[1].times(a / 2)).plus(p[2].times(b / 2)).plus(p[3].times(c / 2));
        }
        else if (type.equals("SPHERE"))
        {
            double r = num(e.getParameter(1));
            obj = new Sphere(r, r, r);
            origin = point(ref(e.getParameter(2), entities), entities);
            if (origin == null)
                return null;
        }
        else if (type.startsWith("RIGHT_CIRCULAR_C"))
        {
            // Along the axis (the object's y) from the placement, radius b at its base; a cone
            // widens by the tangent of its semi-angle c along the axis.
            double top = type.endsWith("CONE") ? b + a * Math.tan(c) : b;
            up = p[3];
            z = p[1];
            origin = origin.plus(up.times(a / 2));
            if (b <= 0)
            {
                up = up.times(-1);
                z = z.times(-1);
            }
            obj = b > 0 ? new Cylinder(a, b, b, top / b) : new Cylinder(a, top, top, 0);
        }
        else if (type.equals("TORUS"))
        {
            addSurface(e, entities, surfaceRange(e, entities), v, f);
            return meshInfo(v, f, new CoordinateSystem(), name);
        }
        else if (type.equals("TETRAHEDRON"))
        {
            for (Object o : e.getParameters())
                if (point(ref(o, entities), entities) != null)
                    v.add(point(ref(o, entities), entities));
            if (v.size() != 4)
                return null;
            Collections.addAll(f, new int[] {0, 2, 1}, new int[] {0, 1, 3}, new int[] {1, 2, 3}, new int[] {0, 3, 2});
            return meshInfo(v, f, coords, name);
        }
        else
            return null;
        return new ObjectInfo(obj, new CoordinateSystem(origin, z, up), name);
    }
}
