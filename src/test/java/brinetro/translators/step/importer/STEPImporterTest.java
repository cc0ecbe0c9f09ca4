package brinetro.translators.step.importer;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import brinetro.Scene;
import brinetro.math.BoundingBox;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Cube;
import brinetro.object.Curve;
import brinetro.object.Folder;
import brinetro.object.MeshVertex;
import brinetro.object.ObjectInfo;
import brinetro.object.Sphere;
import brinetro.object.TriangleMesh;
import brinetro.texture.UniformTexture;
import brinetro.translators.step.model.STEPEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** STEP files of src/test/resources/step imported as the File menu does, through STEPImporter.importSTEP. */
class STEPImporterTest
{
    private final Scene scene = new Scene();

    /** Imports the file (which must exist: a missing one would open an error dialog) and returns the children of its folder. */
    private ObjectInfo[] importFile(String name)
    {
        File file = new File("src/test/resources/step", name);
        assertTrue(file.isFile());
        STEPImporter.importSTEP(file, scene);
        ObjectInfo folder = scene.getObjects().lastElement();
        assertTrue(folder.getObject() instanceof Folder);
        assertEquals(name, folder.getName());
        return folder.getChildren();
    }

    private static void assertVec(double x, double y, double z, Vec3 v)
    {
        assertEquals(0, v.distance(new Vec3(x, y, z)), 1e-9, v.toString());
    }

    @Test
    void parserReadsSimpleAndComplexInstances()
    {
        STEPEntity e = STEPEntity.parse("#7", "(A('x') B(1.,(2,(#3,$)),*) C())");
        assertEquals("A", e.getType());
        assertEquals(List.of("A", "B", "C"), List.copyOf(e.getAllTypes()));
        assertEquals(List.of("1.", List.of("2", List.of("#3", "$")), "*"), e.getParametersForType("B"));
        assertNull(e.getParametersForType("D"));
        assertEquals(4, e.getParameters().size());
        assertEquals("x", e.getName());
        assertEquals("*", e.getParameter(3));
        assertNull(e.getParameter(4));
        assertNull(e.getListParameter(1));
        assertEquals(2, e.getListParameter(2).size());

        e = STEPEntity.parse("#8", "PRODUCT ( 'it''s, (odd)' , .T., LENGTH_MEASURE(5.), #9 )");
        assertEquals("it's, (odd)", e.getName());
        assertEquals(List.of("it's, (odd)", ".T.", "5.", "#9"), e.getParameters());
        assertNull(STEPEntity.parse("#9", "COLOUR_RGB(#1,1.,0.,0.)").getName());
    }

    @Test
    void solidsBecomeCubeAndMeshes()
    {
        ObjectInfo[] objects = importFile("solids.stp");
        assertEquals(3, objects.length);

        // Six planar faces: a Cube where the box is, off the z axis.
        BoundingBox box = objects[0].getTranslatedBounds();
        assertTrue(objects[0].getObject() instanceof Cube);
        assertVec(2, -2, 1, new Vec3(box.minx, box.miny, box.minz));
        assertVec(4, 2, 7, new Vec3(box.maxx, box.maxy, box.maxz));

        // A cylindrical face: its loop of two circles and a seam, sampled, on the radius.
        TriangleMesh cylinder = (TriangleMesh) objects[1].getObject();
        assertTrue(cylinder.getVertices().length >= 64);
        for (MeshVertex v : cylinder.getVertices())
            assertEquals(1, Math.hypot(v.r.x, v.r.y), 1e-9);
        assertEquals(2, cylinder.getBounds().maxz - cylinder.getBounds().minz, 1e-9);

        // A faceted B-rep: its poly loop.
        TriangleMesh facet = (TriangleMesh) objects[2].getObject();
        assertEquals(1, facet.getFaces().length);
        assertVec(4, 2, 1, facet.getVertices()[2].r);
    }

    @Test
    void curvesAndTubeFollowTheirPoints()
    {
        ObjectInfo[] objects = importFile("curves.stp");
        assertEquals(5, objects.length);

        Curve polyline = (Curve) objects[0].getObject();
        assertEquals(3, polyline.getVertices().length);
        assertVec(4, 3, 0, polyline.getVertices()[2].r);
        assertFalse(polyline.isClosed());

        Curve circle = (Curve) objects[1].getObject();
        assertTrue(circle.isClosed());
        assertEquals(32, circle.getVertices().length);
        for (MeshVertex v : circle.getVertices())
            assertEquals(2, v.r.distance(new Vec3(4, 3, 0)), 1e-9);

        // Quadratic through (0,0,0), (2,2,0), (4,0,0): (2,1,0) halfway.
        Curve spline = (Curve) objects[2].getObject();
        MeshVertex[] s = spline.getVertices();
        assertEquals(33, s.length);
        assertVec(0, 0, 0, s[0].r);
        assertVec(2, 1, 0, s[16].r);
        assertVec(4, 0, 0, s[32].r);

        ArcObject tube = (ArcObject) objects[3].getObject();
        assertEquals(1.0, tube.getTubeDiameter(), 1e-9);
        assertEquals(0.1, tube.getTubeWall(), 1e-9);
        assertVec(4, 0, 0, tube.getVertices()[1].r);
        assertSame(scene, tube.getScene());

        // The composite curve: the polyline's points, then the spline's.
        assertEquals(3 + 33, ((Curve) objects[4].getObject()).getVertices().length);
    }

