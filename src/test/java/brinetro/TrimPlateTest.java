/*
 * Tests plate trimming against tubes. addTubeAndPlate builds one bent tube and a square closed
 * outline that is turned and moved to cross the tube's straight leg. Each test trims that outline
 * through the palette's Trim tool or through TrimPlate's single or multi trim.
 * assertOutlineFollowsTube then checks the result, and undo from the Edit menu is checked to bring
 * back the four corners, one tube's trim per undo. The last test checks the Intersect2 helpers
 * directly on a small triangle in the plane z = 0.
 */
package brinetro;

import static brinetro.ModelTest.assertVec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;
import brinetro.plate.TrimPlate;
import brinetro.ui.ProgressDialog;

import java.awt.Window;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Trimming a plate against the tubes it crosses, as in the self-test's scene. */
class TrimPlateTest
{
	/**
	 * The self-test's tube and, at y, its 2.3 wide and 0.25 thick plate turned (15, 100, 0), its
	 * outline continued by the given points.
	 */
	static ObjectInfo addTubeAndPlate(ADSWindow w, double y, Vec3... more)
	{
		// The tube's first leg runs along the x axis from -5 to 5, then it bends at (5,0,0) toward
		// (10,-5,0). A plate placed at y = 1.2 reaches its first leg.
		ArcObject arc = new ArcObject(new Vec3[] {new Vec3(-5, 0, 0), new Vec3(5, 0, 0), new Vec3(10, -5, 0)}, new float[3], 0, false);
		// A diameter of 1.75 gives the 0.875 radius that assertOutlineFollowsTube measures
		// against.
		arc.setTubeDiameter(1.75);
		w.addObject(new ObjectInfo(arc, new CoordinateSystem(), "Arc_1"), new UndoRecord(w, false));
		double h = 1.15;
		// copyOf pads the four corners with empty slots for the extra points, and arraycopy fills
		// them. The corners stay at indexes 0 to 3: (-h,-h), (-h,h), (h,h), (h,-h). With h = 1.15
		// the square is 2.3 wide.
		Vec3 v[] = Arrays.copyOf(new Vec3[] {new Vec3(-h, -h, 0), new Vec3(-h, h, 0), new Vec3(h, h, 0), new Vec3(h, -h, 0)}, 4 + more.length);
		System.arraycopy(more, 0, v, 4, more.length);
		Curve curve = new Curve(v, new float[v.length], 0, true);
		curve.setPlateMaterialThickness(0.25);
		CoordinateSystem coords = new CoordinateSystem();
		coords.setOrigin(new Vec3(0, y, 0));
		// The turn keeps the plate's plane off the world axes, so the cut has to be worked out in
		// three dimensions rather than read off a coordinate.
		coords.setOrientation(15, 100, 0);
		ObjectInfo plate = new ObjectInfo(curve, coords, "plate");
		w.addObject(plate, new UndoRecord(w, false));
		return plate;
	}

	/**
	 * The corners stay where they were and every new point lies on the tube's surface, in the
	 * plate's plane.
	 */
	static void assertOutlineFollowsTube(ObjectInfo plate)
	{
		Vec3 v[] = ((Curve) plate.getObject()).getVertexPositions();
		// More than 8 points means the trim added points. The INSIDE case already starts with 6.
		assertTrue(v.length > 8, "points: " + v.length);
		assertVec(-1.15, -1.15, 0, v[0]);
		assertVec(1.15, 1.15, 0, v[2]);
		for (int i = 4; i < v.length; i++)
		{
			// Vertices are stored in plate coordinates, so fromLocal takes them to world space.
			// Near the first leg the tube's axis is the x axis, so hypot(y, z) is the distance
			// from that axis. The 0.06 tolerance allows for a sampled cut.
			Vec3 world = plate.getCoords().fromLocal().times(v[i]);
			assertEquals(0.875, Math.hypot(world.y, world.z), 0.06, world.toString());
			// A local z of 0 keeps the new point in the plate's own plane.
			assertEquals(0, v[i].z, 1e-6);
		}
	}

