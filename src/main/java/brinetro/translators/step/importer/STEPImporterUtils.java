package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;
import brinetro.translators.step.model.STEPEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Readers shared by the STEP importers: references, numbers, points, placements, curves sampled
 * into points, surfaces evaluated on grids, and the lists a TriangleMesh is built from.
 */
public class STEPImporterUtils
{
    private static final double TWO_PI = 2 * Math.PI;

    private STEPImporterUtils() {}

    /**
     * The entity a parameter refers to, or null.
     */
    static STEPEntity ref(Object param, Map<String, STEPEntity> entities)
    {
        return param instanceof String ? entities.get(param) : null;
    }

    /**
     * The entities a parameter (a reference or a list, nested or not) refers to, in order.
     */
    static List<STEPEntity> refs(Object param, Map<String, STEPEntity> entities)
    {
        List<STEPEntity> result = new ArrayList<>();
        if (param instanceof List)
        {
            for (Object o : (List<?>) param)
                result.addAll(refs(o, entities));
        }
        else if (ref(param, entities) != null)
            result.add(ref(param, entities));
        return result;
    }

    /**
     * A number parameter, or 0 when it is none.
     */
    public static double num(Object param)
    {
        try
        {
            return Double.parseDouble((String) param);
        }
        catch (RuntimeException e)
        {
            return 0;
        }
    }

    static double[] nums(Object list)
    {
        List<?> l = list instanceof List ? (List<?>) list : Collections.emptyList();
        double[] d = new double[l.size()];
        for (int i = 0; i < d.length; i++)
            d[i] = num(l.get(i));
        return d;
    }

    /**
     * The position of a CARTESIAN_POINT (2D points get z = 0) or VERTEX_POINT, or null.
     */
    static Vec3 point(STEPEntity p, Map<String, STEPEntity> entities)
    {
        if (p == null)
            return null;
        if ("VERTEX_POINT".equals(p.getType()))
            return point(ref(p.getParameter(1), entities), entities);
        double[] c = Arrays.copyOf(nums(p.getParameter(1)), 3);
        return new Vec3(c[0], c[1], c[2]);
    }

    /**
     * A DIRECTION as a unit vector, a VECTOR as its direction times its magnitude, or def.
     */
    static Vec3 dir(STEPEntity d, Map<String, STEPEntity> entities, Vec3 def)
    {
        if (d == null)
            return def;
        if ("VECTOR".equals(d.getType()))
            return dir(ref(d.getParameter(1), entities), entities, def).times(num(d.getParameter(2)));
        double[] c = Arrays.copyOf(nums(d.getParameter(1)), 3);
        Vec3 v = new Vec3(c[0], c[1], c[2]);
        v.normalize();
        return v.length() > 0 ? v : def;
    }

    /**
     * An AXIS2_PLACEMENT_3D (or AXIS1_PLACEMENT): origin (param 1), z (param 2, default +z) and the
     * reference x direction (param 3, default +x); y is z x x.
     */
    static CoordinateSystem extractCoordinateSystem(STEPEntity placement, Map<String, STEPEntity> entities)
    {
        if (placement == null)
            return new CoordinateSystem();
        Vec3 origin = point(ref(placement.getParameter(1), entities), entities);
        Vec3 z = new Vec3(0, 0, 1), x = new Vec3(1, 0, 0);
        if ("AXIS2_PLACEMENT_2D".equals(placement.getType()))
            x = dir(ref(placement.getParameter(2), entities), entities, x);
        else
        {
            z = dir(ref(placement.getParameter(2), entities), entities, z);
            x = dir(ref(placement.getParameter(3), entities), entities, x);
        }
        return new CoordinateSystem(origin == null ? new Vec3() : origin, z, z.cross(x));
    }

    /**
     * The placement as {origin, x, y, z}.
     */
    static Vec3[] frame(STEPEntity placement, Map<String, STEPEntity> entities)
    {
        CoordinateSystem cs = extractCoordinateSystem(placement, entities);
        Vec3 y = cs.getUpDirection(), z = cs.getZDirection();
        return new Vec3[] {cs.getOrigin(), y.cross(z), y, z};
    }