    @Test
    void surfacesAndTessellationBecomeMeshes()
    {
        ObjectInfo[] objects = importFile("surfaces.stp");
        assertEquals(3, objects.length);

        // A closed pyramid from a face, a strip and a fan: each directed edge once, its reverse too.
        TriangleMesh pyramid = (TriangleMesh) objects[0].getObject();
        assertEquals(5, pyramid.getVertices().length);
        Set<List<Integer>> edges = new HashSet<>();
        for (int[] f : pyramid.getFaces())
            for (int k = 0; k < 3; k++)
                assertTrue(edges.add(List.of(f[k], f[(k + 1) % 3])));
        assertEquals(18, edges.size());
        for (List<Integer> e : edges)
            assertTrue(edges.contains(List.of(e.get(1), e.get(0))));
        UniformTexture texture = (UniformTexture) objects[0].getTexture();
        assertSame(texture, scene.getTexture(scene.getNumTextures() - 1));
        assertEquals(0.5f, texture.diffuseColor.green);

        // Biquadratic with a middle control point at z = 4: z = 4 * 0.5 * 0.5 = 1 at its centre.
        BoundingBox b = objects[1].getObject().getBounds();
        assertVec(0, 0, 0, new Vec3(b.minx, b.miny, b.minz));
        assertVec(2, 2, 1, new Vec3(b.maxx, b.maxy, b.maxz));

        // The line x = 3, z from 0 to 2, turned about z: a cylinder of radius 3.
        TriangleMesh turned = (TriangleMesh) objects[2].getObject();
        assertEquals(33 * 2, turned.getVertices().length);
        for (MeshVertex v : turned.getVertices())
            assertEquals(3, Math.hypot(v.r.x, v.r.y), 1e-9);
        assertEquals(2, turned.getBounds().maxz, 1e-9);
    }

    @Test
    void surfaceAndCurveSetsAfterAStyledFile()
    {
        // surfaces.stp colours its #10; this file's #10 has no style and must take none.
        importFile("surfaces.stp");
        ObjectInfo[] objects = importFile("sets.stp");
        assertEquals(3, objects.length);
        assertNull(objects[0].getTexture());
        assertEquals(2, ((TriangleMesh) objects[0].getObject()).getFaces().length);
        assertEquals(2, ((TriangleMesh) objects[1].getObject()).getFaces().length);

        // The curves of the set are in the scene after their folder, each once.
        ObjectInfo[] curves = objects[2].getChildren();
        assertEquals(2, curves.length);
        List<ObjectInfo> all = scene.getObjects();
        assertEquals(all.indexOf(objects[2]) + 1, all.indexOf(curves[0]));
        assertEquals(all.indexOf(objects[2]) + 2, all.lastIndexOf(curves[1]));
        assertVec(2, 2, 0, ((Curve) curves[1].getObject()).getVertices()[1].r);
    }

    @Test
    void assemblyPlacementMovesItsPart()
    {
        // The block's centre (2,2,3) in the part, carried by the placement at (10,0,0) whose x is +y.
        // A MAPPED_ITEM of another part takes the mapping's target placement; that part is not
        // imported a second time on its own.
        ObjectInfo[] objects = importFile("assembly.stp");
        assertEquals(2, objects.length);
        int m = objects[0].getCoords().getOrigin().x > 9 ? 0 : 1;
        ObjectInfo placed = objects[1 - m], mapped = objects[m];
        assertTrue(placed.getObject() instanceof Cube);
        assertVec(8, 2, 3, placed.getCoords().getOrigin());
        assertVec(10, 1, 0, placed.getCoords().fromLocal().times(new Vec3(-1, -2, -3)));
        assertTrue(mapped.getObject() instanceof Cube);
        assertVec(10, 0, 0, mapped.getCoords().getOrigin());
    }

    @Test
    void toroidalSurfaceIsMeshedByGmsh()
    {
        assumeTrue(ExternalTriMeshImporter.isEnabled(), "gmsh is not installed");
        // Two toroidal surfaces: the file is meshed once.
        ObjectInfo[] objects = importFile("torus.stp");
        assertEquals(1, objects.length);
        BoundingBox b = objects[0].getObject().getBounds();
        assertEquals(12, b.maxx, 0.01);
        assertEquals(-2, b.minz, 0.2);
        assertTrue(((TriangleMesh) objects[0].getObject()).getFaces().length > 50);
    }

    @Test
    void brokenReferenceIsReportedAndTheRestImported()
    {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        ObjectInfo[] objects;
        try
        {
            objects = importFile("broken.stp");
        }
        finally
        {
            System.setErr(err);
        }
        assertTrue(out.toString().contains("Missing reference to entity #99"));
        assertEquals(2, objects.length);
        assertEquals(2, ((Curve) objects[0].getObject()).getVertices().length);
        assertTrue(objects[1].getObject() instanceof Sphere);
    }
}
