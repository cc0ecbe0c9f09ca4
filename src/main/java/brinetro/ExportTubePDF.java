/*
 * Builds two PDF files with PDFBox from the scene's tubes. The notch file reuses the unrolled
 * outlines from ExportTubeNotchGCode, with no G-code files written. It breaks them into the same
 * strokes as the cutter and draws them at true size on a page per tube. The bend file prints
 * TubePath.bends as text lines. Both call page(), which adds a page with a text header above the
 * drawing area and returns its open content stream.
 */
package brinetro;

import static brinetro.ExportTubeNotchGCode.num;

import brinetro.ExportTubeNotchGCode.UnrolledNotch;
import brinetro.NotchIntersections.TubePath;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * The printed tube sheets: notch templates at true size to wrap around each tube, and bend
 * tables.
 */
public class ExportTubePDF
{
	/**
	 * A PDF point is 1/72 inch, so 72 points per unit draws one unit as one inch; MARGIN is half
	 * an inch and LINE is the text leading.
	 */
	static final float POINTS = 72, MARGIN = 36, LINE = 14;
	static final PDType1Font FONT = new PDType1Font(Standard14Fonts.FontName.HELVETICA);

	/**
	 * tubenotches/<scene name>_notches.pdf: per tube a page with its unrolled surface and notch
	 * outlines at true size (1 unit = 72 points), tab gaps left open.
	 */
	static void notches(ADSWindow window)
	{
		Scene scene = window.getScene();
		// The call only unrolls the notches (writeFiles false); it keys them by tube.
		HashMap<ObjectInfo, Vector<UnrolledNotch>> notches = new ExportTubeNotchGCode(window).exportArcTubeGCode(0, false, -1, null);
		try (PDDocument doc = new PDDocument())
		{
			for (ObjectInfo tube : NotchIntersections.all(scene, NotchIntersections.TUBES))
			{
				TubePath a = new TubePath(tube);
				// E.g. a tube of length 10 and diameter 2 gives w = 720 and h ≈ 6.283 × 72 ≈ 452.4
				// points.
				float w = (float) a.length * POINTS, h = (float) a.circumference() * POINTS;
				String text[] = {"Tube: " + tube.getName(), "Diameter: " + num(2 * a.radius) + "   Length: " + num(a.length),
						"Wrap around the tube: left edge at its first end, bottom edge on its reference side."};
				try (PDPageContentStream cs = page(doc, w + 2 * MARGIN, h + 2 * MARGIN, text))
				{
					cs.setStrokingColor(0.6f);
					cs.addRect(MARGIN, MARGIN, w, h);
					cs.stroke();
					cs.setStrokingColor(0f);
					// The clip keeps shifted copies inside the tube's rectangle; saving and
					// restoring the graphics state ends the clip afterwards.
					cs.saveGraphicsState();
					cs.addRect(MARGIN, MARGIN, w, h);
					cs.clip();
					for (UnrolledNotch un : notches.get(tube))
						for (Vector<Vec3> stroke : ExportTubeNotchGCode.strokes(a, un))
							for (int turn = -1; turn <= 1; turn++)
							{
								for (int i = 0; i < stroke.size(); i++)
								{
									Vec3 p = stroke.elementAt(i);
									float x = MARGIN + (float) p.x * POINTS, y = MARGIN + (float) (p.y + turn * a.circumference()) * POINTS;
									if (i == 0)
										cs.moveTo(x, y);
									else
										cs.lineTo(x, y);
								}
								// Each stroke is stroked on its own, so the gaps between strokes
								// (the tab gaps) stay open.
								cs.stroke();
							}
					cs.restoreGraphicsState();
				}
			}
			doc.save(ExportTubeNotchGCode.output(scene, "tubenotches/" + ExportTubeNotchGCode.baseName(scene) + "_notches.pdf"));
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * tubebends/<scene name>_bends.pdf: per tube a page listing each bend's feed, rotation and
	 * angle.
	 */
	static void bends(ADSWindow window)
	{
		Scene scene = window.getScene();
		try (PDDocument doc = new PDDocument())
		{
			for (ObjectInfo tube : NotchIntersections.all(scene, NotchIntersections.TUBES))
			{
				TubePath a = new TubePath(tube);
				Vector<String> text = new Vector<String>();
				text.addElement("Tube: " + tube.getName());
				text.addElement("Diameter: " + num(2 * a.radius) + "   Bend radius: " + num(a.arc.getBendRadius()) + "   Length: " + num(a.length));
				text.addElement("");
				text.addElement("Bend      Feed      Rotation      Angle");
				Vector<double[]> rows = a.bends();
				for (int i = 0; i < rows.size(); i++)
				{
					double row[] = rows.elementAt(i);
					// A row with one value is the final feed after the last bend, e.g. {3.5}
					// prints "Last      3.5000".
					text.addElement(row.length > 1 ? (i + 1) + "      " + num(row[0]) + "      " + num(row[1]) + "      " + num(row[2]) : "Last      " + num(row[0]));
				}
				// The height passed is Letter height minus the text, and page() adds the text
				// height back, so the page is exactly Letter; the stream is closed at once since
				// nothing else is drawn.
				page(doc, PDRectangle.LETTER.getWidth(), PDRectangle.LETTER.getHeight() - text.size() * LINE, text.toArray(new String[0])).close();
			}
			doc.save(ExportTubeNotchGCode.output(scene, "tubebends/" + ExportTubeNotchGCode.baseName(scene) + "_bends.pdf"));
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * A new page of the size (points), its text lines written from the top left; the stream is
	 * left open for drawing.
	 */
	private static PDPageContentStream page(PDDocument doc, float w, float h, String text[]) throws IOException
	{
		// The page is h plus one LINE per text line, so the text sits above the drawing area.
		PDPage page = new PDPage(new PDRectangle(w, h + text.length * LINE));
		doc.addPage(page);
		PDPageContentStream cs = new PDPageContentStream(doc, page);
		cs.beginText();
		cs.setFont(FONT, 10);
		cs.setLeading(LINE);
		// The first baseline is MARGIN / 2 + LINE below the top, e.g. h = 500 and three lines give
		// a 542-point page and a first baseline at 542 - 18 - 14 = 510.
		cs.newLineAtOffset(MARGIN, h + text.length * LINE - MARGIN / 2 - LINE);
		for (String line : text)
		{
			cs.showText(line);
			// newLine moves down by the leading set above, one LINE per text line.
			cs.newLine();
		}
		cs.endText();
		return cs;
	}
}
