package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;
import brinetro.translators.step.model.STEPEntity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Curves (lines, polylines, circles, ellipses, trimmed curves, B-splines) as Curve objects
 * through their sampled points.
 */
class CurveImporter
{
    private CurveImporter() {}

    /**
     * BOUNDED_CURVE is the first type of a complex (rational) B-spline curve.
     */
    static boolean isSupportedCurveType(String type)
    {
        return Arrays.asList("LINE", "POLYLINE", "CIRCLE", "ELLIPSE", "TRIMMED_CURVE", "B_SPLINE_CURVE_WITH_KNOTS",
                "BOUNDED_CURVE", "B_SPLINE_CURVE").contains(type);
    }

    /**
     * A Curve through the curve's points, closed (without the repeated point) when it ends where
     * it starts; null with fewer than two points.
     */
    static ObjectInfo createObjectFromCurve(STEPEntity e, Map<String, STEPEntity> entities, String name, Object a, Object b, CoordinateSystem coords)
    {
        List<Vec3> pts = STEPImporterUtils.curvePoints(e, entities);
        boolean closed = pts.size() > 3 && pts.get(0).distance(pts.get(pts.size() - 1)) < 1e-9;
        if (closed)
            pts.remove(pts.size() - 1);
        if (pts.size() < 2)
            return null;
        float[] smoothness = new float[pts.size()];
        Arrays.fill(smoothness, 1.0f);
        return new ObjectInfo(new Curve(pts.toArray(new Vec3[0]), smoothness, 2, closed), coords.duplicate(), name);
    }
}
