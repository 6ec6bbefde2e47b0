/*
 * Turns a line of spoken guidance into a list of clip codes by greedy longest match against a
 * fixed phrase table, then plays assets/audio/<code>.mp3 clips one after another. Each clip gets
 * its own MediaPlayer, and its completion or error listener calls next to start the following
 * clip. speak replaces the queue and stop clears it. The two share pending, pendingIndex, playing
 * and player with next. played, failed and lastErr accumulate for the stats string.
 */
package top.bradaro.nav;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * 离线播报：把播报文本切成音频片段码的序列，
 * 再去 assets/audio/ 里找对应的 mp3 排着播。
 */
public class ClipPlayer {
    private static final String TAG = "NavApp";

    /** 关键词 → assets/audio/&lt;code&gt;.mp3 */
    private static final String[][] PHRASES = {
        {"前方",          "qianfang"},
        {"前方路口",      "qianfang_lukou"},
        {"右转",          "you_zhuan"},
        {"左转",          "zuo_zhuan"},
        {"掉头",          "diaotou"},
        {"靠右行驶",      "kao_you"},
        {"靠左行驶",      "kao_zuo"},
        {"向右前方行驶",  "you_qianfang"},
        {"向左前方行驶",  "zuo_qianfang"},
        {"进入环岛",      "huandao"},
        {"到达目的地",    "daoda"},
        {"继续直行",      "zhixing"},
        {"走最左侧车道",  "lane_zuizuo"},
        {"走左二车道",    "lane_zuier"},
        {"走右二车道",    "lane_youer"},
        {"走最右侧车道",  "lane_zuiyou"},
        {"走左侧两条车道","lane_zuoliang"},
        {"走右侧两条车道","lane_youliang"},
        {"请提前变到最左侧车道","prep_zuizuo"},
        {"请提前变到左二车道","prep_zuier"},
        {"请提前变到右二车道","prep_youer"},
        {"请提前变到最右侧车道","prep_zuiyou"},
        {"请提前变到左侧两条车道","prep_zuoliang"},
        {"请提前变到右侧两条车道","prep_youliang"},
        {"然后马上",      "ranhou"},
        {"进入",          "jinru"},
        {"靠右侧行驶",    "kaoyou_side"},
        {"靠左侧行驶",    "kaozuo_side"},
        {"即将到达目的地","jiangdaoda"},
        {"已重新规划路线","s_reroute"},
        {"已偏离路线，正在重新规划","s_offroute"},
        {"已到达目的地附近，导航结束","s_arrived"},
        {"开始导航",      "s_start"},
        {"语音已开启",    "s_voice_on"},
        {"语音已关闭",    "s_voice_off"},
        {"这台手机没有语音合成","s_notts"},
    };

    private final Context ctx;
    /**
     * Maps each phrase with punctuation stripped to its row in PHRASES; a later row with the same
     * stripped key would replace an earlier one.
     */
    private final Map<String, Integer> norm = new HashMap<String, Integer>();
    /**
     * Grows to the longest stripped key, which for this table is 12 characters, and bounds the
     * first substring tokenize tries.
     */
    private int maxLen = 2;

    private MediaPlayer player;
    /**
     * The queue of codes for the current sentence; pendingIndex points at the next one to play.
     */
    private List<String> pending = new ArrayList<String>();
    private int pendingIndex = 0;
    private boolean playing = false;

    /** 诊断统计。 */
    public int played = 0, failed = 0;
    public String lastErr = "";

    /**
     * Keeps only the application context, which outlives any activity passed in.
     */
    public ClipPlayer(Context c) {
        ctx = c.getApplicationContext();
        // 归一化表：去掉标点再查。
        for (int i = 0; i < PHRASES.length; i++) {
            String k = strip(PHRASES[i][0]);
            norm.put(k, i);
            if (k.length() > maxLen) maxLen = k.length();
        }
    }

    private static String strip(String s) {
        if (s == null) return "";
        // Applied to both table keys and input text, so matching ignores these commas, stops,
        // marks and whitespace.
        return s.replaceAll("[，。！？、,.!?\\s]", "");
    }

    /** 去重后的片段码个数。 */
    public int clipCount() {
        // Counts distinct codes, so two phrases sharing a code would count once.
        HashSet<String> s = new HashSet<String>();
        for (String[] p : PHRASES) s.add(p[1]);
        return s.size();
    }

