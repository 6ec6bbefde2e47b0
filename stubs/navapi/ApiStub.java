package navapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 替身（stand-in）：本 App 自己的 Web 接口（Api.BASE）在这里连不上，由这个本机回环地址上的小 HTTP 服务顶替。
 * 只答 Api 发的三种请求，全部按请求现算：
 *  - /map/api/search?q=&city=           地点表里名称或地址含 q、且在该城市的地点
 *  - /map/api/route?mode=&city=&from=lng,lat&to=lng,lat  沿街道网格：先南北一段，转弯，再东西一段到终点
 *  - /map/api/geocode?location=lng,lat&city=  几百米内最近的地点
 * 地点表：stubs/navapi/places.tsv（GCJ-02），可用 -Dstub.places= 换。
 * 单独跑（在项目根目录）：java stubs/navapi/ApiStub.java [端口]
 */
public class ApiStub {
    private static final double SPEED_MPS = 30 / 3.6;   // 市区按 30 km/h 估时间
    private static final double GEOCODE_M = 300;

    private static final class Place {
        String city, name, addr, tel;
        double lat, lng;
    }

    private final List<Place> places = new ArrayList<>();

    /** 在 127.0.0.1 上起服务，返回给 Api.BASE 用的地址。port 为 0 时随便挑一个空闲端口。 */
    public static String start(int port) throws IOException {
        ApiStub stub = new ApiStub();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("stub.places", "stubs/navapi/places.tsv")))) {
            String[] f = line.split("\t");
            if (line.startsWith("#") || f.length < 6) continue;
            Place p = new Place();
            p.city = f[0]; p.name = f[1]; p.addr = f[2]; p.tel = f[3];
            p.lat = Double.parseDouble(f[4]); p.lng = Double.parseDouble(f[5]);
            stub.places.add(p);
        }
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/map/api/search", ex -> reply(ex, stub.search(query(ex))));
        s.createContext("/map/api/route", ex -> reply(ex, route(query(ex))));
        s.createContext("/map/api/geocode", ex -> reply(ex, stub.geocode(query(ex))));
        s.start();
        return "http://127.0.0.1:" + s.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("接口替身已启动：" + start(args.length > 0 ? Integer.parseInt(args[0]) : 8377));
    }

    private String search(Map<String, String> q) {
        String kw = q.getOrDefault("q", ""), city = q.getOrDefault("city", "");
        StringBuilder sb = new StringBuilder();
        for (Place p : places) {
            if (!p.city.equals(city) || !(p.name.contains(kw) || p.addr.contains(kw))) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append("{\"name\":").append(str(p.name)).append(",\"addr\":").append(str(p.addr))
              .append(",\"tel\":").append(str(p.tel)).append(",\"lat\":").append(p.lat).append(",\"lng\":").append(p.lng).append('}');
        }
        return "{\"list\":[" + sb + "]}";
    }

    private String geocode(Map<String, String> q) {
        double[] at = point(q.get("location"));
        Place best = null;
        double bestD = GEOCODE_M;
        if (at != null) for (Place p : places) {
            double d = dist(at[0], at[1], p.lat, p.lng);
            if (d <= bestD) { bestD = d; best = p; }
        }
        return "{\"addr\":[" + (best == null ? "" : "{\"name\":" + str(best.name) + "}") + "]}";
    }

    /** 沿街道网格：起点先南北走到终点的纬度，转弯，再东西走到终点。 */
    private static String route(Map<String, String> q) {
        double[] a = point(q.get("from")), b = point(q.get("to"));
        if (a == null || b == null) return "{\"ok\":false}";
        double[] corner = {b[0], a[1]};
        boolean north = b[0] > a[0], east = b[1] > a[1];
        String ns = north ? "向北" : "向南", ew = east ? "向东" : "向西";
        // 往北再往东、往南再往西是右转，另外两种是左转
        String turn = north == east ? "右转" : "左转";
        List<String> steps = new ArrayList<>();
        List<double[]> poly = new ArrayList<>();
        poly.add(a);
        double d1 = dist(a[0], a[1], corner[0], corner[1]), d2 = dist(corner[0], corner[1], b[0], b[1]);
        if (d1 >= 1) {
            boolean lastLeg = d2 < 1;
            steps.add(step("沿南北向道路" + ns + "行驶" + Math.round(d1) + "米" + (lastLeg ? "到达目的地" : turn),
                    lastLeg ? "" : turn, "南北向道路", d1, a, lastLeg ? b : corner));
            poly.add(lastLeg ? b : corner);
        }
        if (d2 >= 1 || steps.isEmpty()) {
            double[] from = poly.get(poly.size() - 1);
            steps.add(step("沿东西向道路" + ew + "行驶" + Math.round(d2) + "米到达目的地", "", "东西向道路", d2, from, b));
            poly.add(b);
        }
        double total = d1 + d2;
        return "{\"ok\":true,\"duration\":" + Math.round(total / SPEED_MPS) + ",\"traffic_lights\":" + (int) (total / 500)
                + ",\"polyline\":" + line(poly) + ",\"steps\":[" + String.join(",", steps) + "]}";
    }

    private static String step(String instruction, String action, String road, double d, double[] from, double[] to) {
        List<double[]> pts = new ArrayList<>();
        pts.add(from); pts.add(to);
        return "{\"instruction\":" + str(instruction) + ",\"action\":" + str(action) + ",\"road\":" + str(road)
                + ",\"distance\":" + Math.round(d) + ",\"duration\":" + Math.round(d / SPEED_MPS) + ",\"polyline\":" + line(pts) + "}";
    }

    /** 折线按 [lng,lat] 输出 */
    private static String line(List<double[]> pts) {
        StringBuilder sb = new StringBuilder("[");
        for (double[] p : pts) sb.append(sb.length() > 1 ? "," : "").append(String.format(Locale.ROOT, "[%.6f,%.6f]", p[1], p[0]));
        return sb.append(']').toString();
    }

    /** "lng,lat" → {lat, lng}；读不懂返回 null */
    private static double[] point(String s) {
        if (s == null) return null;
        String[] f = s.split(",");
        try {
            return f.length == 2 ? new double[]{Double.parseDouble(f[1].trim()), Double.parseDouble(f[0].trim())} : null;
        } catch (NumberFormatException e) { return null; }
    }

    private static double dist(double lat1, double lng1, double lat2, double lng2) {
        double r = Math.PI / 180, dLat = (lat2 - lat1) * r / 2, dLng = (lng2 - lng1) * r / 2;
        double s = Math.sin(dLat) * Math.sin(dLat) + Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.sin(dLng) * Math.sin(dLng);
        return 2 * 6371000.0 * Math.asin(Math.sqrt(Math.min(1, s)));
    }

    private static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void reply(HttpExchange ex, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }
}