    /**
     * The points of a curve: polylines as given, composite curves segment by segment, trimmed
     * curves between their trims, other curves sampled over their whole range (32 points per
     * full circle or B-spline span). Closed curves repeat their first point at the end.
     */
    public static List<Vec3> curvePoints(STEPEntity c, Map<String, STEPEntity> entities)
    {
        List<Vec3> pts = new ArrayList<>();
        String t = c == null ? "" : c.getType();
        if (t.equals("POLYLINE"))
        {
            for (STEPEntity p : refs(c.getParameter(1), entities))
                pts.add(point(p, entities));
        }
        else if (t.equals("TRIMMED_CURVE"))
        {
            STEPEntity basis = ref(c.getParameter(1), entities);
            return segment(basis, entities, trim(c.getParameter(2), entities), trim(c.getParameter(3), entities), !".F.".equals(c.getParameter(4)));
        }
        else if (t.endsWith("SURFACE_CURVE") || t.equals("SEAM_CURVE") || t.equals("INTERSECTION_CURVE"))
            return curvePoints(ref(c.getParameter(1), entities), entities);
        else if (t.endsWith("COMPOSITE_CURVE") || t.endsWith("BOUNDARY_CURVE"))
        {
            for (STEPEntity seg : refs(c.getParameter(1), entities))
            {
                List<Vec3> s = curvePoints(ref(seg.getParameter(2), entities), entities);
                if (".F.".equals(seg.getParameter(1)))
                    Collections.reverse(s);
                pts.addAll(s);
            }
        }
        else if (t.equals("PCURVE"))
        {
            // The 2D curve of its DEFINITIONAL_REPRESENTATION, carried onto the basis surface.
            STEPEntity rep = ref(c.getParameter(2), entities);
            List<STEPEntity> items = rep == null ? new ArrayList<>() : refs(rep.getParameter(1), entities);
            List<Vec3> uv = items.isEmpty() ? pts : curvePoints(items.get(0), entities);
            double[] us = new double[uv.size()], vs = new double[uv.size()];
            for (int i = 0; i < us.length; i++)
            {
                us[i] = uv.get(i).x;
                vs[i] = uv.get(i).y;
            }
            Vec3[] s = surfacePoints(ref(c.getParameter(1), entities), entities, us, vs);
            if (s != null)
                Collections.addAll(pts, s);
        }
        else
        {
            double[] r = range(c, entities);
            if (r != null)
                return sample(c, entities, r[0], r[1]);
        }
        pts.removeIf(p -> p == null);
        return pts;
    }

    /**
     * A trim of a TRIMMED_CURVE: its point when it has one, else its parameter value.
     */
    private static Object trim(Object trim, Map<String, STEPEntity> entities)
    {
        Object value = null;
        if (trim instanceof List)
            for (Object o : (List<?>) trim)
            {
                Vec3 p = point(ref(o, entities), entities);
                if (p != null)
                    return p;
                value = num(o);
            }
        return value == null ? 0.0 : value;
    }

    /**
     * The part of the curve from a to b (each a point on it or a parameter value), along the
     * curve's direction when sense is true. Points given as ends are kept exactly.
     */
    static List<Vec3> segment(STEPEntity c, Map<String, STEPEntity> entities, Object a, Object b, boolean sense)
    {
        while (c != null && (c.getType().endsWith("SURFACE_CURVE") || c.getType().equals("SEAM_CURVE")))
            c = ref(c.getParameter(1), entities);
        if (c == null || range(c, entities) == null)
        {
            List<Vec3> pts = new ArrayList<>();
            if (a instanceof Vec3 && b instanceof Vec3)
                Collections.addAll(pts, (Vec3) a, (Vec3) b);
            return pts;
        }
        double t1 = a instanceof Vec3 ? param(c, entities, (Vec3) a) : (Double) a;
        double t2 = b instanceof Vec3 ? param(c, entities, (Vec3) b) : (Double) b;
        if (isConic(c))
        {
            double d = ((sense ? t2 - t1 : t1 - t2) % TWO_PI + TWO_PI) % TWO_PI;
            if (d < 1e-9)
                d = TWO_PI;
            t2 = sense ? t1 + d : t1 - d;
        }
        List<Vec3> pts = sample(c, entities, t1, t2);
        if (a instanceof Vec3)
            pts.set(0, (Vec3) a);
        if (b instanceof Vec3)
            pts.set(pts.size() - 1, (Vec3) b);
        return pts;
    }