    /**
     * 把一句播报文本切成要播的片段码列表。
     *
     * 切分策略：最长匹配——从当前位置往右，从 maxLen 个字开始由长到短
     * 找表里命中的；找到就输出对应的码并前进，没命中就丢一个字再试。
     *
     * 同时丢弃"进入<地名>"——地名不在片段里，播不了；"进入环岛"有片段，留着。
     *
     * 最多循环 300 次，防止超长文本。
     */
    public List<String> tokenize(String text) {
        List<String> out = new ArrayList<String>();
        if (text == null || text.isEmpty()) return out;
        // 先把"进入<地名>"这种长尾去掉（"进入环岛"除外）
        String t = text.replaceAll("[，,]?\\s*进入(?!\\s*环岛)\\s*[^，。！？,]+", "");
        t = strip(t);
        int i = 0, guard = 0;
        // guard caps the outer loop at 300 steps, so text past that point is never tokenized.
        while (i < t.length() && guard++ < 300) {
            // For "前方路口右转" at i=0, take starts at 6; the 6- and 5-character prefixes miss, "前方路口"
            // hits and i moves to 4, then "右转" hits, giving qianfang_lukou, you_zhuan.
            int take = Math.min(maxLen, t.length() - i);
            String hit = null;
            // Stops at two characters, so a single character never matches and is skipped by i++.
            while (take >= 2) {  // 片段至少 2 个字，从长到短试
                String sub = t.substring(i, i + take);
                Integer idx = norm.get(sub);
                if (idx != null) { hit = sub; break; }
                take--;
            }
            if (hit != null) {
                out.add(PHRASES[norm.get(hit)][1]);
                i += hit.length();
            } else {
                // 一个字都没在表里，丢一个字继续往前找
                i++;
            }
        }
        return out;
    }

    /**
     * 播一句文本，返回要播的片段数；没播返回 0。
     */
    public int speak(String text, int priority) {
        List<String> clips = tokenize(text);
        if (clips.isEmpty()) return 0;
        // 正在播放时，priority >= 2 的不打断，直接丢弃；否则替换当前队列。
        if (playing && priority >= 2) return 0;
        // Releases the current player and clears the queue before the new clips are installed.
        stop();
        pending = clips;
        pendingIndex = 0;
        playing = true;
        next();
        return clips.size();
    }

    /** 中断当前播放，清队列。 */
    public void stop() {
        playing = false;
        pending = new ArrayList<String>();
        pendingIndex = 0;
        if (player != null) {
            try { player.stop(); } catch (Throwable ignore) {}
            try { player.release(); } catch (Throwable ignore) {}
            player = null;
        }
    }

    public boolean isPlaying() { return playing; }

    private void next() {
        if (!playing) return;
        if (pendingIndex >= pending.size()) {
            playing = false;
            return;
        }
        // The index advances before playback, so a clip that fails is never retried.
        final String code = pending.get(pendingIndex++);
        MediaPlayer mp = null;
        AssetFileDescriptor afd = null;
        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            afd = ctx.getAssets()
                    .openFd("audio/" + code + ".mp3");
            mp.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            // Closed once setDataSource has taken the range.
            afd.close();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer m) {
                    try { m.release(); } catch (Throwable ignore) {}
                    // Clears the field only if it still refers to this player, so a newer player
                    // is not lost.
                    if (player == m) player = null;
                    next();
                }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer m, int what, int extra) {
                    failed++;
                    lastErr = "media-" + what + "/" + extra;
                    Log.w(TAG, "片段播放失败 " + code + " err=" + lastErr);
                    try { m.release(); } catch (Throwable ignore) {}
                    if (player == m) player = null;
                    // 本段没播出来，但继续播下一段，不要因为一个坏片段
                    // 把整句话的后半截也搭上。
                    next();
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // onCompletion, which would run next twice.
                    return true;
                }
            });
            // Stored before prepare and start, so the catch block can match and clear it if either
            // throws.
            player = mp;
            mp.prepare();
            mp.start();
            // Counts clips started, not clips that finished.
            played++;
        } catch (Throwable e) {
            failed++;
            lastErr = String.valueOf(e.getMessage());
            Log.w(TAG, "片段打不开 " + code + " : " + lastErr);
            try { if (afd != null) afd.close(); } catch (Throwable ignore) {}
            if (mp != null) { try { mp.release(); } catch (Throwable ignore) {} if (player == mp) player = null; }
            // Moves on to the next clip straight away; a run of unopenable clips recurses once per
            // clip until the queue is empty.
            next();
        }
    }

    /** 诊断：本次会话的播放统计。 */
    public String stats() {
        // For example "played=3,failed=0"; the err part appears only once lastErr is set.
        return "played=" + played + ",failed=" + failed
                + (lastErr.isEmpty() ? "" : ",err=" + lastErr);
    }
}
