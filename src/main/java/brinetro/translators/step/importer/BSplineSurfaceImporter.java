package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.translators.step.model.STEPEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * B-spline surfaces evaluated on a grid.
 */
class BSplineSurfaceImporter
{
    private BSplineSurfaceImporter() {}

    /**
     * The B_SPLINE_SURFACE_WITH_KNOTS (rational when it has weights) over its whole knot range,
     * 8 grid steps per span; null when it cannot be evaluated.
     */
    static ObjectInfo handleBSplineSurface(Object unused, STEPEntity e, Map<String, STEPEntity> entities, String name, CoordinateSystem coords)
    {
        List<Vec3> v = new ArrayList<>();
        List<int[]> f = new ArrayList<>();
        STEPImporterUtils.addSurface(e, entities, STEPImporterUtils.surfaceRange(e, entities), v, f);
        return STEPImporterUtils.meshInfo(v, f, coords, name);
    }
}
