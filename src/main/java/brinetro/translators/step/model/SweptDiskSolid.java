package brinetro.translators.step.model;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.ObjectInfo;
import brinetro.translators.step.importer.STEPImporterUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * SWEPT_DISK_SOLID(name, directrix, radius, inner_radius, start, end) as a tube.
 */
public class SweptDiskSolid
{
    private SweptDiskSolid() {}

    /**
     * An ArcObject along the directrix's points, of diameter twice the radius and wall the radius
     * less the inner radius (the whole radius when there is none); null when the directrix gives
     * fewer than two points.
     */
    public static ObjectInfo createObjectFromSweptDiskSolid(STEPEntity e, Map<String, STEPEntity> entities, String name, CoordinateSystem coords)
    {
        Object directrix = e.getParameter(1);
        List<Vec3> pts = STEPImporterUtils.curvePoints(directrix instanceof String ? entities.get(directrix) : null, entities);
        if (pts.size() < 2)
            return null;
        double radius = STEPImporterUtils.num(e.getParameter(2)), inner = STEPImporterUtils.num(e.getParameter(3));
        float[] smoothness = new float[pts.size()];
        Arrays.fill(smoothness, 1.0f);
        ArcObject tube = new ArcObject(pts.toArray(new Vec3[0]), smoothness, 0, false);
        tube.setTubeDiameter(2 * radius);
        tube.setTubeWall(radius - inner);
        return new ObjectInfo(tube, coords.duplicate(), name);
    }
}
