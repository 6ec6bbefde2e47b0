/*
 * Exercises search, destination choice, route planning and rerouting through the real activity.
 * Requests go through Host's front server to ApiStub. Setting fault before an action replaces the
 * next single reply, which drives the error paths. Network callbacks arrive on background threads,
 * so each check waits with await.
 */
package top.bradaro.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Polyline;

/** 搜地点、选终点、规划路线、偏航重规划：都走 Api 到接口替身 */
public class ApiTest extends Host {
    @Test public void searchListsPlacesWithCoordinates() throws Exception {
        open(true);
        // An empty keyword is rejected with a toast and sends no request.
        search("");
        assertEquals("先输入要搜的地方", getTextOfLatestToast());
        search("民族大道");
        ListView lv = act.findViewById(R.id.lvResults);
        // Each result row shows the name and the address on two lines.
        await(() -> lv.getCount() == 4);
        assertEquals("民族广场\n青秀区民族大道", lv.getItemAtPosition(0));
        assertTrue(act.findViewById(R.id.resultsWrap).isShown());
        assertEquals("搜到 4 个结果，点一个开始规划", text(R.id.tvState));
        search("火星");
        await(() -> "没搜到这个地点".equals(getTextOfLatestToast()));
        // Injected search reply: the entry without lat/lng is left out, so the list shows one row.
        fault = "200 {\"list\":[{\"name\":\"没坐标\"},{\"name\":\"有\",\"lat\":22.8,\"lng\":108.3}]}";
        search("有");
        await(() -> lv.getCount() == 1);
        fault = "500 -";
        search("有");
        // A failed request puts its HTTP status in the toast.
        await(() -> "搜索失败：HTTP 500".equals(getTextOfLatestToast()));
    }

    /**
     * Long-presses the screen centre through overlay 0, the map-events overlay. It then waits for
     * a dialog other than the one shown before.
     */
    private AlertDialog longPressMapCentre() throws Exception {
        MapView map = act.findViewById(R.id.map);
        MapEventsOverlay o = (MapEventsOverlay) map.getOverlays().get(0);
        AlertDialog old = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        o.onLongPress(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
                map.getWidth() / 2f, map.getHeight() / 2f, 0), map);
        AlertDialog d = newDialog(old);
        assertEquals("导航到这里？", shadowOf(d).getTitle());
        return d;
    }

    @Test public void chooseDestinationThenStartNavigation() throws Exception {
        open(true);
        AlertDialog d = longPressMapCentre();
        // With no fix yet, the dialog still names a nearby place, but confirming asks the user to
        // wait for a location.
        assertEquals("民族广场", shadowOf(d).getMessage());
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("还没拿到定位，请等一下", getTextOfLatestToast());

        fix(22.80, 108.33, 0);       // 地图跟到这里，周围几百米没有地点
        d = longPressMapCentre();
        // Nothing named is near this point, so the dialog falls back to 地图上的点.
        assertEquals("地图上的点", shadowOf(d).getMessage());
        // Makes the route request that follows fail with 502.
        fault = "502 -";
        press(d, AlertDialog.BUTTON_POSITIVE);
        await(() -> "路线规划失败：HTTP 502".equals(getTextOfLatestToast()));

        routeTo("会展");
        assertEquals("南宁国际会展中心", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(act.findViewById(R.id.searchPanel).isShown());
        assertTrue(act.findViewById(R.id.btnRecenter).isShown());
        assertTrue(getTextOfLatestToast().startsWith("路线规划好了：全程 "));
        // Starting navigation hides search, shows the recenter button and reports distance and
        // time.
        assertTrue(text(R.id.tvState).contains("开始导航，5.6 公里，预计 11 分钟"));
        MapView map = act.findViewById(R.id.map);
        // Overlay third from the end holds the planned line; three points, the last at the
        // destination latitude 22.8132.
        Polyline blue = (Polyline) map.getOverlays().get(map.getOverlays().size() - 3);
        assertEquals(3, blue.getActualPoints().size());
        assertEquals(22.8132, blue.getActualPoints().get(2).getLatitude(), 1e-6);
    }

    @Test public void threeFixesOffRouteRerouteFromThere() throws Exception {
        open(true);
        fix(22.80, 108.33, 30);
        routeTo("会展");
        // Three fixes in a row off the line start a new route request from the car.
        for (int i = 0; i < 3; i++) fix(22.805, 108.335, 30);   // 离路线 500 米
        MapView map = act.findViewById(R.id.map);
        await(() -> text(R.id.tvState).contains("已重新规划路线"));
        Polyline blue = (Polyline) map.getOverlays().get(map.getOverlays().size() - 3);
        // The new line starts at the last fix and still ends at the destination longitude.
        assertEquals(22.805, blue.getActualPoints().get(0).getLatitude(), 1e-5);
        assertEquals(108.335, blue.getActualPoints().get(0).getLongitude(), 1e-5);
        assertEquals(108.3706, blue.getActualPoints().get(2).getLongitude(), 1e-6);
    }

    @Test public void routeErrorPathsAndPolylineFromSteps() throws Exception {
        open(true);
        String[] got = new String[1];
        Api.Cb<Route> cb = new Api.Cb<Route>() {
            // Records "ok <points> <rounded metres>" or the error text, whichever callback runs.
            public void ok(Route r) { got[0] = "ok " + r.poly.size() + " " + Math.round(r.total); }
            public void fail(String err) { got[0] = err; }
        };
        // Each case is an injected reply and the expected result. Two steps of two points share
        // the middle point, giving 3 points. 0.01° north (1112 m) plus 0.01° east at 22.81° (1025
        // m) makes 2137 m.
        String[][] cases = {
            {"404 -", "HTTP 404"},
            {"200 {\"ok\":false}", "服务器说规划失败"},
            {"200 {\"ok\":true,\"steps\":[{\"polyline\":[[108.3,22.8]]}]}", "服务器没返回可用的路段（都缺折线）"},
            {"200 {\"ok\":true,\"steps\":[{\"polyline\":[[108.3,22.8],[108.3,22.81]]},"
                    + "{\"polyline\":[[108.3,22.81],[108.31,22.81]]}]}", "ok 3 2137"},
            {null, "路线长度算出来是 0，数据不对"},   // 替身按起终点同一处算出的路线
        };
        for (String[] c : cases) {
            fault = c[0];
            got[0] = null;
            // The same start and end in every call; null sends it on to ApiStub.
            Api.route("driving", 22.8, 108.3, 22.8, 108.3, cb);
            await(() -> got[0] != null);
            assertEquals(c[1], got[0]);
        }
    }
}