	@Test
	void trimToolCutsThePlateAlongTheTubeAndUndoRestoresIt() throws Exception
	{
		ADSWindow w = new ADSWindow(new Scene());
		ObjectInfo plate = addTubeAndPlate(w, 1.2);
		Curve curve = (Curve) plate.getObject();
		w.setSelection(plate);
		// The tool is found by its tooltip prefix, and running its command starts the trim that
		// the loop below waits on.
		for (int i = 0; i < w.toolPalette.getNumTools(); i++)
			if (w.toolPalette.getTool(i).getToolTipText().startsWith("Trim"))
				w.toolCommands.get(w.toolPalette.getTool(i)).run();
		// The newest progress dialog is the tool's; it is closed when the trim is done.
		ProgressDialog progress = null;
		for (Window k : Window.getWindows())
			if (k instanceof ProgressDialog)
				progress = (ProgressDialog) k;
		// Polls every 100 ms for up to 20 s. It keeps waiting while the curve still has only its 4
		// corners or while the dialog is still shown.
		for (int wait = 0; wait < 200 && (curve.getVertices().length == 4 || progress.isDisplayable()); wait++)
			Thread.sleep(100);
		assertOutlineFollowsTube(plate);
		assertFalse(progress.isDisplayable());

		// invokeAndWait runs the menu click on the Swing event thread and blocks until it
		// finishes, so the next assertions see the undone curve.
		SwingUtilities.invokeAndWait(() -> WindowTest.menuItem(w, "Edit", "Undo").doClick());
		assertEquals(4, curve.getVertices().length);
		// Vertex 3 is the last corner, (h,-h), back in place.
		assertVec(1.15, -1.15, 0, curve.getVertices()[3].r);
		w.dispose();
	}

	@Test
	void eachUndoTakesBackOneTubesTrim() throws Exception
	{
		// A second tube along the plate's far edge: the plate is trimmed against both.
		ADSWindow w = new ADSWindow(new Scene());
		ObjectInfo plate = addTubeAndPlate(w, 1.2);
		ArcObject top = new ArcObject(new Vec3[] {new Vec3(-5, 2.4, 0), new Vec3(5, 2.4, 0)}, new float[2], 0, false);
		top.setTubeDiameter(1.75);
		w.addObject(new ObjectInfo(top, new CoordinateSystem(), "Arc_2"), new UndoRecord(w, false));
		Curve curve = (Curve) plate.getObject();
		Vec3 before[] = curve.getVertexPositions();
		// Trims against both tubes at once, with an empty bounding-box map and a new progress
		// dialog.
		TrimPlate.trimArcObjectMulti(w, plate, new HashMap<ObjectInfo, brinetro.math.BoundingBox>(), new ProgressDialog("Calculating"));
		int trimmed = curve.getVertices().length;
		SwingUtilities.invokeAndWait(() -> WindowTest.menuItem(w, "Edit", "Undo").doClick());
		// After one undo the count lies strictly between 4 and the fully trimmed count, so each
		// tube's trim was its own undo step.
		assertTrue(curve.getVertices().length > 4 && curve.getVertices().length < trimmed);
		SwingUtilities.invokeAndWait(() -> WindowTest.menuItem(w, "Edit", "Undo").doClick());
		assertEquals(4, curve.getVertices().length);
		for (int i = 0; i < 4; i++)
			assertVec(before[i].x, before[i].y, before[i].z, curve.getVertices()[i].r);
		// The two tubes and the plate are all still there, so undoing the trims did not remove any
		// objects.
		assertEquals(3, w.getScene().getNumObjects());
		w.dispose();
	}

	/** Two outline points on the edge inside the tube: the cut's ends lie two segments apart. */
	static final Vec3 INSIDE[] = {new Vec3(0.4, -1.15, 0), new Vec3(-0.4, -1.15, 0)};

