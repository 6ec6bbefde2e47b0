/*
 * Tracks one route at a time. start installs a Route and resets progress. Each onPos fix is then
 * converted to GCJ-02 and snapped to the nearest point of the whole polyline. The result becomes
 * along-route distance, the current step, and off-route and arrival events, all returned in a new
 * Pos. Speed, heading, progress and the previous fix persist between calls, so fixes are expected
 * in time order; the static lane, wording and formatting helpers share no state with the tracker.
 */
package top.bradaro.nav;

import java.util.Locale;

/**
 * 导航核心算法：GNSS 投影 + 偏航/到达检测 + 车道灯引导。
 * 状态保存在 NavEngine 实例中；每次定位的结果放 Pos。
 */
public class NavEngine {
  /**
   * Off-route needs OFF_ROUTE_N consecutive fixes farther than OFF_ROUTE_M meters from the line.
   * Arrival fires once fewer than ARRIVE_M meters remain.
   */
  private static final double OFF_ROUTE_M = 60;
  private static final int    OFF_ROUTE_N = 3;
  private static final double ARRIVE_M = 30;
  private static final double BACK_TOLERANCE = 30;

  private Route rt;
  private boolean on = false;
  private boolean arrived = false;
  private double along = 0;
  private int idx = 0;
  private double speed = 0, heading = 0;

  private int offCount = 0;
  private double offDist = 0;

  /**
   * The previous fix, in GCJ-02 with its timestamp, is used to estimate speed and heading when the
   * signal lacks them. start clears only hasLast.
   */
  private boolean hasLast = false;
  private double lastLat = 0, lastLng = 0;
  private long   lastTs = 0;

  /* ---------- 生命周期 ---------- */

  public void start(Route rt) {
    this.rt = rt;
    this.on = true;
    arrived = false;
    along = 0;
    idx = 0;
    speed = 0;
    offCount = 0;
    offDist = 0;
    hasLast = false;
    if (rt != null) rt.recompute();
  }

  public void stop() { on = false; }

  public boolean isOn() { return on; }
  public boolean isArrived() { return arrived; }
  public Route route() { return rt; }
  public int idx() { return idx; }
  public double speed() { return speed; }
  public double heading() { return heading; }
  public double along() { return along; }
  public double offDist() { return offDist; }

  /* ---------- 核心 onPos ---------- */

