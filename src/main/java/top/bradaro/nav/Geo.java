/*
 * Converts WGS-84 fixes to GCJ-02 and back, and supplies the distance, bearing and
 * point-to-segment projection used on route polylines. wgs2gcj evaluates the offset functions tLat
 * and tLng at the point's offset from (35, 105), then scales them by radius terms built from
 * AXIS_A and ECC_SQUARED; gcj2wgs reuses it for a one-step inverse. Coordinates are in degrees and
 * distances in meters.
 */
package top.bradaro.nav;

/**
 * 坐标系与几何工具。
 *
 * 坐标系约定：
 *  - 输入定位数据 = WGS-84
 *  - 路线 polyline = GCJ-02
 * 引擎全程在 GCJ-02 下运算，onPos 进来先 wgs2gcj。
 */
public final class Geo {

  private static final double PI = Math.PI;
  private static final double AXIS_A = 6378245.0;
  private static final double ECC_SQUARED = 0.00669342162296594323;

  private Geo() {}

  public static final class LL {
    public final double lat, lng;
    public LL(double lat, double lng) { this.lat = lat; this.lng = lng; }
    @Override public String toString() { return lat + "," + lng; }
  }

  /**
   * Returns true outside a fixed lat/lng box. wgs2gcj leaves such points unshifted, so both
   * conversions return them unchanged.
   */
  public static boolean outOfChina(double lng, double lat) {
    return !(lng > 73.66 && lng < 135.05 && lat > 3.86 && lat < 53.55);
  }

  private static double tLat(double x, double y) {
    double r = -100 + 2 * x + 3 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
    r += (20 * Math.sin(6 * x * PI) + 20 * Math.sin(2 * x * PI)) * 2 / 3;
    r += (20 * Math.sin(y * PI) + 40 * Math.sin(y / 3 * PI)) * 2 / 3;
    r += (160 * Math.sin(y / 12 * PI) + 320 * Math.sin(y * PI / 30)) * 2 / 3;
    return r;
  }

  private static double tLng(double x, double y) {
    double r = 300 + x + 2 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
    r += (20 * Math.sin(6 * x * PI) + 20 * Math.sin(2 * x * PI)) * 2 / 3;
    r += (20 * Math.sin(x * PI) + 40 * Math.sin(x / 3 * PI)) * 2 / 3;
    r += (150 * Math.sin(x / 12 * PI) + 300 * Math.sin(x / 30 * PI)) * 2 / 3;
    return r;
  }

  /** WGS-84 → GCJ-02 */
  public static LL wgs2gcj(double lat, double lng) {
    if (outOfChina(lng, lat)) return new LL(lat, lng);
    double x = lng - 105.0, y = lat - 35.0;
    double dLat = tLat(x, y), dLng = tLng(x, y);
    double radLat = lat / 180.0 * PI;
    double magic = Math.sin(radLat);
    magic = 1 - ECC_SQUARED * magic * magic;
    double sqrtMagic = Math.sqrt(magic);
    dLat = (dLat * 180.0) / ((AXIS_A * (1 - ECC_SQUARED)) / (magic * sqrtMagic) * PI);
    dLng = (dLng * 180.0) / (AXIS_A / sqrtMagic * Math.cos(radLat) * PI);
    return new LL(lat + dLat, lng + dLng);
  }

  /** GCJ-02 → WGS-84（粗反算） */
  public static LL gcj2wgs(double lat, double lng) {
    // This is a one-step inverse: the forward shift is measured at the GCJ point itself and then
    // subtracted, w ≈ g - (f(g) - g). The remaining error is the difference between the shift at g
    // and the shift at the true WGS point, and it is not iterated away.
    LL g = wgs2gcj(lat, lng);
    return new LL(lat * 2 - g.lat, lng * 2 - g.lng);
  }

  /** haversine 直线测距，返回米 */
  public static double dist(double lat1, double lng1, double lat2, double lng2) {
    final double R = 6371000.0;
    final double rad = PI / 180.0;
    double dlat = (lat2 - lat1) * rad / 2;
    double dlng = (lng2 - lng1) * rad / 2;
    double s = Math.sin(dlat) * Math.sin(dlat)
        + Math.cos(lat1 * rad) * Math.cos(lat2 * rad)
        * Math.sin(dlng) * Math.sin(dlng);
    // Rounding can push s slightly above 1 for near-antipodal points, which would make asin return
    // NaN; clamping keeps the result finite.
    s = Math.min(1.0, s);
    return 2 * R * Math.asin(Math.sqrt(s));
  }

  /** 方位角，度，0=北顺时针 */
  public static double bearing(double lat1, double lng1, double lat2, double lng2) {
    final double rad = PI / 180.0;
    double dlng = (lng2 - lng1) * rad;
    double y = Math.sin(dlng) * Math.cos(lat2 * rad);
    double x = Math.cos(lat1 * rad) * Math.sin(lat2 * rad)
        - Math.sin(lat1 * rad) * Math.cos(lat2 * rad) * Math.cos(dlng);
    double aDeg = Math.atan2(y, x) / rad;
    // atan2 yields degrees in (-180, 180]; adding 360 and taking the remainder maps them to [0,
    // 360), so -90 becomes 270.
    return (aDeg + 360.0) % 360.0;
  }

  /**
   * 把点 (pLat, pLng) 投影到线段 A-B 上。
   * 返回 {perpDistMeters, t}，t ∈ [0,1] 沿 A→B 的比例。
   * 平面近似，误差对 ~百米量级段可忽略。
   */
  public static double[] projSeg(double pLat, double pLng,
                                 double aLat, double aLng,
                                 double bLat, double bLng) {
    final double M = 111319.4907932736;
    // Longitudes are scaled by the cosine of A's latitude so that x and y units cover similar
    // ground. Using A's latitude for the whole segment is part of the planar approximation.
    double cosLat = Math.cos(PI * aLat / 180.0);
    double px = pLng * cosLat, py = pLat;
    double ax = aLng * cosLat, ay = aLat;
    double bx = bLng * cosLat, by = bLat;
    double dx = bx - ax, dy = by - ay;
    double len2 = dx * dx + dy * dy;
    double t;
    // A zero-length segment would divide by zero, so t falls back to 0. Clamping then sends points
    // beyond either end to the nearest endpoint, e.g. t = -0.3 becomes 0 and the distance is
    // measured to A.
    if (len2 <= 0) t = 0;
    else t = ((px - ax) * dx + (py - ay) * dy) / len2;
    if (t < 0) t = 0;
    else if (t > 1) t = 1;
    double qx = ax + t * dx, qy = ay + t * dy;
    double exm = (px - qx) * M, eym = (py - qy) * M;
    return new double[]{Math.sqrt(exm * exm + eym * eym), t};
  }
}
