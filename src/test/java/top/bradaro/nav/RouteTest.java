/*
 * Checks Route's derived distances on the two-step route from NavEngineTest: the step ranges run
 * end to end along the line, the total equals the polyline's length, and alongOf projects an
 * off-line point onto the line and clamps a point past the end to total.
 */
package top.bradaro.nav;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RouteTest {
    @Test public void recomputeFillsStepRangesAndAlongSnapsToTheLine() {
        Route r = NavEngineTest.route();
        assertEquals(1111.95, r.steps.get(0).cumEnd, 0.01);
        assertEquals(r.steps.get(0).cumEnd, r.steps.get(1).cumStart, 0);
        assertEquals(r.total, r.steps.get(1).cumEnd, 0);
        assertEquals(Route.lengthOf(r.poly), r.total, 1e-9);
        assertEquals(555.97, r.alongOf(10.005, 9.999), 0.01);          // 线旁边的点吸附到线上
        assertEquals(r.total, r.alongOf(10.02, 10.02), 1e-9);
        r.steps.get(0).poly.clear();                                      // 没折线的一步：区间为空
        r.recompute();
        assertEquals(0, r.steps.get(0).cumEnd, 0);
        assertEquals(r.total, r.steps.get(1).cumEnd, 0);
        // With the route polyline also empty, both total and alongOf fall to zero rather than
        // failing.
        r.poly.clear();
        r.recompute();
        assertEquals(0, r.total, 0);
        assertEquals(0, r.alongOf(10, 10), 0);
    }
}
