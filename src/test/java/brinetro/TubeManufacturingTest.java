/*
 * Exercises the tube and plate manufacturing commands end to end on small scenes. The helpers add
 * tubes with wall 0.095 and bend radius 6 to a window whose scene is named Job.ads in a temporary
 * directory, so every export lands under Job/ there. TubePath.unroll maps a surface point to
 * (length along the centreline, distance around, 0), and the notch, merge, marker and tab checks
 * are expressed in those coordinates. The other tests read the G-code and PDF files the exports
 * write, and the self-test is read back from the TextViewer window that Tests opens.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brinetro.ExportTubeNotchGCode.UnrolledNotch;
import brinetro.NotchIntersections.TubePath;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;
import brinetro.object.ObjectType;
import brinetro.tests.Tests;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;

import javax.swing.JTextArea;

import org.apache.pdfbox.Loader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Notching, merging, tabs, bend markers, the tube and plate exports and the self-test. */
class TubeManufacturingTest
{
	/**
	 * The radius of the 1.75 tubes used throughout.
	 */
	static final double R = 0.875;

	static ObjectInfo tube(ADSWindow w, String name, double diameter, Vec3... v)
	{
		ArcObject arc = new ArcObject(v, new float[v.length], 0, false);
		arc.setTubeDiameter(diameter);
		arc.setTubeWall(0.095);
		arc.setBendRadius(6.0);
		ObjectInfo info = new ObjectInfo(arc, new CoordinateSystem(), name);
		w.addObjectFast(info, new UndoRecord(w, false));
		return info;
	}

	static ADSWindow window(Path dir)
	{
		Scene scene = new Scene();
		// The scene's name gives the Job folder that every export path below starts with.
		scene.setName("Job.ads");
		scene.setDirectory(dir.toString());
		return new ADSWindow(scene);
	}

	static ObjectInfo child(ObjectInfo parent, String name)
	{
		for (ObjectInfo c : parent.getChildren())
			if (c.getName().equals(name))
				return c;
		// Fails with the missing child's name, so a renamed feature shows up directly in the test
		// report.
		throw new AssertionError(name);
	}

	static String read(File f) throws Exception
	{
		return Files.readString(f.toPath());
	}

	static int count(String text, String line)
	{
		// A limit of -1 keeps trailing empty pieces, so k matches split the text into k+1 pieces.
		// For example, "a\nM3\nb\nM3\n" gives "a", "b", "" and a count of 2. A match uses up both
		// newlines, so two identical lines in a row count once, and the first line of the text
		// never counts.
		return text.split("\n" + line + "\n", -1).length - 1;
	}

