/*
 * Drives a whole navigation through the activity with fixes placed by metres before or after the
 * single turn. It checks the guidance panel, lane bar, progress line and map rotation. It checks
 * speech through the TTS engine and recorded clips. It also covers the voice toggle, arrival,
 * ending navigation with its wake lock, recentering and the zero-volume warning.
 */
package top.bradaro.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * 一条导航从头到尾：从 (22.8000, 108.3300) 到南宁国际会展中心 (22.8132, 108.3706)，
 * 先往北 1468 米到路口右转，再往东 4161 米到达。
 */
public class NavFlowTest extends Host {
    /**
     * Metres per degree here; M_LNG is M_LAT scaled by the cosine of this latitude, used to place
     * fixes by distance.
     */
    static final double TURN_LAT = 22.8132, ROAD_LNG = 108.33, M_LAT = 111194.9, M_LNG = 102496;

    private void navigating() throws Exception {
        open(true);
        fix(22.80, ROAD_LNG, 30);
        routeTo("会展");
    }

    /** 路口前 m 米（负数是路口后往东） */
    private void before(double m, double kmh) {
        // E.g. 500 m before puts the fix at 22.8132 − 500/111194.9 = 22.8087, on the northbound
        // road.
        if (m >= 0) fix(TURN_LAT - m / M_LAT, ROAD_LNG, kmh);
        else fix(TURN_LAT, ROAD_LNG - m / M_LNG, kmh);
    }

    private static int res(ImageView v) { return shadowOf(v.getDrawable()).getCreatedFromResId(); }

