/*
 * Unit tests for NavEngine on a route built by hand outside China, so no coordinate shift applies.
 * onPos is fed times and, optionally, device speed and heading. The tests read speed, heading,
 * progress, off-route and arrival events, and the lane plan, action word and formatting helpers.
 */
package top.bradaro.nav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NavEngineTest {
    /** 中国境外（坐标不纠偏）：从 (10,10) 往北 1112 米右转，再往东 1095 米到达 */
    static Route route() {
        // Two one-segment steps plus the whole line; recompute fills the derived values from them.
        Route r = new Route();
        // Points are {lat, lng}: north 0.01°, then east 0.01°.
        double[][] pts = {{10, 10}, {10.01, 10}, {10.01, 10.01}};
        for (int i = 1; i < pts.length; i++) {
            Route.Step s = new Route.Step();
            s.action = i == 1 ? "右转" : "到达目的地";
            s.poly.add(pts[i - 1]); s.poly.add(pts[i]);
            r.steps.add(s);
        }
        for (double[] p : pts) r.poly.add(p);
        r.recompute();
        return r;
    }

    @Test public void speedHeadingAndBackwardTolerance() {
        NavEngine e = new NavEngine();
        // Before start there is no route, so no position is valid.
        assertFalse(e.onPos(10, 10, 0, 0, -1).valid);
        e.start(route());
        // First fix has no earlier fix to measure from, so speed is 0.
        NavEngine.Pos p = e.onPos(10.001, 10, 1000, 0, -1);
        assertEquals(0, p.speed, 0);
        // 111.2 m in 10 s is 11.1 m/s, i.e. 40.0 km/h; due north is heading 0.
        p = e.onPos(10.002, 10, 11000, 0, -1);           // 10 秒走了 111 米
        assertEquals(40.0, p.speed, 0.1);
        assertEquals(0, p.heading, 0.01);
        // Fixes under 0.4 s apart keep the previous speed.
        p = e.onPos(10.003, 10, 11300, 0, -1);           // 间隔不到 0.4 秒：车速不变
        assertEquals(40.0, p.speed, 0.1);
        p = e.onPos(10.003, 10.0001, 12300, 50, 77);     // 信号给的车速和航向优先
        assertEquals(50, p.speed, 0);
        assertEquals(77, p.heading, 0);
        // 0.003° north is 333.6 m along; 1111.9 − 333.6 leaves 778.4 to the turn; adding the
        // 1095.1 m east leg gives 1873.5 to the next junction.
        assertEquals(333.6, p.along, 0.1);
        assertEquals(778.4, p.toManeuver, 0.1);
        assertEquals(1873.5, p.nextToM, 0.5);
        assertEquals(333.6 - 22.2, e.onPos(10.0028, 10, 13300, 50, 0).along, 0.1);   // 退回 22 米可以
        // A 67 m step back is rejected and along stays at 311.3.
        assertEquals(311.3, e.onPos(10.0022, 10, 14300, 50, 0).along, 0.1);          // 再退 67 米不行
        p = e.onPos(10.0102, 10.0005, 15300, 50, 0);
        // A fix past the turn on the east leg moves to step 1.
        assertEquals(1, p.idx);
    }

    @Test public void offRouteFiresOncePerStreakAndArrivalOnce() {
        NavEngine e = new NavEngine();
        e.start(route());
        int events = 0;
        for (int i = 0; i < 8; i++) {
            // 0.001° east at 10° is 109.6 m off. Only an event on fix 2 or 7 adds 1; any other
            // adds 100. So 2 means one event per streak, fired on its third off fix.
            boolean near = i == 4;                     // 偏了 4 次，回来 1 次，再偏 3 次
            NavEngine.Pos p = e.onPos(10.005, near ? 10 : 10.001, i * 1000, 30, 0);
            assertEquals(near ? 0 : 109.6, p.offDist, 0.1);
            if (p.offRouteEvent) events += i == 2 || i == 7 ? 1 : 100;
        }
        assertEquals(2, events);
        // About 22 m short of the end counts as arrival; afterwards the engine is off and gives no
        // valid position.
        NavEngine.Pos p = e.onPos(10.01, 10.0098, 9000, 30, 0);
        assertTrue(p.arrivedEvent);
        assertTrue(e.isArrived());
        assertFalse(e.isOn());
        assertFalse(e.onPos(10.01, 10.01, 10000, 30, 0).valid);
    }

    @Test public void lanePlanAndArrowsFollowTheActionWord() {
        // Each case is an action word, the recommended lanes out of five written as digits, and
        // the arrow on those lanes; every other lane shows 直行.
        String[][] cases = {{"掉头", "0", "掉头"}, {"向左前方行驶", "1", "左前方"}, {"向右前方行驶", "3", "右前方"},
                {"靠左", "01", "靠左"}, {"靠右", "34", "靠右"}, {"向左", "0", "左转"}, {"右拐", "4", "右转"}, {"直行", "23", "直行"}};
        for (String[] c : cases) {
            NavEngine.Lane l = NavEngine.lanePlan("", c[0]);
            assertEquals(5, l.n);
            StringBuilder idx = new StringBuilder();
            for (int i : l.idx) idx.append(i);
            assertEquals(c[0], c[1], idx.toString());
            for (int i = 0; i < 5; i++) assertEquals(c[1].contains("" + i) ? c[2] : "直行", l.arrows[i]);
        }
        // Arrival yields no lanes and the arrival sentence as its word.
        NavEngine.Lane end = NavEngine.lanePlan("左转", "到达终点");
        assertEquals(0, end.n);
        assertEquals("即将到达目的地", end.word);
        // Only indexes inside 0..n−1 get the action's arrow; 5 and −1 are ignored.
        assertArrayEquals(new String[]{"右转", "直行"}, NavEngine.laneArrows("右转", 2, new int[]{0, 5, -1}));
    }

    @Test public void actionWordsAndFormatsAtTheirBoundaries() {
        // Each case is {action, instruction, expected}. Arrival, U-turn and forward-left or
        // forward-right wording in the instruction wins over the action, while a plain turn action
        // wins over 靠左.
        String[][] words = {{"左转", "到达目的地", "到达目的地"}, {"", "调头", "掉头"}, {"左转", "向左前方", "向左前方行驶"},
                {"", "右前方", "向右前方行驶"}, {"左拐", "", "左转"}, {"右转", "靠左", "右转"}, {"", "靠左", "靠左行驶"},
                {"", "靠右", "靠右行驶"}, {"", "向前", "直行"}, {null, null, "继续行驶"}};
        for (String[] w : words) assertEquals(w[2], NavEngine.actionWord(w[0], w[1]));
        // Negatives show 0; below 1000 m, distances round to whole metres, so 999.6 shows 1000 米
        // and only a raw 1000 switches to km.
        assertEquals("0 米", NavEngine.fmtDist(-5));
        assertEquals("999 米", NavEngine.fmtDist(999.4));
        assertEquals("1000 米", NavEngine.fmtDist(999.6));
        assertEquals("1.0 公里", NavEngine.fmtDist(1000));
        // Time shows at least 1 minute. 3569 s is 59.48 min, so 59; 3570 s rounds to 60 and is
        // shown as hours.
        assertEquals("1 分钟", NavEngine.fmtTime(0));
        assertEquals("59 分钟", NavEngine.fmtTime(3569));
        assertEquals("1 小时 0 分", NavEngine.fmtTime(3570));
        assertEquals("1 小时 1 分", NavEngine.fmtTime(3660));
    }
}