	@Test
	void selfTestEndsInSuccessWithNoNotchOrderIssue() throws Exception
	{
		// The tests folder sits beside the location the Tests class was loaded from.
		Path tests = Paths.get(Tests.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent().resolve("tests");
		for (String d : new String[] {"tube_notch", "plate_trim"})
			if (Files.exists(tests.resolve(d)))
				try (var files = Files.walk(tests.resolve(d)))
				{
					// Sorting in reverse puts each entry before its folder, so folders are empty
					// when they are deleted. Clearing them makes the files read below come from
					// this run.
					files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
				}
		ADSWindow keepOpen = new ADSWindow(new Scene());
		new Tests(keepOpen);
		String text = null;
		// Polls every 250 ms for up to 30 s for a visible TextViewer, takes its text and closes
		// the window.
		for (int i = 0; i < 120 && text == null; i++)
		{
			Thread.sleep(250);
			for (Frame f : Frame.getFrames())
				if (f instanceof TextViewer && f.isVisible())
				{
					text = textOf(f);
					f.dispose();
				}
		}
		assertTrue(text.contains("ArcTube Notch GCode Export #1: Success"), text);
		assertTrue(text.contains("Plate Trim GCode Export #1: Success"), text);
		assertFalse(text.contains("Notch order issue"), text);
		String arc1 = read(tests.resolve("tube_notch/Tube_Notch_Test/tubenotches/parts/Arc_1.gcode").toFile());
		// The part file opens with the tube and diameter header, rapids to X5.5 before the spindle
		// starts, and ends with spindle stop and program end.
		assertTrue(arc1.startsWith("(Tube: Arc_1)\n(Diameter: 1.7500)") && arc1.contains("G0 X5.5000 Y0.0000\nM3\n") && arc1.endsWith("M5\nM30\n"), arc1);
		assertTrue(read(tests.resolve("plate_trim/Plate_Trim_Test/platecuts/parts/plate.gcode").toFile()).contains("G20 G90\nG0 X"));
	}

	/**
	 * Searches depth first for the first JTextArea. On a branch that holds one, the search runs a
	 * second time to return the text.
	 */
	static String textOf(Container c)
	{
		for (Component k : c.getComponents())
		{
			if (k instanceof JTextArea)
				return ((JTextArea) k).getText();
			if (k instanceof Container && textOf((Container) k) != null)
				return textOf((Container) k);
		}
		return null;
	}

	@Test
	void unrollingMeasuresAlongTheCentrelineAndAroundFromTheFirstBend(@TempDir Path dir)
	{
		ADSWindow w = window(dir);
		TubePath bent = new TubePath(tube(w, "Bent", 1.75, new Vec3(-5, 0, 0), new Vec3(5, 0, 0), new Vec3(10, -5, 0)));
		// (0,-R,0) is 5 along the first leg from its start at x = -5, and on the -y side, which is
		// zero around on this leg. The point at -z is a quarter turn away: R·π/2 around.
		assertClose(new Vec3(5, 0, 0), bent.unroll(new Vec3(0, -R, 0)));
		assertClose(new Vec3(5, R * Math.PI / 2, 0), bent.unroll(new Vec3(0, 0, -R)));
		// Past the bend the reference side is carried to the inside of the turn.
		Vec3 inside = new Vec3(5 + Math.sqrt(2), -Math.sqrt(2), 0).plus(new Vec3(-1, -1, 0).times(R / Math.sqrt(2)));
		// (5+√2, -√2) is 2 along the second leg's direction (1,-1)/√2 from the corner. Its length
		// is therefore 10 for the first leg plus 2, which is 12, at zero around.
		assertClose(new Vec3(12, 0, 0), bent.unroll(inside));
		// surface followed by unroll must give back the inputs, on the first leg, near the corner
		// and past the bend. 5 around is still under the circumference 2πR ≈ 5.50.
		for (double xy[] : new double[][] {{1, 0.3}, {9.9, 5}, {14, 2.2}})
			assertClose(new Vec3(xy[0], xy[1], 0), bent.unroll(bent.surface(xy[0], xy[1], R)));
		TubePath straight = new TubePath(tube(w, "Straight", 1.75, new Vec3(0, 0, 0), new Vec3(4, 0, 0)));
		// On a tube without a bend the zero of the around coordinate is at +z, not at -y as on the
		// bent tube's first leg.
		assertClose(new Vec3(1, 0, 0), straight.unroll(new Vec3(1, 0, R)));
		assertClose(new Vec3(1, R * Math.PI / 2, 0), straight.unroll(new Vec3(1, -R, 0)));
	}

	static void assertClose(Vec3 expected, Vec3 actual)
	{
		assertEquals(0, expected.distance(actual), 1e-6, expected + " vs " + actual);
	}

	@Test
	void notchEndsCopesOntoTheCrossingTubeAndCutsTheFreeEndSquare(@TempDir Path dir)
	{
		ADSWindow w = window(dir);
		tube(w, "Base", 1.75, new Vec3(-5, 0, 0), new Vec3(5, 0, 0));
		ObjectInfo post = tube(w, "Post", 1.75, new Vec3(0, 0, 0), new Vec3(0, 5, 0));
		w.setSelection(post);
		// Adds two children to the selected post: a cope at its first end and a cut at its last
		// end.
		w.notchTubeEndsOuterCommand();
		ObjectInfo cope = child(post, "First End Notch"), square = child(post, "Last End Notch");
		assertEquals(ObjectType.NOTCH_FEATURE_END_OUTER_FIRST, cope.getType());
		assertEquals(ObjectType.NOTCH_FEATURE_END_OUTER_LAST, square.getType());
		double deepest = 0;
		for (Vec3 p : NotchIntersections.worldPoints(cope))
		{
			// The post's axis is the y axis and the base's axis is the x axis. Being R from both
			// means each cope point lies on both surfaces, and the deepest point reaches y = R,
			// the top of the base.
			assertEquals(R, Math.hypot(p.x, p.z), 1e-6);
			assertEquals(R, Math.hypot(p.y, p.z), 1e-6);
			deepest = Math.max(deepest, p.y);
		}
		assertEquals(R, deepest, 1e-6);
		// The free end at (0,5,0) is a flat ring of 64 points, all at y = 5.
		assertEquals(64, NotchIntersections.worldPoints(square).length);
		for (Vec3 p : NotchIntersections.worldPoints(square))
			assertEquals(5, p.y, 1e-9);
	}

	@Test
	void crossingTubesAreNotchedAndOverlappingNotchesMergeIntoTheirUnion(@TempDir Path dir) throws Exception
	{
		ADSWindow w = window(dir);
		// Arc_4 and Arc_5 run down from either side to 0.05 either side of x = 0 at y = 5. They
		// meet Arc_3 and each other, which gives Arc_4 two overlapping notches.
		tube(w, "Arc_3", 1.75, new Vec3(-3.25, 5, -5), new Vec3(3.25, 5, -5));
		ObjectInfo arc4 = tube(w, "Arc_4", 1.75, new Vec3(-4.05, 9, -5), new Vec3(-0.05, 5, -5));
		tube(w, "Arc_5", 1.75, new Vec3(4.05, 9, -5), new Vec3(0.05, 5, -5));
		w.setSelection(arc4);
		w.notchIntersectionsCommand();
		ObjectInfo notches[] = arc4.getChildren();
		assertEquals("Notch Arc_3", notches[0].getName());
		assertEquals("Notch Arc_5", notches[1].getName());
		TubePath a = new TubePath(arc4);
		// Both notches' unrolled outlines are pooled here so the merge can be compared with them
		// afterwards.
		Vector<Vec3> parts = new Vector<Vec3>();
		for (ObjectInfo n : notches)
			parts.addAll(a.unroll(n));
		w.setSelection(notches);
		new NotchIntersections(w.getScene(), w).mergeIntersectingNotches();
		// The merge finishes asynchronously, so this polls for up to 8 s until only one child is
		// left.
		for (int i = 0; i < 80 && arc4.getChildren().length != 1; i++)
			Thread.sleep(100);
		ObjectInfo merged = child(arc4, "Merged Notch");
		assertEquals(1, arc4.getChildren().length);
		assertFalse(w.getScene().getObjects().contains(notches[0]));
		assertEquals(ObjectType.NOTCH_FEATURE, merged.getType());
		// At each sampled angle the merged outline is as deep into the tube as the deeper part.
		Vector<Vec3> union = a.unroll(merged);
		for (int k = 0; k < 64; k++)
			assertEquals(depth(parts, a.circumference() * k / 64, a), depth(union, a.circumference() * k / 64, a), 1e-6);

		// A thin tube passing through a thick one's side cuts a hole on each side.
		ObjectInfo thick = tube(w, "Thick", 2, new Vec3(20, 0, 0), new Vec3(30, 0, 0));
		// The thin tube, of radius 0.25, runs along z through the thick one at x = 25, y = 0.
		tube(w, "Thin", 0.5, new Vec3(25, 0, -3), new Vec3(25, 0, 3));
		w.setSelection(thick);
		w.notchIntersectionsCommand();
		// Passing through gives one hole on each side of the thick tube, and each hole's points
		// lie 0.25 from the thin tube's axis.
		assertEquals(2, thick.getChildren().length);
		for (ObjectInfo hole : thick.getChildren())
			for (Vec3 p : NotchIntersections.worldPoints(hole))
				assertEquals(0.25, Math.hypot(p.x - 25, p.y), 1e-6);
	}

	static double depth(Vector<Vec3> outline, double y, TubePath a)
	{
		// Stays at MAX_VALUE when no point lies at that angle.
		double x = Double.MAX_VALUE;
		for (Vec3 p : outline)
			if (Math.abs(Math.IEEEremainder(p.y - y, a.circumference())) < 1e-6)
				x = Math.min(x, p.x);
		return x;
	}

	@Test
	void bendMarkersAndTabsShowInTheNotchGCodeAndPDF(@TempDir Path dir) throws Exception
	{
		ADSWindow w = window(dir);
		ObjectInfo arc = tube(w, "Arc_1", 1.75, new Vec3(-5, 0, 0), new Vec3(5, 0, 0), new Vec3(10, -5, 0));
		w.setSelection(arc);
		w.notchTubeEndsOuterCommand();
		w.addBendMarkerEngraveCommand();
		ObjectInfo marker = child(arc, "Bend Marker 1");
		assertEquals(ObjectType.NOTCH_BEND_MARKER_ENGRAVE, marker.getType());
		Vec3 ends[] = NotchIntersections.worldPoints(marker);
		assertEquals(0.5, ends[0].distance(ends[1]), 1e-9);
		// A 45° turn with bend radius 6 starts 6·tan(π/8) ≈ 2.485 before the corner at length 10,
		// so the marker's middle unrolls to about 7.515, at zero around.
		assertClose(new Vec3(10 - 6 * Math.tan(Math.PI / 8), 0, 0), new TubePath(arc).unroll(ends[0].midPoint(ends[1])));
		w.setSelection(child(arc, "Last End Notch"));
		w.addTabsToNotchCommand();
		ObjectInfo tabs[] = child(arc, "Last End Notch").getChildren();
		assertEquals(4, tabs.length);
		for (ObjectInfo tab : tabs)
		{
			Vec3 gap[] = NotchIntersections.worldPoints(tab);
			// Each tab leaves a 0.125 gap in the notch's path.
			assertEquals(0.125, gap[0].distance(gap[1]), 1e-3);
		}
		// The result maps each tube to its unrolled notches in cutting order, and that order is
		// checked below.
		Vector<UnrolledNotch> unrolled = new ExportTubeNotchGCode(w).exportArcTubeGCode(5.5, true, -1, null).get(arc);
		assertEquals("First End Notch", unrolled.elementAt(0).notch.getName());
		assertEquals(marker, unrolled.elementAt(1).notch);
		String g = read(new File(dir.toFile(), "Job/tubenotches/parts/Arc_1.gcode"));
		// One cut for the first end, one line for the marker, five cuts between the four tabs.
		assertEquals(7, count(g, "M3"));
		assertEquals(7, count(g, "M5"));
		// The marker's middle, 13.0147, is its unrolled 7.5147 plus 5.5, the first export
		// argument. Its ends lie 0.25 either side, across the marker's 0.5 length.
		assertTrue(g.contains("G0 X12.7647 Y0.0000\nM3\nG1 X13.2647 Y0.0000\nM5\n"), g);
		w.exportArcTubeNotchPDF();
		assertEquals(1, Loader.loadPDF(new File(dir.toFile(), "Job/tubenotches/Job_notches.pdf")).getNumberOfPages());
	}

	@Test
	void bendGCodeFeedsTurnsAndBendsEachTube(@TempDir Path dir) throws Exception
	{
		ADSWindow w = window(dir);
		tube(w, "Flat", 1.75, new Vec3(-5, 0, 0), new Vec3(5, 0, 0), new Vec3(10, -5, 0));
		tube(w, "Twisted", 1.75, new Vec3(0, 0, 0), new Vec3(20, 0, 0), new Vec3(20, 20, 0), new Vec3(20, 20, 20));
		new ExportTubeBendGCode(w, true);
		// The feed 7.5147 is 10 - 2.4853, up to the start of the bend, and C45 is the 45° turn.
		// The last feed is the second leg √50 ≈ 7.0711 minus 2.4853, which is 4.5858.
		assertTrue(read(new File(dir.toFile(), "Job/tubebends/parts/Flat.gcode")).endsWith("G1 Y7.5147 B0.0000 C45.0000\nG1 Y4.5858\nM30\n"));
		// With 90° bends the tangent length is 6·tan(π/4) = 6. The feeds are therefore 20 - 6 =
		// 14, then 20 - 12 = 8, then 14. B90 appears because the second bend lies in a turned
		// plane.
		assertTrue(read(new File(dir.toFile(), "Job/tubebends/parts/Twisted.gcode"))
				.endsWith("G1 Y14.0000 B0.0000 C90.0000\nG1 Y8.0000 B90.0000 C90.0000\nG1 Y14.0000\nM30\n"));
		w.exportArcTubeBendPDF();
		assertEquals(2, Loader.loadPDF(new File(dir.toFile(), "Job/tubebends/Job_bends.pdf")).getNumberOfPages());
	}

	@Test
	void flattenedPlatesAreCutSideBySide(@TempDir Path dir) throws Exception
	{
		ADSWindow w = window(dir);
		ObjectInfo plates[] = new ObjectInfo[2];
		for (int i = 0; i < 2; i++)
		{
			Vec3 v[] = {new Vec3(-1.15, -1.15, 0), new Vec3(-1.15, 1.15, 0), new Vec3(1.15, 1.15, 0), new Vec3(1.15, -1.15, 0)};
			Curve plate = new Curve(v, new float[4], 0, true);
			// plate1 has no thickness, as a closed outline imported from a STEP file.
			if (i == 0)
				plate.setPlateMaterialThickness(0.25);
			CoordinateSystem coords = new CoordinateSystem();
			coords.setOrigin(new Vec3(0, 1.2, 0));
			coords.setOrientation(15, 100, 0);
			plates[i] = new ObjectInfo(plate, coords, "plate" + i);
			w.addObjectFast(plates[i], null);
		}
		w.setSelection(plates[0]);
		// Only plates[0] is selected, so only it is given layout coordinates.
		w.flattenPlateCommand();
		CoordinateSystem layout = plates[0].getLayoutCoords();
		Vec3 flat[] = new Vec3[4];
		for (int i = 0; i < 4; i++)
		{
			flat[i] = layout.fromLocal().times(((Curve) plates[0].getObject()).getVertexPositions()[i]);
			assertEquals(0, flat[i].z, 1e-9);
			if (i > 0)
				assertEquals(2.3, flat[i].distance(flat[i - 1]), 1e-9);
		}
		// The first edge lies along +x with length 2.3.
		assertClose(new Vec3(2.3, 0, 0), flat[1].minus(flat[0]));
		// The flat outline is moved so that its lowest x and y are both 0.
		assertEquals(0, Math.min(flat[0].x, flat[2].x), 1e-9);
		assertEquals(0, Math.min(flat[0].y, flat[2].y), 1e-9);
		assertEquals(null, plates[1].getLayoutCoords());
		new ExportPolyTableGCode().exportGroupGCodeHeadless(w);
		// The flat square is cut from corner to corner, on its own and 2.3 + 0.5 along in the group.
		String corner = "X(0\\.0|2\\.3)000 Y(0\\.0|2\\.3)000\n", shifted = "X(2\\.8|5\\.1)000 Y(0\\.0|2\\.3)000\n";
		String part = read(new File(dir.toFile(), "Job/platecuts/parts/plate1.gcode"));
		// The expected file is a header, G20 G90, a rapid to a corner, M3, four G1 moves round the
		// square, then M5 and M30.
		assertTrue(part.matches("\\(Plate: plate1\\)\nG20 G90\nG0 " + corner + "M3\n(G1 " + corner + "){4}M5\nM30\n"), part);
		String group = read(new File(dir.toFile(), "Job/platecuts/Job.gcode"));
		// (?s) lets .* span newlines, so other plates' output may come first in the group file.
		assertTrue(group.matches("(?s).*\\(Plate: plate1\\)\nG0 " + shifted + "M3\n(G1 " + shifted + "){4}M5\nM30\n"), group);
	}
}