    private ShadowTextToSpeech ttsReady() {
        // Marks Chinese available and completes the latest engine's init with SUCCESS, so the
        // app's speech goes to this engine.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    @Test public void guidanceShowsTurnDistancesLanesAndProgress() throws Exception {
        navigating();
        before(1400, 36);
        // 1400 m is shown in km; the lane bar stays hidden that far out.
        assertEquals("1.4", text(R.id.tvDist));
        assertEquals("公里", text(R.id.tvUnit));
        assertFalse(act.findViewById(R.id.laneBar).isShown());

        before(500, 36);
        assertEquals(R.drawable.ic_turn_right, res(act.findViewById(R.id.ivTurn)));
        assertEquals(500, Integer.parseInt(text(R.id.tvDist)), 1);
        assertEquals("米", text(R.id.tvUnit));
        assertEquals("右转", text(R.id.tvAction));
        assertEquals("进入 东西向道路", text(R.id.tvRoad));
        assertEquals("然后 到达目的地 进入 东西向道路（4.7 公里）", text(R.id.tvNext));
        // 500 m plus the 4161 m east leg leaves 4661, shown as 4.7 公里.
        assertEquals("4.7 公里", text(R.id.tvRemain));
        assertEquals("9 分钟", text(R.id.tvEta));
        assertTrue(text(R.id.tvArrive).matches("\\d\\d:\\d\\d"));
        assertEquals("36", text(R.id.tvSpeed));
        // Matches 968 of 5629 m travelled, about 17.2%.
        assertEquals(172, ((ProgressBar) act.findViewById(R.id.prog)).getProgress(), 1);
        assertTrue(act.findViewById(R.id.laneBar).isShown());
        assertEquals("右转 · 走最右侧车道", text(R.id.tvLaneWord));
        LinearLayout cells = act.findViewById(R.id.laneCells);
        assertEquals(5, cells.getChildCount());
        // Only the recommended rightmost cell gets the highlighted background and the right-turn
        // arrow.
        assertEquals(R.drawable.bg_lane_cell_rec, shadowOf(cells.getChildAt(4).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.bg_lane_cell, shadowOf(cells.getChildAt(3).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ic_lane_right, res((ImageView) cells.getChildAt(4)));

        MapView map = act.findViewById(R.id.map);
        Polyline done = (Polyline) map.getOverlays().get(map.getOverlays().size() - 2);
        // Past the turn, 300 and then 400 m east.
        before(-300, 36);
        before(-400, 36);
        assertEquals(R.drawable.ic_turn_arrive, res(act.findViewById(R.id.ivTurn)));
        assertEquals("前方到达目的地", text(R.id.tvNext));
        // The done line holds start, turn and car after passing the junction.
        assertEquals(3, done.getActualPoints().size());   // 起点、路口、车的位置
        // Heading east turns the map to −90 so the car points up.
        assertEquals(-90, map.getMapOrientation(), 1);    // 车头朝东，地图转到朝前
        assertEquals(TURN_LAT, map.getMapCenter().getLatitude(), 1e-4);
    }

    @Test public void promptsBeforeTheTurnReachTts() throws Exception {
        open(true);
        ShadowTextToSpeech tts = ttsReady();
        fix(22.80, ROAD_LNG, 30);
        routeTo("会展");
        // At 36 km/h, k is 1: 1400 is stage 0, 900 stage 1, 300 stage 2 and 40 stage 3; 1200 and
        // 700 are silent. The exact metres depend on projection, hence 9\d\d and 3\d\d.
        for (double m : new double[]{1400, 1200, 900, 700, 300, 40}) before(m, 36);
        assertTrue(String.join("|", tts.getSpokenTextList()).matches("开始导航，5.6 公里，预计 11 分钟\\|继续直行1.4 公里"
                + "\\|前方9\\d\\d 米右转，进入东西向道路\\|前方3\\d\\d 米右转，请提前变到最右侧车道\\|前方路口右转，走最右侧车道"));
    }

    @Test public void withoutTtsSentencesPlayRecordedClipsOneAfterAnother() throws Exception {
        navigating();
        before(40, 36);
        // One second of looper time lets each 200 ms clip finish before the next starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ClipPlayer clips = (ClipPlayer) field("clips");
        assertEquals("played=4,failed=0", clips.stats());   // 开始导航 + 前方路口 / 右转 / 走最右侧车道
        assertFalse(clips.isPlaying());
    }

    private Object field(String name) throws Exception {
        // Reads the activity's private clips field by reflection.
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(act);
    }

    @Test public void voiceButtonTurnsSpeechOffAndOn() throws Exception {
        navigating();
        ShadowTextToSpeech tts = ttsReady();
        act.findViewById(R.id.btnVoice).performClick();
        idle();
        // Voice off dims the button, swaps its icon and stops both TTS and clips.
        assertEquals(0.6f, act.findViewById(R.id.btnVoice).getAlpha(), 1e-3);
        assertEquals(R.drawable.ic_ui_volume_off, shadowOf(act.findViewById(R.id.btnVoice).getBackground()).getCreatedFromResId());
        assertTrue(tts.isStopped());
        assertFalse(((ClipPlayer) field("clips")).isPlaying());
        act.findViewById(R.id.btnVoice).performClick();
        idle();
        assertEquals(1f, act.findViewById(R.id.btnVoice).getAlpha(), 1e-3);
        // Turning voice back on says so aloud.
        assertEquals("语音已开启", tts.getLastSpokenText());

        act.findViewById(R.id.btnVoice).performClick();   // 关着语音结束导航，下一趟语音又是开的
        act.findViewById(R.id.btnExit).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        routeTo("会展");
        assertEquals(1f, act.findViewById(R.id.btnVoice).getAlpha(), 1e-3);
        assertTrue(tts.getLastSpokenText().startsWith("开始导航"));
    }

    @Test public void arrivalEndsNavigationFourSecondsLater() throws Exception {
        navigating();
        fix(TURN_LAT, 108.3706, 20);
        // The arrival fix ends guidance, but the panel stays up until four seconds have passed.
        assertTrue(text(R.id.tvState).contains("已到达目的地附近，导航结束"));
        assertTrue(act.findViewById(R.id.navPanel).isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(act.findViewById(R.id.searchPanel).isShown());
        assertEquals("导航已结束", text(R.id.tvState));
    }

    @Test public void endNavigationRestoresSearchAndReleasesWakeLock() throws Exception {
        navigating();
        // The service holds a wake lock while navigating.
        assertTrue(svc.isWakeHeld());
        fix(22.80, ROAD_LNG, 30);
        fix(22.80, ROAD_LNG + 30 / M_LNG, 30);      // 往东挪了 30 米：地图跟着车头转
        MapView map = act.findViewById(R.id.map);
        assertEquals(-90, map.getMapOrientation(), 1);
        act.findViewById(R.id.btnExit).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("结束导航？", shadowOf(d).getMessage());
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertFalse(act.findViewById(R.id.navPanel).isShown());
        assertTrue(act.findViewById(R.id.searchPanel).isShown());
        assertFalse(act.findViewById(R.id.btnRecenter).isShown());
        // Ending removes every polyline and turns the map back to north-up.
        assertTrue(map.getOverlays().stream().noneMatch(o -> o instanceof Polyline));
        assertEquals(0, map.getMapOrientation(), 1e-3);
        assertEquals("导航已结束", text(R.id.tvState));
        assertFalse(svc.isWakeHeld());
    }

    @Test public void recenterFollowsTheCarAgain() throws Exception {
        navigating();
        before(500, 36);
        MapView map = act.findViewById(R.id.map);
        // Panning away stops following; recenter returns to the car's last fix.
        map.getController().setCenter(new org.osmdroid.util.GeoPoint(22.7, 108.2));
        act.findViewById(R.id.btnRecenter).performClick();
        idle();
        assertEquals(TURN_LAT - 500 / M_LAT, map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(ROAD_LNG, map.getMapCenter().getLongitude(), 1e-4);
    }

    @Test public void mediaVolumeZeroIsOfferedToRaiseAndWarnedOncePerRoute() throws Exception {
        open(true);
        AudioManager am = act.getSystemService(AudioManager.class);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        fix(22.80, ROAD_LNG, 30);
        routeTo("会展");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("手机上媒体音量是 0", shadowOf(d).getTitle());
        // Positive raises the media volume to 7.
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        before(1000, 36);
        // Volume dropped to 0 again mid-route: the first fix warns with a toast.
        assertEquals("媒体音量是 0，导航不会出声", ShadowToast.getTextOfLatestToast());
        int shown = ShadowToast.shownToastCount();
        // Even after 31 s, a later fix adds no toast: the warning is once per route, not timed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        before(900, 36);
        assertEquals(shown, ShadowToast.shownToastCount());
    }
}
