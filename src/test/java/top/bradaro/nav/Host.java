package top.bradaro.nav;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import navapi.ApiStub;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** 宿主的那一份：起接口替身、给定位权限、开 MainActivity、建它要求启动的 NavService、送定位。 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    static final String[] LOC = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    protected Application app;
    protected MainActivity act;
    protected NavService svc;

    protected void open(boolean granted) throws Exception {
        if (System.getProperty("nav.api") == null) System.setProperty("nav.api", ApiStub.start(0));
        app = RuntimeEnvironment.getApplication();
        if (granted) shadowOf(app).grantPermissions(LOC);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent i = shadowOf(app).getNextStartedService();
        if (i != null) svc = Robolectric.buildService(NavService.class, i).create().get();
    }

    /** GPS 的一个定位：给的是 GCJ-02 点，转回 WGS-84，像 GPS 给的那样 */
    protected static Location loc(double lat, double lng, double kmh) {
        Geo.LL w = Geo.gcj2wgs(lat, lng);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(w.lat); l.setLongitude(w.lng); l.setTime(System.currentTimeMillis());
        l.setSpeed((float) (kmh / 3.6));
        return l;
    }

    /** NavService 把定位交给它的接收方（界面） */
    protected void fix(double lat, double lng, double kmh) { NavService.locSink.onLoc(loc(lat, lng, kmh)); }

    /** 等后台的网络回调回到主线程 */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    protected String text(int id) { return ((TextView) act.findViewById(id)).getText().toString(); }

    protected void search(String kw) throws InterruptedException {
        ((EditText) act.findViewById(R.id.etSearch)).setText(kw);
        act.findViewById(R.id.btnSearch).performClick();
    }

    /** 等一个新的对话框弹出来 */
    protected static AlertDialog newDialog(AlertDialog old) throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != old);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** 搜 kw → 点第一个结果 →「导航到这里？」→ 开始导航，等导航面板出来 */
    protected void routeTo(String kw) throws InterruptedException {
        search(kw);
        ListView lv = act.findViewById(R.id.lvResults);
        await(() -> lv.getAdapter() != null);
        AlertDialog old = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(lv).performItemClick(0);
        newDialog(old).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> act.findViewById(R.id.navPanel).isShown());
    }
}
