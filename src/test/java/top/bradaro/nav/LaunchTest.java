package top.bradaro.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.util.Arrays;

import org.junit.Test;
import org.osmdroid.views.MapView;

public class LaunchTest extends Host {
    @Test public void launchShowsAmapRoadMapWithSearchPanelAndStartsService() throws Exception {
        open(true);
        MapView map = act.findViewById(R.id.map);
        assertSame(AmapTiles.ROAD, map.getTileProvider().getTileSource());
        assertEquals(16.0, map.getZoomLevelDouble(), 1e-6);
        assertEquals(22.817, map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(108.3665, map.getMapCenter().getLongitude(), 1e-4);
        assertTrue(act.findViewById(R.id.searchPanel).isShown());
        assertFalse(act.findViewById(R.id.navPanel).isShown());
        assertTrue(Arrays.asList(shadowOf(act).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        assertNotNull("NavService 要求启动", svc);
        assertSame(act, NavService.locSink);
        assertTrue(AmapTiles.ROAD.getTileURLString(org.osmdroid.util.MapTileIndex.getTileIndex(10, 843, 388))
                .matches("https://webrd0[1-4]\\.is\\.autonavi\\.com/appmaptile\\?lang=zh_cn&size=1&scale=1&style=8&x=843&y=388&z=10"));
    }
}
