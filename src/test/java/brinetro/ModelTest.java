/*
 * Checks model rules that other code rests on: CoordinateSystem mapping to and from local space,
 * BoundingBox containment, intersection, outset and merge, the front and back faces of a plate
 * Curve, the cylinder meshes an ArcObject tube builds, and Scene lookup by id. Each test builds
 * its own objects; assertVec and WindowTest.cube are the only shared helpers.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.MeshVertex;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;

import java.util.Vector;

import org.junit.jupiter.api.Test;

/** The model rules the jobs rest on. */
class ModelTest
{
	/**
	 * Compares each component within 1e-9, with the vector's text as the failure message.
	 */
	static void assertVec(double x, double y, double z, Vec3 v)
	{
		assertEquals(x, v.x, 1e-9, v.toString());
		assertEquals(y, v.y, 1e-9, v.toString());
		assertEquals(z, v.z, 1e-9, v.toString());
	}

	@Test
	void coordinateSystemMapsBothWays()
	{
		CoordinateSystem cs = new CoordinateSystem(new Vec3(1, 2, 3), new Vec3(0, 0, 2), new Vec3(0, 1, 0));
		// With z (0,0,2) and up (0,1,0), local x lies along world +x, so local (1,0,0) lands at
		// the origin plus (1,0,0), which is (2,2,3).
		assertVec(2, 2, 3, cs.fromLocal().times(new Vec3(1, 0, 0)));
		// 90 degrees about x, then 90 about z: local z ends up along world +x... in that order.
		cs.setOrientation(90, 0, 90);
		assertVec(1, 0, 0, cs.getZDirection());
		assertVec(0, 0, 1, cs.getUpDirection());
		Vec3 p = new Vec3(0.3, -2, 5);
		Vec3 q = cs.fromLocal().times(p);
		// transform changes q in place; mapping out and back must give p again.
		cs.toLocal().transform(q);
		assertVec(0.3, -2, 5, q);
		// timesDirection leaves out the origin: local up comes out as world (0,0,1) with no
		// (1,2,3) added.
		assertVec(0, 0, 1, cs.fromLocal().timesDirection(new Vec3(0, 1, 0)));
		// The copy must be independent: moving its origin leaves cs at (1,2,3).
		CoordinateSystem copy = cs.duplicate();
		copy.setOrigin(new Vec3());
		assertVec(1, 2, 3, cs.getOrigin());
	}

	@Test
	void boundingBoxRules()
	{
		// Corners come in any order: these make x 0..2, y -1..1, z -3..0; a corner lies inside,
		// and a box touching only at (2,1,0) counts as intersecting.
		BoundingBox box = new BoundingBox(new Vec3(2, -1, 0), new Vec3(0, 1, -3));
		assertTrue(box.contains(new Vec3(0, 1, -3)));
		assertFalse(box.contains(new Vec3(2.01, 0, -1)));
		assertTrue(box.intersects(new BoundingBox(new Vec3(2, 1, 0), new Vec3(5, 5, 5))));
		assertFalse(box.intersects(new BoundingBox(new Vec3(2.1, 0, 0), new Vec3(5, 5, 5))));
		// Every side moves out by 0.5: x -0.5..2.5, y -1.5..1.5, z -3.5..0.5, centre (1, 0, -1.5).
		box.outset(0.5);
		assertTrue(box.contains(new Vec3(2.5, -1.5, 0.5)));
		assertVec(1, 0, -1.5, box.getCenter());
		// Merging with the single point x 10 stretches maxx to 10 and keeps minx at -0.5.
		BoundingBox merged = box.merge(new BoundingBox(new Vec3(10, 0, 0), new Vec3(10, 0, 0)));
		assertEquals(10, merged.maxx);
		assertEquals(-0.5, merged.minx);
	}

