/*
 * Builds one triangle mesh from STEP tessellated faces. Each face yields index triples, taken from
 * its triangle list or, for complex faces, from its strips and fans, and remapped through pnindex
 * when that is present. A vertex is created once per coordinate list and point index, so faces
 * that share points share vertices. Triangles with an unresolved or repeated corner are dropped
 * before the vertex and face lists go to meshInfo.
 */
package brinetro.translators.step.importer;

import static brinetro.translators.step.importer.STEPImporterUtils.*;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.translators.step.model.STEPEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tessellated shells, solids and surface sets as one TriangleMesh.
 */
class TessellatedShapeImporter
{
    private TessellatedShapeImporter() {}

    /**
     * The triangles of every TRIANGULATED_FACE or COMPLEX_TRIANGULATED_FACE of the shell or solid
     * (param 1), or of the surface set itself, over their COORDINATES_LIST points (indices from 1,
     * through pnindex when it is given).
     */
    static ObjectInfo createObjectFromTessellatedShell(STEPEntity e, Map<String, STEPEntity> entities, CoordinateSystem coords, String name)
    {
        List<Vec3> v = new ArrayList<>();
        List<int[]> f = new ArrayList<>();
        Map<String, Integer> index = new HashMap<>();
        // A list in param 1 means a shell or solid holding faces; otherwise the entity itself is
        // read as the only face.
        List<STEPEntity> faces = e.getParameter(1) instanceof List ? refs(e.getParameter(1), entities) : List.of(e);
        for (STEPEntity face : faces)
        {
            // Faces carry a geometric link before pnindex; surface sets do not.
            int at = face.getType().endsWith("FACE") ? 5 : 4;
            STEPEntity list = ref(face.getParameter(1), entities);
            if (list == null)
                continue;
            List<Object> coordinates = list.getListParameter(2);
            double[] pn = nums(face.getParameter(at));
            List<int[]> tris = new ArrayList<>();
            if (face.getType().startsWith("COMPLEX"))
            {
                for (Object strip : lists(face.getParameter(at + 1)))
                {
                    double[] s = nums(strip);
                    // Strip (1,2,3,4) gives (1,2,3) at i=2 and (3,2,4) at i=3, so odd steps swap
                    // the first two corners and keep the winding consistent.
                    for (int i = 2; i < s.length; i++)
                        tris.add(i % 2 == 0 ? new int[] {(int) s[i - 2], (int) s[i - 1], (int) s[i]} : new int[] {(int) s[i - 1], (int) s[i - 2], (int) s[i]});
                }
                for (Object fan : lists(face.getParameter(at + 2)))
                {
                    double[] s = nums(fan);
                    // Fan (1,2,3,4) gives (1,2,3) and (1,3,4), all sharing the first point.
                    for (int i = 2; i < s.length; i++)
                        tris.add(new int[] {(int) s[0], (int) s[i - 1], (int) s[i]});
                }
            }
            else
                for (Object t : lists(face.getParameter(at + 1)))
                {
                    double[] s = nums(t);
                    // Entries that do not have exactly three indices are skipped.
                    if (s.length == 3)
                        tris.add(new int[] {(int) s[0], (int) s[1], (int) s[2]});
                }
            for (int[] t : tris)
            {
                int[] tri = new int[3];
                for (int k = 0; k < 3; k++)
                {
                    // With pnindex (10,20,30), corner 2 becomes point 20; corners outside
                    // 1..pn.length are used unchanged.
                    int i = pn.length > 0 && t[k] >= 1 && t[k] <= pn.length ? (int) pn[t[k] - 1] : t[k];
                    // The key includes the list id, so the same index in two coordinate lists
                    // gives two vertices.
                    String key = list.getId() + ":" + i;
                    if (!index.containsKey(key) && coordinates != null && i >= 1 && i <= coordinates.size())
                    {
                        // copyOf pads short coordinates with zeros and drops any beyond the third.
                        double[] c = Arrays.copyOf(nums(coordinates.get(i - 1)), 3);
                        index.put(key, v.size());
                        v.add(new Vec3(c[0], c[1], c[2]));
                    }
                    // -1 marks a point that is out of range or has no coordinates, so its triangle
                    // is rejected below.
                    tri[k] = index.getOrDefault(key, -1);
                }
                if (tri[0] >= 0 && tri[1] >= 0 && tri[2] >= 0 && tri[0] != tri[1] && tri[1] != tri[2] && tri[0] != tri[2])
                    f.add(tri);
            }
        }
        return meshInfo(v, f, coords, name);
    }

    private static List<?> lists(Object param)
    {
        return param instanceof List ? (List<?>) param : List.of();
    }
}