    private static boolean isConic(STEPEntity c)
    {
        return c.getType().equals("CIRCLE") || c.getType().equals("ELLIPSE");
    }

    /**
     * The natural parameter range of a curve that can be evaluated, else null. A LINE runs over
     * its vector, from 0 to 1.
     */
    private static double[] range(STEPEntity c, Map<String, STEPEntity> entities)
    {
        String t = c.getType();
        if (t.equals("LINE"))
            return new double[] {0, 1};
        if (isConic(c))
            return new double[] {0, TWO_PI};
        if (t.equals("POLYLINE"))
        {
            int n = refs(c.getParameter(1), entities).size();
            return n > 1 ? new double[] {0, n - 1} : null;
        }
        List<Object> p = bspline(c, "B_SPLINE_CURVE", "B_SPLINE_CURVE_WITH_KNOTS");
        if (p == null || p.size() < 7)
            return null;
        double[] u = knots(p.get(5), p.get(6));
        int deg = (int) num(p.get(0));
        return u.length > 2 * deg + 1 ? new double[] {u[deg], u[u.length - 1 - deg]} : null;
    }

    /**
     * Evaluates the curve from t1 to t2 in steps: one for a line, 32 per full turn of a conic or
     * per B-spline span, one per polyline segment.
     */
    private static List<Vec3> sample(STEPEntity c, Map<String, STEPEntity> entities, double t1, double t2)
    {
        double[] r = range(c, entities);
        double spans = c.getType().equals("LINE") ? 1 : isConic(c) ? 32 * Math.abs(t2 - t1) / TWO_PI
                : c.getType().equals("POLYLINE") ? Math.abs(t2 - t1) : 32 * Math.abs(t2 - t1) / (r[1] - r[0]) * spans(c);
        int n = Math.max(1, (int) Math.ceil(spans - 1e-9));
        double[] ts = new double[n + 1];
        for (int i = 0; i <= n; i++)
            ts[i] = t1 + (t2 - t1) * i / n;
        List<Vec3> pts = new ArrayList<>();
        Collections.addAll(pts, eval(c, entities, ts));
        return pts;
    }

    private static int spans(STEPEntity c)
    {
        List<Object> p = bspline(c, "B_SPLINE_CURVE", "B_SPLINE_CURVE_WITH_KNOTS");
        return Math.max(1, nums(p.get(6)).length - 1);
    }

    /**
     * The parameter of the curve point nearest to p.
     */
    private static double param(STEPEntity c, Map<String, STEPEntity> entities, Vec3 p)
    {
        if (c.getType().equals("LINE"))
        {
            Vec3 v = dir(ref(c.getParameter(2), entities), entities, new Vec3(1, 0, 0));
            Vec3 o = point(ref(c.getParameter(1), entities), entities);
            return o == null ? 0 : p.minus(o).dot(v) / v.dot(v);
        }
        if (isConic(c))
        {
            Vec3[] f = frame(ref(c.getParameter(1), entities), entities);
            Vec3 d = p.minus(f[0]);
            double a = num(c.getParameter(2)), b = c.getType().equals("ELLIPSE") ? num(c.getParameter(3)) : a;
            return Math.atan2(d.dot(f[2]) / b, d.dot(f[1]) / a);
        }
        double[] r = range(c, entities);
        double[] ts = new double[513];
        for (int i = 0; i < ts.length; i++)
            ts[i] = r[0] + (r[1] - r[0]) * i / (ts.length - 1);
        Vec3[] pts = eval(c, entities, ts);
        int best = 0;
        for (int i = 1; i < pts.length; i++)
            if (pts[i].distance(p) < pts[best].distance(p))
                best = i;
        return ts[best];
    }

