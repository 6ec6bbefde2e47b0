/*
 * Holds a computed route as ordered steps, each with its own polyline, plus the whole-route
 * polyline and a table of cumulative distances. recompute must run after poly and steps are
 * filled: it builds cum and total from poly, then gives each step a distance interval by snapping
 * the step's last vertex onto the route with alongOf, which reads cum. alongOf projects a point
 * onto every segment and returns the along-route distance of the nearest projection.
 */
package top.bradaro.nav;

import java.util.ArrayList;
import java.util.List;

/**
 * 算好的一条路线。
 */
public class Route {
    /** 一步引导 */
    public static class Step {
        public String instruction = "";   // 指令文本
        public String action = "";        // left/right/straight/roundabout/...
        public String road = "";
        public double distance = 0;       // 米
        public double duration = 0;       // 秒
        public String polylineRaw = "";   // 原始编码折线
        public List<double[]> poly = new ArrayList<double[]>();
        public double cumStart = 0;       // 该步起点在全程的累计长度(米)，由 recompute() 填
        public double cumEnd = 0;         // 该步终点在全程的累计长度(米)
    }

    public final List<Step> steps = new ArrayList<Step>();
    /** 全路线折线 */
    public final List<double[]> poly = new ArrayList<double[]>();
    /** 各顶点累计距离(米)，与 poly 一一对应 */
    public final List<Double> cum = new ArrayList<Double>();
    /** 全程距离(米) */
    public double total = 0;
    /** 全程时长(秒) */
    public double duration = 0;
    /** 红绿灯个数 */
    public int trafficLights = 0;

    /**
     * An out-of-range index gives an empty string or null instead of throwing.
     */
    public String actionOf(int i) { return (i>=0 && i<steps.size()) ? steps.get(i).action : ""; }
    public String instructionOf(int i){ return (i>=0 && i<steps.size()) ? steps.get(i).instruction : ""; }
    public Step step(int i){ return (i>=0 && i<steps.size()) ? steps.get(i) : null; }

    /** 由 poly 重算 cum + total */
    public void recompute() {
        cum.clear();
        // With an empty poly, cum stays empty and the steps' intervals are left untouched.
        if (poly.isEmpty()) { total = 0; return; }
        double acc = 0;
        // cum[i] is the metres from vertex 0 to vertex i; segments of 100 and 50 m give 0, 100,
        // 150.
        cum.add(0.0);
        for (int i = 1; i < poly.size(); i++) {
            double[] a = poly.get(i-1), b = poly.get(i);
            acc += Geo.dist(a[0],a[1],b[0],b[1]);
            cum.add(acc);
        }
        total = acc;
        // 同步给每个 step 填累计区间
        double pre = 0;
        // pre never decreases, so intervals stay ordered even if a step end snaps behind the
        // previous one; a step with no points gets a zero-length interval at pre.
        for (Step s : steps) {
            s.cumStart = pre;
            if (!s.poly.isEmpty()) {
                double[] last = s.poly.get(s.poly.size()-1);
                double e = alongOf(last[0], last[1]); // 该 step 终点在全程的累计距离
                if (e > pre) pre = e;
            }
            s.cumEnd = pre;
        }
        // The last step always ends at total, so the intervals cover the whole route.
        if (!steps.isEmpty()) steps.get(steps.size()-1).cumEnd = total;
    }

    /**
     * 把一个点吸附到 polyline，返回沿线累计距离(米)。返回值 >= 0。
     */
    public double alongOf(double lat, double lng) {
        // cum must match poly, so recompute has to run after poly changes; with fewer than two
        // vertices the loop is skipped and 0 is returned.
        double bestDist = Double.MAX_VALUE;
        double bestAlong = 0;
        for (int i = 1; i < poly.size(); i++) {
            double[] a = poly.get(i-1), b = poly.get(i);
            double[] proj = Geo.projSeg(lat, lng, a[0], a[1], b[0], b[1]);
            // proj[0]=垂距 proj[1]=段内参数
            if (proj[0] < bestDist) {
                bestDist = proj[0];
                double segLen = cum.get(i) - cum.get(i-1);
                // For example a best segment from 100 m to 150 m with parameter 0.4 gives 100 +
                // 0.4 × 50 = 120 m.
                bestAlong = cum.get(i-1) + proj[1] * segLen;
            }
        }
        return bestAlong;
    }

    /** 折线总长(米) */
    public static double lengthOf(List<double[]> list) {
        // Works on any list independently of cum; fewer than two points gives 0.
        double d = 0;
        for (int i = 1; i < list.size(); i++) {
            double[] a = list.get(i-1), b = list.get(i);
            d += Geo.dist(a[0],a[1],b[0],b[1]);
        }
        return d;
    }
}
