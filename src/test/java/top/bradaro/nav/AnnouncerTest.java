/*
 * Drives Announcer with hand-built ticks, one fixed lane plan and a clock the test can move. Each
 * spoken sentence is recorded as "priority text", each log line separately. The tests assert the
 * exact sentences, their order and their priorities.
 */
package top.bradaro.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnnouncerTest {
    /**
     * Five lanes with index 4 recommended; laneWord turns this into 最右侧车道, not into the word
     * string.
     */
    private static final Announcer.Lane RIGHT = new Announcer.Lane(5, new int[]{4}, "右转 · 走最右侧车道");
    private final List<String> said = new ArrayList<>(), logs = new ArrayList<>();
    /**
     * Time returned to the Announcer's clock; tests raise it to step past the five-second repeat
     * window.
     */
    private long now = 0;
    private final Announcer a = new Announcer(new Announcer.Sink() {
        public void speak(String text, int priority) { said.add(priority + " " + text); }
        public void log(String msg) { logs.add(msg); }
    }, () -> now);

    /** 第 idx 步离路口 toM 米，路口动作 action；下一个路口 nextAction 在 nextToM 米处（null = 这步就是终点） */
    private void tick(int idx, double toM, double kmh, String action, String nextAction, double nextToM) {
        Announcer.Tick t = new Announcer.Tick();
        t.idx = idx; t.toM = toM; t.speed = kmh; t.nextToM = nextToM;
        t.step = new Announcer.Step(action, "", "南北向道路");
        // The next step's road 民族大道 is the road the far-stage sentence names.
        t.nextStep = nextAction == null ? null : new Announcer.Step(nextAction, "", "民族大道");
        t.lane = RIGHT;
        a.tick(t);
    }

    /**
     * Runs after every test: each recorded sentence, priority prefix included, must split into at
     * least one recorded clip, so any new wording needs matching clips.
     */
    @After public void everySentenceHasRecordedClips() {
        ClipPlayer clips = new ClipPlayer(RuntimeEnvironment.getApplication());
        for (String s : said) assertFalse(s, clips.tokenize(s).isEmpty());
    }

    @Test public void eachStageIsSpokenOnceAndStagesGrowWithSpeed() {
        // At 40 km/h, k is 1: 1500 speaks stage 0, 900 stage 1, 350 stage 2 and 50 stage 3. The
        // other distances fall in stages already spoken. The next junction is 2000 m on, too far
        // to join.
        for (double m : new double[]{1500, 1400, 900, 850, 350, 300, 50, 20}) tick(0, m, 40, "右转", "左转", m + 2000);
        tick(1, 1900, 120, "左转", "右转", 4000);     // 120 km/h：远距提示从 2000 米起
        tick(1, 790, 120, "左转", "右转", 2900);
        assertEquals(Arrays.asList("2 继续直行1.5 公里", "2 前方900 米右转，进入民族大道",
                "1 前方350 米右转，请提前变到最右侧车道", "1 前方路口右转，走最右侧车道",
                "2 前方1.9 公里左转，进入民族大道", "1 前方790 米左转，请提前变到最右侧车道"), said);
    }

    @Test public void stagePassedWhenAStepBeginsIsNotSpokenLate() {
        // The step begins at 300 m, already in stage 2, so stage 1 is never said; 200 m is still
        // stage 2 and stays silent.
        tick(0, 300, 40, "左转", "右转", 2000);
        tick(0, 200, 40, "左转", "右转", 1900);
        assertEquals(Arrays.asList("1 前方300 米左转，请提前变到最右侧车道"), said);
    }

    @Test public void closeNextTurnIsJoinedAndLastStepAnnouncesArrival() {
        // 150 − 50 = 100 m between junctions is within 150, so the following turn is joined.
        tick(0, 50, 40, "右转", "左转", 150);
        tick(1, 300, 40, "到达目的地", null, 0);
        tick(1, 40, 40, "到达目的地", null, 0);
        assertEquals(Arrays.asList("1 前方路口右转，走最右侧车道，然后马上左转", "1 前方300 米到达目的地", "1 即将到达目的地"), said);
    }

    @Test public void sameSentenceWaitsAFewSecondsAndResetForgetsTheRoute() {
        tick(0, 50, 40, "右转", "右转", 1000);
        now = 1000;
        // A new step with the same sentence, 1000 ms after it was spoken, so it is skipped and its
        // log line is the second one.
        tick(1, 50, 40, "右转", "右转", 1000);
        assertTrue(logs.get(1).startsWith("跳过重复播报"));
        now = 7000;
        // 7000 ms after the first sentence was spoken, so it is spoken again; 30 m is the same
        // stage and stays silent.
        tick(2, 50, 40, "右转", "右转", 1000);
        tick(2, 30, 40, "右转", "右转", 1000);
        a.reset();
        // reset cleared the stage and the last text, so the same sentence is spoken a third time.
        tick(2, 30, 40, "右转", "右转", 1000);
        assertEquals(3, said.size());
    }

    @Test public void laneWordsFollowTheClipTable() {
        String[] want = {"最左侧车道", "左二车道", null, "右二车道", "最右侧车道"};
        for (int i = 0; i < 5; i++) assertEquals(want[i], Announcer.laneWord(new Announcer.Lane(5, new int[]{i}, "")));
        assertEquals("左侧两条车道", Announcer.laneWord(new Announcer.Lane(5, new int[]{0, 1}, "")));
        assertEquals("右侧两条车道", Announcer.laneWord(new Announcer.Lane(5, new int[]{3, 4}, "")));
        assertNull(Announcer.laneWord(new Announcer.Lane(5, new int[]{2, 3}, "")));
        assertNull(Announcer.laneWord(new Announcer.Lane(0, new int[0], "")));
    }
}
