/*
 * Runs independent diagnostic checks, each appending exactly one Item to a shared Report, which
 * counts failures as items arrive and renders everything with toText. Checks read Android system
 * services, the static NavService.instance, counters on a ClipPlayer, and two blocking network
 * probes with timeouts of several seconds. The caller decides the order, and some fix texts point
 * to "the item above": the service check should come before the speech check, and the permission
 * check before the service check. Any exception inside a check becomes a failed item, so the
 * report is never cut short.
 */
package top.bradaro.nav;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 自检：逐项核对，哪个环节不通、该怎么修，说得明明白白。
 *
 * <p>每项检查都给三样：结果（对 / 不对）、看到的情况、不对的话该怎么修。
 */
public class SelfCheck {
    private static final String TAG = "NavApp";

    /** 单项结果。 */
    public static class Item {
        /**
         * Decides both the mark shown and whether fix is printed; instances come only from
         * Report.add, because the constructor is package-private.
         */
        public final boolean ok;
        public final String name;
        public final String detail;   // 看到的情况（成功也说一句，证明查过了）
        public final String fix;      // 不对时怎么修；可为 null

        Item(boolean ok, String name, String detail, String fix) {
            this.ok = ok;
            this.name = name;
            this.detail = detail;
            this.fix = fix;
        }
    }

    /** 整份报告。 */
    public static class Report {
        public final List<Item> items = new ArrayList<>();
        /**
         * Only add increments this, so items appended directly to the list would leave the summary
         * count wrong.
         */
        public int bad = 0;   // 不对的项数，0 就是全绿

        public void add(boolean ok, String name, String detail, String fix) {
            items.add(new Item(ok, name, detail, fix));
            if (!ok) bad++;
        }

        /** 渲染成一段文字：摘要行 + 逐项，不对的项附上"→ 怎么修"。 */
        public String toText() {
            StringBuilder sb = new StringBuilder();
            // For example, two failed items produce the line "❌ 有 2 项不正常".
            sb.append(bad == 0 ? "✅ 全部正常\n\n" : ("❌ 有 " + bad + " 项不正常\n\n"));
            for (Item it : items) {
                sb.append(it.ok ? "✅ " : "❌ ").append(it.name).append("：").append(it.detail).append('\n');
                // A fix given for a passing item, as perm and gpsOn always do, is never shown.
                if (!it.ok && it.fix != null) {
                    sb.append("      → ").append(it.fix).append('\n');
                }
            }
            return sb.toString();
        }
    }

    // ---------------- 各项 ----------------

    public static void perm(Context ctx, Report rep) {
        // Only fine location counts, so a grant limited to coarse location reports as not allowed.
        boolean ok = ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        rep.add(ok, "定位权限", ok ? "已允许" : "没允许",
                "去「设置 → 应用 → 家人的导航 → 权限」里允许定位，选「始终允许」");
    }