    /**
     * The points of an evaluable curve (see range) at the parameters ts.
     */
    private static Vec3[] eval(STEPEntity c, Map<String, STEPEntity> entities, double[] ts)
    {
        Vec3[] out = new Vec3[ts.length];
        String type = c.getType();
        if (type.equals("LINE") || type.equals("POLYLINE"))
        {
            List<Vec3> pts = new ArrayList<>();
            if (type.equals("LINE"))
            {
                Vec3 o = point(ref(c.getParameter(1), entities), entities);
                o = o == null ? new Vec3() : o;
                Collections.addAll(pts, o, o.plus(dir(ref(c.getParameter(2), entities), entities, new Vec3())));
            }
            else
                for (STEPEntity p : refs(c.getParameter(1), entities))
                    pts.add(point(p, entities));
            for (int i = 0; i < ts.length; i++)
            {
                int k = Math.max(0, Math.min(pts.size() - 2, (int) Math.floor(ts[i])));
                double f = ts[i] - k;
                out[i] = pts.get(k).times(1 - f).plus(pts.get(k + 1).times(f));
            }
            return out;
        }
        if (isConic(c))
        {
            Vec3[] f = frame(ref(c.getParameter(1), entities), entities);
            double a = num(c.getParameter(2)), b = type.equals("ELLIPSE") ? num(c.getParameter(3)) : a;
            for (int i = 0; i < ts.length; i++)
                out[i] = f[0].plus(f[1].times(a * Math.cos(ts[i]))).plus(f[2].times(b * Math.sin(ts[i])));
            return out;
        }
        List<Object> p = bspline(c, "B_SPLINE_CURVE", "B_SPLINE_CURVE_WITH_KNOTS");
        int deg = (int) num(p.get(0));
        List<STEPEntity> cps = refs(p.get(1), entities);
        double[] u = knots(p.get(5), p.get(6));
        List<Object> rational = c.getParametersForType("RATIONAL_B_SPLINE_CURVE");
        double[] w = rational == null ? null : nums(rational.get(0));
        for (int i = 0; i < ts.length; i++)
        {
            double[] n = basis(u, deg, cps.size(), ts[i]);
            Vec3 sum = new Vec3();
            double weight = 0;
            for (int j = 0; j < cps.size(); j++)
            {
                double nw = n[j] * (w == null || j >= w.length ? 1 : w[j]);
                sum.add(point(cps.get(j), entities).times(nw));
                weight += nw;
            }
            out[i] = sum.times(1 / weight);
        }
        return out;
    }

    /**
     * The B-spline attributes after the name, the same for a simple instance of the type with
     * knots and for a complex instance: degree(s), control points, form and flags, then the
     * multiplicities, knots and knot type. Null when the entity is no such B-spline.
     */
    static List<Object> bspline(STEPEntity e, String base, String withKnots)
    {
        List<Object> a = e.getParametersForType(base), b = e.getParametersForType(withKnots);
        if (a != null && b != null)
        {
            List<Object> l = new ArrayList<>(a);
            l.addAll(b);
            return l;
        }
        return b == null ? null : b.subList(1, b.size());
    }

    /**
     * The knot vector with each knot repeated by its multiplicity.
     */
    private static double[] knots(Object mults, Object knots)
    {
        double[] m = nums(mults), k = nums(knots);
        List<Double> u = new ArrayList<>();
        for (int i = 0; i < k.length && i < m.length; i++)
            for (int j = 0; j < (int) m[i]; j++)
                u.add(k[i]);
        double[] r = new double[u.size()];
        for (int i = 0; i < r.length; i++)
            r[i] = u.get(i);
        return r;
    }

    /**
     * The n B-spline basis functions of degree p over the knots u at t (Cox-de Boor).
     */
    private static double[] basis(double[] u, int p, int n, double t)
    {
        double lo = u[p], hi = u[u.length - 1 - p];
        t = Math.max(lo, Math.min(hi - 1e-10 * (hi - lo), t));
        double[] b = new double[u.length - 1];
        for (int i = 0; i < b.length; i++)
            b[i] = t >= u[i] && t < u[i + 1] ? 1 : 0;
        for (int k = 1; k <= p; k++)
            for (int i = 0; i + k < b.length; i++)
            {
                double l = u[i + k] > u[i] ? (t - u[i]) / (u[i + k] - u[i]) * b[i] : 0;
                double r = u[i + k + 1] > u[i + 1] ? (u[i + k + 1] - t) / (u[i + k + 1] - u[i + 1]) * b[i + 1] : 0;
                b[i] = l + r;
            }
        return Arrays.copyOf(b, n);
    }