  /**
   * 传入 WGS-84 lat/lng + 信号速度/航向。引擎内部转 GCJ-02 再计算。
   *
   * @return Pos (valid=false 表示未在导航或路线无效，调用方应忽略本次)
   */
  public Pos onPos(double wgsLat, double wgsLng, long ts, double sigSpeed, double sigHeading) {
    Pos out = new Pos();
    // At least two vertices are needed to form a segment; otherwise the returned Pos keeps valid =
    // false.
    if (!on || rt == null || rt.poly.size() < 2) return out;

    // WGS-84 → GCJ-02
    Geo.LL g = Geo.wgs2gcj(wgsLat, wgsLng);
    double lat = g.lat, lng = g.lng;
    out.latGcj = lat;
    out.lngGcj = lng;

    // 1) 速度：信号有效用信号；否则按两次定位的位移估算
    if (sigSpeed > 0.5) {
      speed = sigSpeed;
    } else if (hasLast && lastTs > 0) {
      // Fallback speed is displacement over elapsed time in km/h, e.g. 10 m over 1 s gives 36.
      // Gaps of 0.4 s or less, or jumps of 500 m or more, keep the previous speed.
      double dt = (ts - lastTs) / 1000.0;
      double d = Geo.dist(lastLat, lastLng, lat, lng);
      if (dt > 0.4 && d < 500) {
        speed = d / dt * 3.6;
      }
    }

    // 2) 航向（sigHeading / 两点 bearing）
    if (sigHeading >= 0) heading = sigHeading;
    else if (hasLast && Geo.dist(lastLat, lastLng, lat, lng) > 5) {
      // A negative sigHeading means none was given. A bearing is taken only after moving more than
      // 5 m, so tiny hops leave the last heading in place.
      heading = Geo.bearing(lastLat, lastLng, lat, lng);
    }
    lastLat = lat; lastLng = lng; lastTs = ts; hasLast = true;

    // 3) 全线 projSeg 找最近点
    double bestD = Double.MAX_VALUE, bestAlong = 0;
    // Every segment is scanned, so a fix can snap anywhere on the route; the strict < keeps the
    // earliest segment on ties.
    for (int i = 1; i < rt.poly.size(); i++) {
      double[] a = rt.poly.get(i - 1);
      double[] b = rt.poly.get(i);
      double[] pr = Geo.projSeg(lat, lng, a[0], a[1], b[0], b[1]);
      double dd = pr[0], t = pr[1];
      if (dd < bestD) {
        double segLen = rt.cum.get(i) - rt.cum.get(i - 1);
        // Along-route distance at the foot point: with cum 100 and 200 and t = 0.25, this gives
        // 125.
        bestAlong = rt.cum.get(i - 1) + t * segLen;
        bestD = dd;
      }
    }

    // 只前进（允许小幅回退）
    if (bestAlong > along - BACK_TOLERANCE) along = bestAlong;
    // Progress moves only if the snap is less than BACK_TOLERANCE behind. At along 500, a snap to
    // 480 is taken and one to 460 is ignored. offDist is updated either way.
    offDist = bestD;

    // 4) idx
    int newIdx = rt.steps.size() - 1;
    // idx becomes the first step whose end, plus 1 m of slack, is not yet passed. Beyond every
    // step it stays at the last one.
    for (int i = 0; i < rt.steps.size(); i++) {
      Route.Step st = rt.steps.get(i);
      if (along <= st.cumEnd + 1) { newIdx = i; break; }
    }
    idx = newIdx;

    // 5) 偏航连续确认
    boolean trigReroute = false;
    if (bestD > OFF_ROUTE_M) {
      offCount++;
      // Using == rather than >= makes the event fire once per excursion. Later far fixes keep
      // counting silently until a near fix resets the count.
      if (offCount == OFF_ROUTE_N) trigReroute = true;
    } else {
      offCount = 0;
    }

    // 6) 到达：剩余里程小于阈值
    double remain = Math.max(0, rt.total - along);
    boolean trigArrive = false;
    // Arrival also sets on to false, so later fixes return an invalid Pos until start is called
    // again.
    if (remain < ARRIVE_M && !arrived) {
      arrived = true;
      trigArrive = true;
      on = false;
    }

    // 封装返回
    out.valid = true;
    out.along = along;
    out.remain = remain;
    out.idx = idx;
    Route.Step cur = rt.step(idx);
    // Distances to the end of the current step and of the next one; each is 0 when rt.step returns
    // null.
    out.toManeuver = (cur != null) ? Math.max(0, cur.cumEnd - along) : 0;
    Route.Step nxt = rt.step(idx + 1);
    out.nextToM = (nxt != null) ? Math.max(0, nxt.cumEnd - along) : 0;
    out.offDist = bestD;
    out.speed = speed;
    out.heading = heading;
    out.offRouteEvent = trigReroute;
    out.arrivedEvent = trigArrive;
    return out;
  }

  /* ===== 车道引导 ===== */

  public static class Lane {
    public int n = 0;
    public int[] idx = new int[0];
    public String word = "";
    /** 每个槽位对应的箭头类型（"直行"/"掉头"/"左前方"/"右前方"/"靠左"/"靠右"/"左转"/"右转"）。slot i 获得 arrow[i]。 */
    public String[] arrows = new String[0];
  }

  /**
   * 核心：从动作词 + 道路名推出 N + 亮灯。
   */
  public static Lane lanePlan(String word, String roadName) {
    // Word and road name are searched together, so a keyword in the road name also picks the
    // branch. The arrival check runs first and returns an empty plan.
    String t = (word == null ? "" : word) + " " + (roadName == null ? "" : roadName);

    // 到达目的地时不亮灯
    if (t.matches(".*(到达|终点|目的地).*")) {
      Lane arrive = new Lane();
      arrive.n = 0;
      arrive.idx = new int[0];
      arrive.word = "即将到达目的地";
      arrive.arrows = new String[0];
      return arrive;
    }

    Lane out = new Lane();
    out.n = 5;    // 默认 5 车道

    // Branch order matters. Forward-left and forward-right are tested before keep and turn, so
    // 向左前方 lands in the forward branch rather than matching 向左.
    if (t.matches(".*(掉头|调头).*")) {
      out.idx = new int[]{0};
      out.word = "掉头 · 走最左侧车道";
    } else if (t.matches(".*(左前方|左前).*")) {
      out.idx = new int[]{1};
      out.word = "向左前方 · 走左二车道";
    } else if (t.matches(".*(右前方|右前).*")) {
      out.idx = new int[]{3};
      out.word = "向右前方 · 走右二车道";
    } else if (t.matches(".*靠左.*")) {
      out.idx = new int[]{0, 1}; out.word = "靠左侧行驶";
    } else if (t.matches(".*靠右.*")) {
      out.idx = new int[]{3, 4}; out.word = "靠右侧行驶";
    } else if (t.matches(".*(左转|左拐|向左).*")) {
      out.idx = new int[]{0}; out.word = "左转 · 走最左侧车道";
    } else if (t.matches(".*(右转|右拐|向右).*")) {
      out.idx = new int[]{4}; out.word = "右转 · 走最右侧车道";
    } else {
      out.idx = new int[]{2, 3}; out.word = "直行 · 走中间车道";
    }
    // 构建 arrows：默认所有槽位「直行」，被点亮的槽位按动作安排箭头。
    out.arrows = laneArrows(out.word, out.n, out.idx);
    return out;
  }

