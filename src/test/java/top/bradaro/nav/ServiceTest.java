/*
 * Drives NavService under Robolectric and covers its ongoing foreground notification and its
 * speech setup after failed starts and missing languages. It also checks the spacing of the
 * location fixes that reach the map's car marker. The last two tests check that a permission grant
 * or a GPS switch made after the service starts still brings a fix to the status text.
 */
package top.bradaro.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

public class ServiceTest extends Host {
    /**
     * Fires the init callback of the newest speech engine, then runs 3 s of main-looper time, so
     * work the service posts in response runs before the test checks or calls again.
     */
    private static void initTts(int status) {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(status);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private double carLat() {
        // Takes the overlay at index 1 as the car marker, so adding an overlay ahead of it breaks
        // this helper.
        return ((Marker) ((MapView) act.findViewById(R.id.map)).getOverlays().get(1)).getPosition().getLatitude();
    }

    @Test public void foregroundServiceRetriesTtsAndThrottlesFixes() throws Exception {
        open(true);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("导航运行中", nm.getNotificationChannel(NavService.CH_ID).getName());
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals(NavService.CH_NOTI, shadowOf(svc).getLastForegroundNotificationId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        initTts(TextToSpeech.ERROR);
        initTts(TextToSpeech.ERROR);
        initTts(TextToSpeech.SUCCESS);        // 第三次起来了，可一种语言都不支持
        // No language has been made available yet, so even a successful start ends as unavailable
        // and shows a warning toast.
        assertEquals("unavailable", svc.ttsInfo());
        assertTrue(getTextOfLatestToast().startsWith("⚠ 这台手机没有可用的语音合成"));

        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.getDefault());
        // A fresh service builds its own engine, which initTts then reaches as the newest
        // instance.
        NavService second = Robolectric.buildService(NavService.class).create().get();
        initTts(TextToSpeech.SUCCESS);        // 中文都没有，最后退到系统默认语言
        assertEquals("ok:" + java.util.Locale.getDefault(), second.ttsInfo());

        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).simulateLocation(loc(22.80, 108.33, 0));
        Location b = loc(22.81, 108.33, 0);
        b.setElapsedRealtimeNanos(b.getElapsedRealtimeNanos() + 1_100_000_000L);   // 过了 GPS 的 1 秒间隔，离上一个却不到 500 毫秒
        shadowOf(lm).simulateLocation(b);
        idle();
        // The second fix was dropped, so the car still sits at the first fix's latitude.
        assertEquals(22.80, carLat(), 1e-4);
        // Both real time (600 ms) and looper time (2.5 s) move on before the third fix, and that
        // fix gets through, moving the car to 22.82.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        shadowOf(lm).simulateLocation(loc(22.82, 108.33, 0));
        idle();
        assertEquals(22.82, carLat(), 1e-4);
    }

    @Test public void locationGrantedAfterServiceStartReachesTheScreen() throws Exception {
        open(false);
        assertTrue(Arrays.asList(shadowOf(act).getLastRequestedPermission().requestedPermissions).contains(LOC[0]));
        assertNull(svc);
        Robolectric.buildService(NavService.class).create();   // 系统重建的服务，这时还没有定位权限
        shadowOf(app).grantPermissions(LOC);
        // Request code 1001 with both grants is delivered by hand, and the service created before
        // the grant must still start passing fixes to the screen.
        act.onRequestPermissionsResult(1001, LOC, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(loc(22.80, 108.33, 0));
        idle();
        assertEquals("已定位 · 搜地点或长按地图开始导航", text(R.id.tvState));
    }

    @Test public void gpsSwitchedOnAfterServiceStartReachesTheScreen() throws Exception {
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);   // 定位开关都关着时服务起来
        open(true);
        // GPS turned on after start must be noticed without a service restart, or the fix below
        // never reaches the status line.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(loc(22.80, 108.33, 0));
        idle();
        assertEquals("已定位 · 搜地点或长按地图开始导航", text(R.id.tvState));
    }
}