    /**
     * The control points of a B-spline surface by rows, or null.
     */
    static Vec3[][] controlNet(STEPEntity s, Map<String, STEPEntity> entities)
    {
        List<Object> p = bspline(s, "B_SPLINE_SURFACE", "B_SPLINE_SURFACE_WITH_KNOTS");
        if (p == null || p.size() < 11 || !(p.get(2) instanceof List))
            return null;
        List<?> rows = (List<?>) p.get(2);
        Vec3[][] net = new Vec3[rows.size()][];
        for (int i = 0; i < net.length; i++)
        {
            List<STEPEntity> row = refs(rows.get(i), entities);
            net[i] = new Vec3[row.size()];
            for (int j = 0; j < net[i].length; j++)
                net[i][j] = point(row.get(j), entities);
        }
        return net;
    }

    /**
     * Points of a surface at the parameter pairs (us[i], vs[i]): a plane, a cylindrical, conical,
     * spherical or toroidal surface (angles in radians), a TORUS, or a B-spline surface (rational
     * when it has weights). Null for other surfaces.
     */
    static Vec3[] surfacePoints(STEPEntity s, Map<String, STEPEntity> entities, double[] us, double[] vs)
    {
        if (s == null)
            return null;
        String t = s.getType();
        Vec3[] out = new Vec3[us.length];
        Vec3[][] net = controlNet(s, entities);
        if (net != null)
        {
            if (surfaceRange(s, entities) == null)
                return null;
            List<Object> p = bspline(s, "B_SPLINE_SURFACE", "B_SPLINE_SURFACE_WITH_KNOTS");
            int pu = (int) num(p.get(0)), pv = (int) num(p.get(1));
            double[] ku = knots(p.get(7), p.get(9)), kv = knots(p.get(8), p.get(10));
            List<Object> rational = s.getParametersForType("RATIONAL_B_SPLINE_SURFACE");
            List<?> w = rational == null || !(rational.get(0) instanceof List) ? null : (List<?>) rational.get(0);
            for (int k = 0; k < us.length; k++)
            {
                double[] nu = basis(ku, pu, net.length, us[k]), nv = basis(kv, pv, net[0].length, vs[k]);
                Vec3 sum = new Vec3();
                double weight = 0;
                for (int i = 0; i < net.length; i++)
                    for (int j = 0; j < net[i].length && j < nv.length; j++)
                    {
                        double nw = nu[i] * nv[j] * (w == null ? 1 : nums(w.get(i))[j]);
                        sum.add(net[i][j].times(nw));
                        weight += nw;
                    }
                out[k] = sum.times(1 / weight);
            }
            return out;
        }
        Vec3[] f = frame(ref(s.getParameter(1), entities), entities);
        double r = num(s.getParameter(2)), r2 = num(s.getParameter(3));
        for (int k = 0; k < us.length; k++)
        {
            double u = us[k], v = vs[k], rho, h;
            if (t.equals("PLANE"))
            {
                out[k] = f[0].plus(f[1].times(u)).plus(f[2].times(v));
                continue;
            }
            else if (t.equals("CYLINDRICAL_SURFACE"))
            {
                rho = r;
                h = v;
            }
            else if (t.equals("CONICAL_SURFACE"))
            {
                rho = r + v * Math.tan(r2);
                h = v;
            }
            else if (t.equals("SPHERICAL_SURFACE"))
            {
                rho = r * Math.cos(v);
                h = r * Math.sin(v);
            }
            else if (t.endsWith("TOROIDAL_SURFACE") || t.equals("TORUS"))
            {
                rho = r + r2 * Math.cos(v);
                h = r2 * Math.sin(v);
            }
            else
                return null;
            out[k] = f[0].plus(f[1].times(rho * Math.cos(u))).plus(f[2].times(rho * Math.sin(u))).plus(f[3].times(h));
        }
        return out;
    }