  /** 把字面 word 翻译成每槽位箭头方向：点亮的槽位用动作方向，其余为直行。 */
  public static String[] laneArrows(String word, int n, int[] idx) {
    // The direction comes from the first keyword found in the listed order. lanePlan passes its
    // own generated word, so 左转 · 走最左侧车道 with idx {0} yields [左转, 直行, 直行, 直行, 直行]; out-of-range
    // indices are skipped.
    String[] a = new String[n];
    for (int k = 0; k < n; k++) a[k] = "直行";
    String w = word == null ? "" : word;
    String dir = "直行";
    if (w.contains("掉头") || w.contains("调头")) dir = "掉头";
    else if (w.contains("左前方")) dir = "左前方";
    else if (w.contains("右前方")) dir = "右前方";
    else if (w.contains("靠左")) dir = "靠左";
    else if (w.contains("靠右")) dir = "靠右";
    else if (w.contains("左转")) dir = "左转";
    else if (w.contains("右转")) dir = "右转";
    for (int i : idx) if (i >= 0 && i < n) a[i] = dir;
    return a;
  }

  /** 从 turnDir + detail 推出标准中文动作词。 */
  public static String actionWord(String turnDir, String detail) {
    // Same priority as lanePlan, except that turns are tested before keep-left and keep-right.
    // Text with no keyword becomes 继续行驶.
    String d = (turnDir == null ? "" : turnDir) + " " + (detail == null ? "" : detail);
    if (d.matches(".*(到达|终点|目的地).*")) return "到达目的地";
    if (d.matches(".*(掉头|调头).*")) return "掉头";
    if (d.contains("左前方")) return "向左前方行驶";
    if (d.contains("右前方")) return "向右前方行驶";
    if (d.matches(".*(左转|左拐).*")) return "左转";
    if (d.matches(".*(右转|右拐).*")) return "右转";
    if (d.contains("靠左")) return "靠左行驶";
    if (d.contains("靠右")) return "靠右行驶";
    if (d.matches(".*(直行|向前).*")) return "直行";
    return "继续行驶";
  }

  /** 距离格式化：<1km 取整米；≥1km 保留 1 位小数并带单位 */
  public static String fmtDist(double d) {
    d = Math.max(0, d);
    // The < 1000 test runs before rounding, so 999.6 prints as 1000 米, while 1234 prints as 1.2
    // 公里; Locale.CHINA fixes the decimal separator.
    if (d < 1000) return Math.round(d) + " 米";
    return String.format(Locale.CHINA, "%.1f 公里", d / 1000);
  }

  /** 时间格式化：<60min 取整分钟；否则小时+分钟 */
  public static String fmtTime(double sec) {
    // Minutes are rounded first: 3725 s becomes 62 and prints 1 小时 2 分, and 3570 s rounds to 60
    // and prints 1 小时 0 分. Under an hour, at least 1 分钟 is shown.
    int m = (int) Math.round(sec / 60);
    if (m < 60) return Math.max(1, m) + " 分钟";
    return (m / 60) + " 小时 " + (m % 60) + " 分";
  }

  /** onPos 返回值 */
  public static class Pos {
    /**
     * Stays false when onPos returns early, and then every other field keeps its default.
     */
    public boolean valid = false;
    public double along = 0;
    public double remain = 0;
    public int idx = 0;
    public double toManeuver = 0;
    public double nextToM = 0;
    public double offDist = 0;
    public double speed = 0;
    public double heading = 0;
    public boolean offRouteEvent = false;
    public boolean arrivedEvent = false;
    public double latGcj = 0;
    public double lngGcj = 0;
  }
}