    public static void gpsOn(Context ctx, Report rep) {
        try {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                rep.add(false, "定位开关", "查不到", "手机定位可能没开");
                return;
            }
            boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean net = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Passes if either provider is enabled; for example, GPS off with network location on
            // still counts as ok.
            rep.add(gps || net, "定位开关",
                    (gps ? "GPS 开" : "GPS 关") + " · " + (net ? "网络定位开" : "网络定位关"),
                    "把手机的定位开关打开（下拉通知栏里那个「定位/GPS」）");
        } catch (Throwable e) {
            // Catching Throwable turns a failing service lookup into a failed item instead of
            // aborting the report.
            rep.add(false, "定位开关", "查的时候出错: " + e, null);
        }
    }

    public static void service(Context ctx, Report rep) {
        // Checks only whether the service has published itself in the static field, not what state
        // it is in.
        boolean ok = NavService.instance != null;
        rep.add(ok, "后台服务", ok ? "在运行" : "没在运行",
                "重开一次 App；还不行就是定位权限没给全（见上一项）");
    }

    public static void tts(Context ctx, Report rep) {
        NavService svc = NavService.instance;
        // Speech state can only be read from the running service, so this fails whenever the
        // service check fails.
        if (svc == null) {
            rep.add(false, "语音合成", "服务没起来，查不了", "先把上面那项修好");
            return;
        }
        boolean ready = svc.isTtsReady();
        String info = svc.ttsInfo();
        if (ready) {
            rep.add(true, "语音合成", "可用（" + info + "）", null);
        } else {
            rep.add(false, "语音合成", "不可用（" + info + "）",
                    "不影响使用：会自动改用预录语音。想要念出路名，去「设置 → 更多设置 → 无障碍 → 文字转语音」装一个中文语音引擎");
        }
    }

    public static void volume(Context ctx, Report rep) {
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) {
                rep.add(false, "媒体音量", "查不到", null);
                return;
            }
            int cur = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Only zero fails; a volume of 1 / 15 passes.
            boolean ok = cur > 0;
            // 媒体音量是 0 的话语音全程无声，但能修：按一下音量键就有了
            rep.add(ok, "媒体音量", cur + " / " + max + (ok ? "" : "   ← 就是它！"),
                    "按手机侧面的音量键调大。注意调的是【媒体】音量，不是铃声");
        } catch (Throwable e) {
            rep.add(false, "媒体音量", "查的时候出错: " + e, null);
        }
    }

    public static void clips(Context ctx, ClipPlayer clips, Report rep) {
        if (clips == null) {
            rep.add(false, "预录语音", "没初始化", null);
            return;
        }
        int n = clips.clipCount();
        // Fewer than 30 bundled clips fails; for example, 29 clips reports a failure with the
        // reinstall hint.
        boolean ok = n >= 30;
        rep.add(ok, "预录语音",
                "包里有 " + n + " 条片段" + (clips.played + clips.failed > 0
                        ? "；播放过 " + clips.played + " 条，失败 " + clips.failed + " 条" : ""),
                ok ? null : "APK 可能不完整，重新下载安装一次");
    }

    public static void tiles(Context ctx, Report rep) {
        // 拿一张固定位置的瓦片试试
        long[] r = new long[2];
        String err = httpHead("https://webrd01.is.autonavi.com/appmaptile"
                + "?lang=zh_cn&size=1&scale=1&style=8&x=843&y=388&z=10", r);
        // Needs status 200 and more than 3000 bytes; a 200 response with 2500 bytes fails and
        // shows "HTTP 200 / 2500 字节".
        boolean ok = err == null && r[0] == 200 && r[1] > 3000;
        rep.add(ok, "地图瓦片", ok ? "拿到了（" + r[1] + " 字节）" : (err != null ? err : "HTTP " + r[0] + " / " + r[1] + " 字节"),
                ok ? null : "地图会显示空白。检查手机能不能上网；如果只是这一张拿不到，可能是高德临时抽风，过一会儿再试");
    }

    public static void api(Context ctx, Report rep) {
        // 打一次假导航，看服务器能不能应
        String url = Api.BASE + "/map/api/route?mode=driving&city=" + URLEncoder.encode(Api.city)
                + "&from=108.348,22.778&to=108.400,22.810";
        String body = httpGet(url);
        // Null covers a failed connection, a non-200 status and a read error alike, so all of them
        // are reported as unreachable.
        if (body == null) {
            rep.add(false, "服务器接口", "连不上 " + Api.BASE,
                    "检查手机网络；如果别的网页能开，就是服务器那边的事，找我");
            return;
        }
        try {
            JSONObject j = new JSONObject(body);
            boolean ok = j.optBoolean("ok");
            // A missing steps array counts as zero steps.
            int steps = j.optJSONArray("steps") == null ? 0 : j.optJSONArray("steps").length();
            // Passes only when the server sets ok and returns at least one step.
            rep.add(ok && steps > 0, "服务器接口",
                    ok ? "能规划路线（" + steps + " 段）" : "服务器返回 ok=false",
                    ok ? null : "服务器那边的问题，找我");
        } catch (Throwable e) {
            rep.add(false, "服务器接口", "返回的内容看不懂（不是 JSON）", "服务器那边的问题，找我");
        }
    }

    public static void lastFix(Context ctx, Location f, Report rep) {
        if (f == null) {
            rep.add(false, "定位信号", "还没收到过定位", "到窗边或室外等十几秒。室内/GPS 刚开时要等一会儿是正常的");
            return;
        }
        // Age is in whole seconds between the fix timestamp and the wall clock; 59 seconds passes,
        // 60 fails.
        long age = (System.currentTimeMillis() - f.getTime()) / 1000;
        boolean ok = age < 60;
        rep.add(ok, "定位信号", age + " 秒前的定位"
                        + " · " + (f.hasAccuracy() ? "精度约 " + Math.round(f.getAccuracy()) + " 米" : "无精度"),
                "定位有点旧了，到窗边等一下");
    }

    // ---------------- 网络小工具 ----------------

    /** 请求一下拿状态码和 Content-Length（没给 Content-Length 时退化为读完取字节数）；出错返回错误信息。 */
    private static String httpHead(String url, long[] out) {
        // Returns null on success and the exception message on failure; out must have room for two
        // values.
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(10000);
            // Sending the request happens here; a connection failure throws and is returned as a
            // message.
            int code = c.getResponseCode();
            int len = 0;
            out[0] = code;
            // This is -1 when the server sends no length, which triggers the byte count below.
            out[1] = c.getContentLength();
            if (out[1] <= 0) {
                // 没 Content-Length，只好把 body 读完数字节
                InputStream in = c.getInputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) len += n;
                in.close();
                out[1] = len;
            }
            return null;
        } catch (Throwable e) {
            // A null message becomes the text "null" rather than causing a crash.
            return String.valueOf(e.getMessage());
        } finally {
            // Disconnect runs on every path, including early errors.
            if (c != null) c.disconnect();
        }
    }

    /** GET 拿正文，失败返回 null。 */
    private static String httpGet(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(12000);
            // Any status other than 200 gives null without reading the body.
            if (c.getResponseCode() != 200) return null;
            StringBuilder sb = new StringBuilder();
            BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) sb.append(line);
            r.close();
            return sb.toString();
        } catch (Throwable e) {
            Log.w(TAG, "自检请求失败: " + e);
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
