/*
 * Checks Geo: the shift moves points inside China by a few hundred metres and leaves points
 * elsewhere unchanged. The inverse shift lands within 2 m. Distance, bearing and point-to-segment
 * helpers are checked on the equator.
 */
package top.bradaro.nav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeoTest {
    @Test public void gcjOffsetOnlyInsideChinaAndRoundTrip() {
        Geo.LL g = Geo.wgs2gcj(22.8, 108.3);
        double off = Geo.dist(22.8, 108.3, g.lat, g.lng);
        assertTrue(off > 300 && off < 800);
        Geo.LL w = Geo.gcj2wgs(g.lat, g.lng);
        assertTrue(Geo.dist(22.8, 108.3, w.lat, w.lng) < 2);
        assertEquals(48.85, Geo.wgs2gcj(48.85, 2.35).lat, 0);
        assertEquals(2.35, Geo.gcj2wgs(48.85, 2.35).lng, 0);
    }

    @Test public void distanceBearingAndProjection() {
        // One degree of latitude is about 111195 m; half the equator is π times the 6371 km radius
        // used.
        assertEquals(111194.9, Geo.dist(0, 0, 1, 0), 0.1);
        assertEquals(Math.PI * 6371000, Geo.dist(0, 0, 0, 180), 1);
        assertEquals(0, Geo.bearing(0, 0, 1, 0), 1e-9);
        assertEquals(90, Geo.bearing(0, 0, 0, 1), 1e-9);
        assertEquals(270, Geo.bearing(0, 0, 0, -1), 1e-9);
        // projSeg gives {metres to the segment, fraction along it}: a point 0.001° off the middle
        // of a 1° equator segment is about 111 m away at fraction 0.5.
        assertArrayEquals(new double[]{111319.5 * 0.001, 0.5}, Geo.projSeg(0.001, 0.5, 0, 0, 0, 1), 0.1);
        assertArrayEquals(new double[]{111319.5, 0}, Geo.projSeg(0, -1, 0, 0, 0, 1), 0.1);   // A 之前：量到 A
        assertArrayEquals(new double[]{111319.5, 1}, Geo.projSeg(0, 2, 0, 0, 0, 1), 0.1);    // B 之后：量到 B
        assertArrayEquals(new double[]{111319.5, 0}, Geo.projSeg(1, 0, 0, 0, 0, 0), 0.1);    // 零长度线段
    }
}