    /**
     * The whole parameter range {u1, u2, v1, v2} of a closed or B-spline surface, else null.
     */
    static double[] surfaceRange(STEPEntity s, Map<String, STEPEntity> entities)
    {
        String t = s.getType();
        List<Object> p = bspline(s, "B_SPLINE_SURFACE", "B_SPLINE_SURFACE_WITH_KNOTS");
        if (p != null && p.size() >= 11)
        {
            int pu = (int) num(p.get(0)), pv = (int) num(p.get(1));
            double[] ku = knots(p.get(7), p.get(9)), kv = knots(p.get(8), p.get(10));
            if (ku.length > 2 * pu + 1 && kv.length > 2 * pv + 1)
                return new double[] {ku[pu], ku[ku.length - 1 - pu], kv[pv], kv[kv.length - 1 - pv]};
        }
        if (t.equals("SPHERICAL_SURFACE"))
            return new double[] {0, TWO_PI, -Math.PI / 2, Math.PI / 2};
        if (t.endsWith("TOROIDAL_SURFACE") || t.equals("TORUS"))
            return new double[] {0, TWO_PI, 0, TWO_PI};
        return null;
    }

    /**
     * Adds the surface over the range {u1, u2, v1, v2} as a grid: 32 steps per full turn of an
     * angle, one step along a length, 8 per B-spline span. False when it cannot be evaluated.
     */
    static boolean addSurface(STEPEntity s, Map<String, STEPEntity> entities, double[] r, List<Vec3> v, List<int[]> f)
    {
        if (s == null || r == null)
            return false;
        String t = s.getType();
        Vec3[][] net = controlNet(s, entities);
        boolean torus = t.endsWith("TOROIDAL_SURFACE") || t.equals("TORUS");
        int nu = turns(r[1] - r[0], torus || t.endsWith("CAL_SURFACE")), nv = turns(r[3] - r[2], torus || t.equals("SPHERICAL_SURFACE"));
        if (net != null)
        {
            List<Object> p = bspline(s, "B_SPLINE_SURFACE", "B_SPLINE_SURFACE_WITH_KNOTS");
            nu = 8 * Math.max(1, net.length - (int) num(p.get(0)));
            nv = 8 * Math.max(1, net[0].length - (int) num(p.get(1)));
        }
        double[] us = new double[(nu + 1) * (nv + 1)], vs = new double[us.length];
        for (int i = 0; i <= nu; i++)
            for (int j = 0; j <= nv; j++)
            {
                us[i * (nv + 1) + j] = r[0] + (r[1] - r[0]) * i / nu;
                vs[i * (nv + 1) + j] = r[2] + (r[3] - r[2]) * j / nv;
            }
        Vec3[] g = surfacePoints(s, entities, us, vs);
        if (g == null)
            return false;
        addGrid(v, f, g, nu + 1, nv + 1);
        return true;
    }

    private static int turns(double angle, boolean isAngle)
    {
        return isAngle ? Math.max(1, (int) Math.ceil(32 * Math.abs(angle) / TWO_PI - 1e-9)) : 1;
    }

    /**
     * Adds a grid of points, row by row, as two triangles per cell.
     */
    static void addGrid(List<Vec3> v, List<int[]> f, Vec3[] g, int rows, int cols)
    {
        int base = v.size();
        Collections.addAll(v, g);
        for (int i = 0; i + 1 < rows; i++)
            for (int j = 0; j + 1 < cols; j++)
            {
                int a = base + i * cols + j, b = a + cols;
                f.add(new int[] {a, b, b + 1});
                f.add(new int[] {a, b + 1, a + 1});
            }
    }

    /**
     * Adds a polygon as a fan of triangles from its first point, leaving out repeated points.
     */
    static void addFan(List<Vec3> v, List<int[]> f, List<Vec3> loop)
    {
        List<Vec3> pts = new ArrayList<>();
        for (Vec3 p : loop)
            if (p != null && (pts.isEmpty() || p.distance(pts.get(pts.size() - 1)) > 1e-9))
                pts.add(p);
        if (pts.size() > 1 && pts.get(0).distance(pts.get(pts.size() - 1)) <= 1e-9)
            pts.remove(pts.size() - 1);
        int base = v.size();
        v.addAll(pts);
        for (int i = 2; i < pts.size(); i++)
            f.add(new int[] {base, base + i - 1, base + i});
    }

    /**
     * A TriangleMesh object of the points and faces, or null when there are no faces.
     */
    static ObjectInfo meshInfo(List<Vec3> v, List<int[]> f, CoordinateSystem coords, String name)
    {
        if (f.isEmpty())
            return null;
        return new ObjectInfo(new TriangleMesh(v.toArray(new Vec3[0]), f.toArray(new int[0][])), coords.duplicate(), name);
    }
}
