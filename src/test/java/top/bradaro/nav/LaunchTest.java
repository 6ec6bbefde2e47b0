/*
 * Checks what a launch sets up: the tile source, the start view, the search panel, the
 * notification permission request, the service start, and the activity as location receiver. It
 * also checks that a crash report from the last run is shown, copied and deleted. Car position and
 * map follow until the user pans; the locate button brings them back.
 */
package top.bradaro.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import java.util.Arrays;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LaunchTest extends Host {
    @Test public void launchShowsAmapRoadMapWithSearchPanelAndStartsService() throws Exception {
        open(true);
        MapView map = act.findViewById(R.id.map);
        // The map uses the exact tile source constant, not a copy.
        assertSame(AmapTiles.ROAD, map.getTileProvider().getTileSource());
        // Start view: zoom 16 centred near 22.817, 108.3665 before any fix.
        assertEquals(16.0, map.getZoomLevelDouble(), 1e-6);
        assertEquals(22.817, map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(108.3665, map.getMapCenter().getLongitude(), 1e-4);
        assertTrue(act.findViewById(R.id.searchPanel).isShown());
        assertFalse(act.findViewById(R.id.navPanel).isShown());
        assertTrue(Arrays.asList(shadowOf(act).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        assertNotNull("NavService 要求启动", svc);
        // The activity registers itself as the receiver of NavService's fixes.
        assertSame(act, NavService.locSink);
        assertTrue(AmapTiles.ROAD.getTileURLString(org.osmdroid.util.MapTileIndex.getTileIndex(10, 843, 388))
                .matches("https://webrd0[1-4]\\.is\\.autonavi\\.com/appmaptile\\?lang=zh_cn&size=1&scale=1&style=8&x=843&y=388&z=10"));
    }

    @Test public void crashIsShownOnNextLaunchCopiedAndForgotten() throws Exception {
        // Sends an exception through the default handler before launch, so the next launch finds
        // it.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("坏了"));
        open(true);
        AlertDialog d = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(x -> "上次启动时崩了一次".equals(shadowOf((AlertDialog) x).getTitle())).findFirst().get();
        assertTrue(shadowOf(d).getMessage().toString().contains("java.lang.IllegalStateException: 坏了"));
        // Confirming copies the report to the clipboard, stamped with 时间：, and deletes the crash
        // file.
        press(d, AlertDialog.BUTTON_POSITIVE);
        String copied = act.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.startsWith("时间：") && copied.contains("坏了"));
        File f = new File(app.getFilesDir(), App.CRASH_FILE);
        assertFalse(f.exists());
        // An empty crash file counts as no crash and is still removed.
        new FileOutputStream(f).close();
        assertEquals(null, App.takeCrash(app));   // 空文件和没崩过一样
        assertFalse(f.exists());
    }

    @Test public void fixMovesCarMarkerAndMapUntilLocateRecentres() throws Exception {
        open(true);
        act.findViewById(R.id.btnLocate).performClick();
        // Locate before any fix only shows a toast.
        assertEquals("还没拿到定位，稍等一下", ShadowToast.getTextOfLatestToast());
        fix(22.80, 108.33, 0);
        MapView map = act.findViewById(R.id.map);
        // Overlay 1 is the car marker; it lands on the coordinates given to fix, after the round
        // trip through the shift.
        GeoPoint car = ((Marker) map.getOverlays().get(1)).getPosition();
        assertEquals(22.80, car.getLatitude(), 1e-4);          // 纠偏到 GCJ-02，和 GPS 原始点差几百米
        assertEquals(108.33, car.getLongitude(), 1e-4);
        assertEquals(22.80, map.getMapCenter().getLatitude(), 1e-4);
        assertEquals("已定位 · 搜地点或长按地图开始导航", text(R.id.tvState));
        map.getController().setCenter(new GeoPoint(22.7, 108.2));
        // After panning away, locate recentres on the car.
        act.findViewById(R.id.btnLocate).performClick();
        idle();
        assertEquals(108.33, map.getMapCenter().getLongitude(), 1e-4);
    }
}
