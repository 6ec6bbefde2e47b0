/*
 * Wraps the map server's HTTP endpoints for place search, route planning and reverse geocoding.
 * Each public call builds a GET URL from BASE and the shared static city, and get runs the request
 * on a three-thread pool. get then posts exactly one ok or fail back to the main thread, so the
 * JSON parsing in each caller's callback also runs on the main thread. Coordinates are sent to the
 * server as "lng,lat", and returned polylines are flipped to {lat, lng} by parsePoly. geocode
 * never reports failure and delivers an empty string instead.
 */
package top.bradaro.nav;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务器接口封装。
 * 所有网络调用在后台线程，回调在主线程。
 */
public class Api {
    /**
     * Every endpoint below is built by appending a path and query to this base. It can be set with
     * the system property nav.api.
     */
    public static final String BASE = System.getProperty("nav.api", "https://nav-api.example");

    /** 默认城市 */
    public static String city = "南宁";

    public interface Cb<T> {
        void ok(T data);
        void fail(String err);
    }

    public static class Place {
        public String name = "", addr = "", tel = "";
        public double lat = 0, lng = 0;
    }

    /**
     * A fixed pool of three, so at most three requests run at once and later ones wait in the
     * queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /**
     * Only status 200 counts as success; any other code becomes the error text "HTTP <code>".
     * readLine drops line breaks and none are re-added, so the body arrives as one joined string.
     */
    private static void get(final String u, final Cb<String> cb) {
        POOL.execute(new Runnable() { public void run() {
            String out = null, err = null;
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(u).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(12000);
                c.setRequestProperty("Accept", "application/json");
                int code = c.getResponseCode();
                if (code == 200) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder(); String l;
                    while ((l = r.readLine()) != null) sb.append(l);
                    r.close(); out = sb.toString();
                } else err = "HTTP " + code;
            } catch (Exception e) { err = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(); }
            finally { if (c != null) c.disconnect(); }
            // Copied into finals for the posted Runnable; out is non-null only on a 200 response,
            // and the fallback text covers a failure that set no message.
            final String fo = out, fe = err;
            UI.post(new Runnable() { public void run() {
                if (fo != null) cb.ok(fo); else cb.fail(fe == null ? "未知错误" : fe);
            }});
        }});
    }

    /**
     * Null becomes "" and an encoding failure also yields "", so a URL is always built; spaces
     * encode as '+', e.g. "a b" becomes "a+b".
     */
    private static String enc(String s) {
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (Exception e) { return ""; }
    }

    public static void search(String keyword, final Cb<List<Place>> cb) {
        String u = BASE + "/map/api/search?q=" + enc(keyword) + "&city=" + enc(city);
        get(u, new Cb<String>() { public void ok(String s) {
            List<Place> list = new ArrayList<Place>();
            try {
                JSONObject o = new JSONObject(s);
                JSONArray arr = o.optJSONArray("list");
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject it = arr.getJSONObject(i);
                    Place p = new Place();
                    p.name = it.optString("name", ""); p.addr = it.optString("addr", "");
                    p.tel = it.optString("tel", ""); p.lat = it.optDouble("lat", 0); p.lng = it.optDouble("lng", 0);
                    // Missing coordinates default to 0, so a place is kept only when both lat and
                    // lng are non-zero; a result with exactly 0 on either axis is dropped as well.
                    if (p.lat != 0 && p.lng != 0) list.add(p);
                }
                cb.ok(list);
            } catch (Exception e) { cb.fail("解析搜索结果失败: " + e.getMessage()); }
        } public void fail(String e) { cb.fail(e); }});
    }

    public static void route(String mode, double flat, double flng, double tlat, double tlng, final Cb<Route> cb) {
        // Points go out lng first; flat=22.8 and flng=108.3 give from=108.3,22.8, using Double's
        // default string form.
        String u = BASE + "/map/api/route?mode=" + enc(mode) + "&city=" + enc(city)
                 + "&from=" + flng + "," + flat + "&to=" + tlng + "," + tlat;
        get(u, new Cb<String>() { public void ok(String s) {
            try {
                JSONObject o = new JSONObject(s);
                // A missing "ok" field reads as false and is treated the same as an explicit
                // failure.
                if (!o.optBoolean("ok")) { cb.fail("服务器说规划失败"); return; }
                Route r = new Route();
                r.duration = o.optDouble("duration", 0); r.trafficLights = o.optInt("traffic_lights", 0);
                JSONArray steps = o.optJSONArray("steps");
                if (steps != null) for (int i = 0; i < steps.length(); i++) {
                    JSONObject st = steps.getJSONObject(i);
                    Route.Step s2 = new Route.Step();
                    s2.instruction = st.optString("instruction", ""); s2.action = st.optString("action", "");
                    s2.road = st.optString("road", ""); s2.distance = st.optDouble("distance", 0);
                    s2.duration = st.optDouble("duration", 0);
                    s2.poly = parsePoly(st.optJSONArray("polyline"));
                    // Steps whose polyline has fewer than two points are skipped; if every step is
                    // skipped, the route is rejected on the next check.
                    if (s2.poly.size() >= 2) r.steps.add(s2);
                }
                if (r.steps.isEmpty()) { cb.fail("服务器没返回可用的路段（都缺折线）"); return; }
                // The route-level polyline is preferred, and the stitched fallback is used only
                // when it has fewer than two points.
                List<double[]> poly = parsePoly(o.optJSONArray("polyline"));
                if (poly.size() < 2) {
                    // 整条折线缺失时用各路段折线拼接，去掉相邻重复点
                    poly = new ArrayList<double[]>();
                    for (Route.Step st : r.steps) for (double[] pt : st.poly) {
                        if (poly.isEmpty()) poly.add(pt);
                        else { double[] last = poly.get(poly.size()-1);
                            // A point is appended only if it differs from the last one by more
                            // than 1e-7 on either axis, so a step ending where the next begins
                            // contributes that shared point once.
                            if (Math.abs(last[0]-pt[0])>1e-7 || Math.abs(last[1]-pt[1])>1e-7) poly.add(pt); }
                    }
                }
                // recompute runs only after poly holds the full line, and a total below 1 is then
                // rejected rather than delivered.
                r.poly.addAll(poly); r.recompute();
                if (r.total < 1) { cb.fail("路线长度算出来是 0，数据不对"); return; }
                cb.ok(r);
            } catch (Exception e) { cb.fail("解析路线失败: " + e.getMessage()); }
        } public void fail(String e) { cb.fail(e); }});
    }

    /**
     * Every failure path, whether HTTP, parse or an empty "addr", reports ok with an empty string,
     * so callers must treat "" as no address.
     */
    public static void geocode(double lat, double lng, final Cb<String> cb) {
        String u = BASE + "/map/api/geocode?location=" + lng + "," + lat + "&city=" + enc(city);
        get(u, new Cb<String>() { public void ok(String s) {
            try {
                JSONObject o = new JSONObject(s);
                JSONArray a = o.optJSONArray("addr");
                if (a != null && a.length() > 0) {
                    Object e = a.get(0);
                    // The first entry may be an object, in which case its "name" is used, or any
                    // other value, which is stringified.
                    cb.ok(e instanceof JSONObject ? ((JSONObject)e).optString("name", "") : String.valueOf(e));
                } else cb.ok("");
            } catch (Exception e) { cb.ok(""); }
        } public void fail(String e) { cb.ok(""); }});
    }

    /** 服务器给的点是 [lng, lat]，转成 {lat, lng}。 */
    private static List<double[]> parsePoly(JSONArray a) {
        List<double[]> out = new ArrayList<double[]>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONArray j = a.optJSONArray(i);
            // Entries that are not arrays or have fewer than two values are skipped; [108.3, 22.8]
            // becomes {22.8, 108.3}, and a non-numeric coordinate becomes NaN through optDouble.
            if (j != null && j.length() >= 2) out.add(new double[]{ j.optDouble(1), j.optDouble(0) });
        }
        return out;
    }
}
