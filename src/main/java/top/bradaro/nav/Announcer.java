/*
 * Turns each position tick into at most one spoken sentence. tick picks a stage from the distance,
 * scaled by speed, and speaks only when the stage rises within the current step. say then drops a
 * repeat of the last sentence within five seconds before handing the text to the Sink. Current
 * step, stage, last text and last time live in the instance until reset.
 */
package top.bradaro.nav;

/**
 * 播报调度：每个好的定位点 tick 一次，决定这一刻要不要说、说什么。
 *
 * 每一步（Tick.idx）按离路口的距离分阶段，每个阶段最多说一次：
 *  1. 远距：前方 800 米右转，进入 XX 路
 *  2. 准备：再报一次距离，加上「请提前变到 X 车道」
 *  3. 路口：前方路口右转，走 X 车道（下一个路口紧跟着时加「然后马上 …」）
 * 一步开始时已经过了的阶段不补说；开始时离路口还很远，先报「继续直行」。
 * 车速高时各阶段的距离按比例放大。
 */
public class Announcer {
    private static final double FAR_M = 1000;      // 远距提示
    private static final double PREP_M = 400;      // 准备提示（带变道）
    private static final double NOW_M = 60;        // 路口提示
    private static final double CLOSE_M = 150;     // 两个路口相隔不到这么远算「紧跟」
    private static final double FAST_KMH = 60;     // 超过这个车速，距离按车速放大
    private static final double MAX_SCALE = 3;
    private static final long REPEAT_MS = 5000;    // 同一句话这么久之内不说第二遍

    /** 优先级：1 打断正在播的；2 正在播就让路。0 留给界面自己的事件播报。 */
    private static final int PRIO_NOW = 1, PRIO_LOW = 2;

    public interface Sink {
        void speak(String text, int priority);
        void log(String msg);
    }

    public interface Clock { long now(); }

    /** 一步引导（动作是这一步末尾路口的动作） */
    public static class Step {
        public final String action, instruction, road;
        public Step(String action, String instruction, String road) {
            this.action = action; this.instruction = instruction; this.road = road;
        }
    }

    /** 车道：n 条，idx 是推荐的车道（0 = 最左） */
    public static class Lane {
        public final int n;
        public final int[] idx;
        public final String word;
        public Lane(int n, int[] idx, String word) { this.n = n; this.idx = idx; this.word = word; }
    }

    /** 一次定位的输入。toM：离本步路口的米数；nextToM：离下一个路口的米数；speed：km/h */
    public static class Tick {
        public int idx;
        public double toM, speed;
        public Step step, nextStep;
        public double nextToM;
        public Lane lane;
    }

    private final Sink sink;
    private final Clock clock;
    private int curIdx = -1;
    private int stage = -1;          // 本步已说过（或已错过）的阶段；-1 = 这一步还没开口
    private String lastText = null;
    private long lastAt = 0;

    public Announcer(Sink sink, Clock clock) { this.sink = sink; this.clock = clock; }

    /** 换路线 / 重新规划 / 结束导航时调用，旧路线的状态全部忘掉 */
    public void reset() {
        curIdx = -1; stage = -1; lastText = null; lastAt = 0;
    }

    public void tick(Tick t) {
        if (t == null || t.step == null) return;
        // A new step index clears the stage, so the first tick of a step speaks whatever stage it
        // lands in and the stages before it are skipped.
        if (t.idx != curIdx) { curIdx = t.idx; stage = -1; }
        // The scale is 1 up to 60 km/h, speed/60 above that, capped at 3; e.g. 120 km/h gives 2,
        // so the stages begin at 2000, 800 and 120 m.
        double k = Math.min(MAX_SCALE, Math.max(1, t.speed / FAST_KMH));
        // At 40 km/h (k = 1): 1500 m is stage 0, 900 m is 1, 350 m is 2 and 50 m is 3.
        int s = t.toM <= NOW_M * k ? 3 : t.toM <= PREP_M * k ? 2 : t.toM <= FAR_M * k ? 1 : 0;
        // Only a rising stage speaks. A later tick in the same or a lower stage stays silent, and
        // moving farther away does not re-arm a stage.
        if (s <= stage) return;
        stage = s;

        String action = NavEngine.actionWord(t.step.action, t.step.instruction);
        // The final step, or one whose action word is arrival, gets no lane advice, and its stage
        // 3 becomes the arrival sentence.
        boolean last = t.nextStep == null || "到达目的地".equals(action);
        String lane = last ? null : laneWord(t.lane);
        String near = "前方" + NavEngine.fmtDist(t.toM) + action;
        if (s == 0) {
            say("继续直行" + NavEngine.fmtDist(t.toM), PRIO_LOW);
        } else if (s == 1) {
            // Names the road of the next step, the one entered after this junction.
            String road = t.nextStep == null ? null : t.nextStep.road;
            say(near + (road == null || road.isEmpty() ? "" : "，进入" + road), PRIO_LOW);
        } else if (s == 2) {
            say(near + (lane == null ? "" : "，请提前变到" + lane), PRIO_NOW);
        } else if (last) {
            say("即将到达目的地", PRIO_NOW);
        } else {
            String text = "前方路口" + action + (lane == null ? "" : "，走" + lane);
            // 下一个路口紧跟在后面：一口气说完
            if (t.nextToM - t.toM <= CLOSE_M * k)
                text += "，然后马上" + NavEngine.actionWord(t.nextStep.action, t.nextStep.instruction);
            say(text, PRIO_NOW);
        }
    }

    /** 车道的说法，和 ClipPlayer 片段表里的写法一致；中间车道或没有车道信息时不说 */
    static String laneWord(Lane l) {
        // Reads only n and idx; the Lane's own word is ignored. One lane is named only when it is
        // outermost or next to outermost; two lanes only when they are the leftmost or the
        // rightmost pair. For example, n 5 with idx {2} gives null.
        if (l == null || l.n <= 0 || l.idx == null) return null;
        int n = l.n;
        if (l.idx.length == 1) {
            int i = l.idx[0];
            if (i == 0) return "最左侧车道";
            // Checked before the second-lane cases, so with two lanes, index 1 is called the
            // rightmost lane.
            if (i == n - 1) return "最右侧车道";
            if (i == 1) return "左二车道";
            if (i == n - 2) return "右二车道";
        } else if (l.idx.length == 2) {
            if (l.idx[0] == 0 && l.idx[1] == 1) return "左侧两条车道";
            if (l.idx[0] == n - 2 && l.idx[1] == n - 1) return "右侧两条车道";
        }
        return null;
    }

    private void say(String text, int prio) {
        long now = clock.now();
        // A repeat within REPEAT_MS is only logged. lastAt is not moved by a skipped repeat, so
        // the window counts from when the text was actually spoken.
        if (text.equals(lastText) && now - lastAt < REPEAT_MS) {
            sink.log("跳过重复播报：" + text);
            return;
        }
        lastText = text; lastAt = now;
        sink.log("播报[" + prio + "]：" + text);
        sink.speak(text, prio);
    }
}
