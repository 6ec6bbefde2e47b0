/*
 * Base for activity tests. open starts ApiStub once, behind a loopback front that can swap one
 * reply for an injected one. It then launches MainActivity under Robolectric and clears the
 * startup self-check. Helpers feed GCJ-02 fixes straight to the activity, drain the main looper,
 * and poll until background network callbacks land. Tests must call open, or launch, before any
 * helper that touches act.
 */
package top.bradaro.nav;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import navapi.ApiStub;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** 测试的宿主：起接口替身、开 App、送定位，等网络回调。 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    /**
     * Fine and coarse location, granted together when a test opens with permission.
     */
    static final String[] LOC = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    protected Application app;
    protected MainActivity act;
    protected NavService svc;

    /** 下一次接口请求要回的「状态码 正文」（测出错的路）；为 null 时请求照常转给替身 */
    static volatile String fault;

    protected void open(boolean granted) throws Exception {
        // Started once per JVM on a free port. The app reads its address from the nav.api
        // property, which points at the front, not at ApiStub itself.
        if (System.getProperty("nav.api") == null) System.setProperty("nav.api", front(ApiStub.start(0)));
        launch(granted);
        // 开屏 6 秒的自动自检先跑完（这里拿不到地图瓦片，必然弹窗），免得它在测试中途插进来
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        await(() -> text(R.id.tvState).contains("项不正常"));
        // Closes the self-check's dialog so later tests see only their own dialogs.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    /** 宿主的那一份：建 App、按需给定位权限、开 MainActivity、建它要求启动的 NavService */
    protected void launch(boolean granted) {
        NavService.instance = null;     // 每个测试是一个新进程
        app = RuntimeEnvironment.getApplication();
        if (granted) shadowOf(app).grantPermissions(LOC);
        // Every media file reports a 200 ms length, so recorded clips finish as looper time
        // advances.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);   // 手机有媒体音量
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The service MainActivity asked to start is created, not started, so svc is null if no
        // start was requested.
        Intent i = shadowOf(app).getNextStartedService();
        if (i != null) svc = Robolectric.buildService(NavService.class, i).create().get();
    }

    /**
     * Loopback server on a free port. A pending fault is read and cleared, so it answers exactly
     * one request: its first three characters are the status code, and from index 4 on is the
     * body, e.g. "502 -" gives 502 with body "-". Without a fault, the request URI is fetched from
     * ApiStub and relayed with status 200.
     */
    private static String front(String stub) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", ex -> {
            String f = fault;
            fault = null;
            byte[] b = f != null ? f.substring(4).getBytes(StandardCharsets.UTF_8)
                    : new URL(stub + ex.getRequestURI()).openStream().readAllBytes();
            ex.sendResponseHeaders(f != null ? Integer.parseInt(f.substring(0, 3)) : 200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        return "http://127.0.0.1:" + s.getAddress().getPort();
    }

    /** GPS 的一个定位：给的是 GCJ-02 点，转回 WGS-84，像 GPS 给的那样 */
    protected static Location loc(double lat, double lng, double kmh) {
        // The test speaks in map (GCJ-02) coordinates; shifting back lets the app's own conversion
        // return the same point.
        Geo.LL w = Geo.gcj2wgs(lat, lng);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(w.lat); l.setLongitude(w.lng); l.setTime(System.currentTimeMillis());
        // Location speed is in m/s, so km/h is divided by 3.6.
        l.setSpeed((float) (kmh / 3.6));
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** NavService 把定位交给它的接收方（界面） */
    protected void fix(double lat, double lng, double kmh) {
        // Bypasses the system location service: the fix goes straight to NavService's receiver,
        // then the looper is drained so the screen is updated before the next line.
        NavService.locSink.onLoc(loc(lat, lng, kmh));
        idle();
    }

    /** 等后台的网络回调回到主线程 */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 400 times at 10 ms, about 4 s, draining the main looper each round so posted
        // callbacks run; the final assert fails the test on timeout.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    protected static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    protected static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    protected String text(int id) { return ((TextView) act.findViewById(id)).getText().toString(); }

    protected void search(String kw) {
        ((EditText) act.findViewById(R.id.etSearch)).setText(kw);
        act.findViewById(R.id.btnSearch).performClick();
    }

    /** 等一个新的对话框弹出来 */
    protected static AlertDialog newDialog(AlertDialog old) throws InterruptedException {
        // Compared by identity: any dialog other than old counts as new.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != old);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** 搜 kw → 点第一个结果 →「导航到这里？」→ 开始导航，等导航面板出来 */
    protected void routeTo(String kw) throws InterruptedException {
        search(kw);
        ListView lv = act.findViewById(R.id.lvResults);
        // A set adapter means the search reply has arrived.
        await(() -> lv.getAdapter() != null);
        AlertDialog old = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(lv).performItemClick(0);
        press(newDialog(old), AlertDialog.BUTTON_POSITIVE);
        await(() -> act.findViewById(R.id.navPanel).isShown());
    }
}