	@Test
	void singleTrimFollowsTheClosestTube()
	{
		ADSWindow w = new ADSWindow(new Scene());
		// The INSIDE points come after corner 3, (1.15,-1.15), on the same edge, so the closing
		// edge runs from corner 3 through (0.4,-1.15) and (-0.4,-1.15) back to corner 0.
		ObjectInfo plate = addTubeAndPlate(w, 1.2, INSIDE);
		TrimPlate.trimArcObject(w, plate, new HashMap<ObjectInfo, brinetro.math.BoundingBox>(), new ProgressDialog("Calculating"));
		assertOutlineFollowsTube(plate);
		w.dispose();
	}

	@Test
	void multiTrimClearsEveryOutlinePointInsideTheTube()
	{
		ADSWindow w = new ADSWindow(new Scene());
		ObjectInfo plate = addTubeAndPlate(w, 1.2, INSIDE);
		TrimPlate.trimArcObjectMulti(w, plate, new HashMap<ObjectInfo, brinetro.math.BoundingBox>(), new ProgressDialog("Calculating"));
		assertOutlineFollowsTube(plate);
		w.dispose();
	}

	@Test
	void plateCrossingNoTubeIsLeftUnchanged()
	{
		ADSWindow w = new ADSWindow(new Scene());
		// Every point of the arc has y of 0 or less. The plate's corners lie within 1.15·√2 ≈ 1.63
		// of (0,10,0), far outside the 0.875 radius, so nothing is cut.
		ObjectInfo plate = addTubeAndPlate(w, 10);
		TrimPlate.trimArcObjectMulti(w, plate, new HashMap<ObjectInfo, brinetro.math.BoundingBox>(), new ProgressDialog("Calculating"));
		assertEquals(4, ((Curve) plate.getObject()).getVertices().length);
		w.dispose();
	}

	@Test
	void intersectionRules()
	{
		Vec3 t1 = new Vec3(0, 0, 0), t2 = new Vec3(4, 0, 0), t3 = new Vec3(0, 4, 0);
		// This segment goes from z = -1 to z = 3 and crosses z = 0 at (1,1). That point is inside
		// the triangle because 1 + 1 < 4.
		assertVec(1, 1, 0, Intersect2.getIntersection(new Vec3(1, 1, -1), new Vec3(1, 1, 3), t1, t2, t3));
		// Outside the triangle, short of the plane, and parallel to it.
		assertNull(Intersect2.getIntersection(new Vec3(3, 3, -1), new Vec3(3, 3, 1), t1, t2, t3));
		// Both ends are above the plane, so the segment never reaches it.
		assertNull(Intersect2.getIntersection(new Vec3(1, 1, 1), new Vec3(1, 1, 3), t1, t2, t3));
		// The segment lies in the plane z = 0, which counts as parallel and gives null.
		assertNull(Intersect2.getIntersection(new Vec3(1, 1, 0), new Vec3(2, 1, 0), t1, t2, t3));
		assertFalse(Intersect2.intersects(new Vec3(3, 3, -1), new Vec3(3, 3, 1), t1, t2, t3));

		// Crossing segments meet at their crossing; otherwise the nearest end is taken.
		assertVec(1, 0, 0, Intersect2.closestPoint(new Vec3(0, 0, 0), new Vec3(2, 0, 0), new Vec3(1, -1, 1), new Vec3(1, 1, 1)));
		assertVec(2, 0, 0, Intersect2.closestPoint(new Vec3(0, 0, 0), new Vec3(2, 0, 0), new Vec3(5, -1, 0), new Vec3(5, 1, 0)));
		// Here the second segment is a single point. The result is its foot on the first segment,
		// (0.5,0,0), which is not an end of either segment.
		assertVec(0.5, 0, 0, Intersect2.closestPoint(new Vec3(0, 0, 0), new Vec3(2, 0, 0), new Vec3(0.5, 3, 0), new Vec3(0.5, 3, 0)));
		// The point (2,3) is outside the triangle, since 2 + 3 > 4. The result is still the
		// straight drop onto the plane z = 0, not a point on the triangle's edge.
		assertVec(2, 3, 0, Intersect2.closestPointToPolygon(t1, t2, t3, new Vec3(2, 3, -7)));
	}
}