	@Test
	void plateFacesAreShiftedCopiesOfTheOutline()
	{
		Vec3 v[] = {new Vec3(0, 0, 1), new Vec3(0, 2, 1), new Vec3(2, 2, 1), new Vec3(2, 0, 1)};
		Curve plate = new Curve(v, new float[4], 0, true);
		plate.setPlateMaterialThickness(0.5);
		// Half the thickness 0.5 each way along the normal: z 1 becomes 1.25 in front and 0.75
		// behind.
		Vector<Vec3> front = plate.getFrontBackFaceVertexPositions(true);
		Vector<Vec3> back = plate.getFrontBackFaceVertexPositions(false);
		// The outline turns clockwise seen from +z, so its normal is +z.
		assertVec(0, 2, 1.25, front.elementAt(1));
		assertVec(0, 2, 0.75, back.elementAt(1));
		// The returned vectors must not be the curve's own: writing to one leaves vertex 0 at x 0.
		front.elementAt(0).x = 9;
		assertEquals(0, plate.getVertices()[0].r.x);
	}

	@Test
	void tubeGeometryIsOneCylinderPerRun()
	{
		// Three points make two straight runs, (-5,0,0) to (5,0,0) and on to (10,-5,0); diameter
		// 1.75 means radius 0.875.
		ArcObject tube = new ArcObject(new Vec3[] {new Vec3(-5, 0, 0), new Vec3(5, 0, 0), new Vec3(10, -5, 0)}, new float[3], 0, false);
		tube.setTubeDiameter(1.75);
		CoordinateSystem coords = new CoordinateSystem();
		coords.setOrigin(new Vec3(0, 0, 7));
		ObjectInfo info = new ObjectInfo(tube, coords, "Arc_1");
		Vector<ObjectInfo> runs = tube.getTubeGeometry(info);
		assertEquals(2, runs.size());
		TriangleMesh first = (TriangleMesh) runs.elementAt(0).getObject();
		// Each run gets its own coordinate system, yet the tube's z 7 offset carries into it, as
		// p.z - 7 below shows.
		assertNotSame(coords, runs.elementAt(0).getCoords());
		int ring = 0;
		for (MeshVertex mv : first.getVertices())
		{
			Vec3 p = runs.elementAt(0).getCoords().fromLocal().times(mv.r);
			// The first run lies along world x, so a vertex's distance from its axis is hypot(y, z
			// - 7).
			double r = Math.hypot(p.y, p.z - 7);
			if (Math.abs(r - 0.875) < 1e-9)
				ring++;
			assertTrue(p.x >= -5 - 1e-9 && p.x <= 5 + 1e-9);
		}
		assertEquals(32, ring);
		// The edges joining the two rings come in order around the tube, so the points where a
		// plane crosses them follow the tube's outline (plate trimming relies on it).
		double last = -1;
		int joining = 0;
		for (TriangleMesh.Edge e : first.getEdges())
		{
			Vec3 a = first.getVertices()[e.v1].r, b = first.getVertices()[e.v2].r;
			// Both ends at one x means an edge within a ring; only edges joining the two rings go
			// on.
			if (Math.abs(a.x - b.x) < 1e-9)
				continue;
			// Angle of the edge's midpoint around the local x axis, moved into 0..2π; each must
			// exceed the last unless it wraps to below 0.5.
			double angle = Math.atan2(a.z + b.z, a.y + b.y);
			angle = angle < 0 ? angle + 2 * Math.PI : angle;
			assertTrue(joining == 0 || angle > last || angle < 0.5, joining + ": " + angle + " after " + last);
			last = angle;
			joining++;
		}
		assertEquals(32, joining);
	}

	@Test
	void sceneLooksObjectsUpById()
	{
		Scene scene = new Scene();
		ObjectInfo a = WindowTest.cube("A"), b = WindowTest.cube("B");
		scene.addObject(a, null);
		scene.addObject(b, null);
		// Two objects in one scene get different ids; getObject finds by id and gives null for an
		// id nobody has.
		assertTrue(b.getId() != a.getId());
		assertSame(b, scene.getObject(b.getId()));
		assertNull(scene.getObject(b.getId() + 1000));
	}
}
