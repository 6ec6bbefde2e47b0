/*
 * Runs a turn-by-turn driving screen on an osmdroid map. Location fixes arrive from NavService
 * through onLoc. Each fix is shifted from WGS-84 to GCJ-02 for display. While a route is active,
 * the fix is also fed to NavEngine, and the Pos it returns refreshes the maneuver panel, lane
 * strip, travelled line, map heading and Announcer ticks. A route starts from a search result or a
 * map long-press, goes through a confirmation dialog and then Api.route. Off-route events replan
 * to the route's last point, and arrival ends navigation four seconds later. Speech tries
 * NavService text-to-speech first and falls back to ClipPlayer recordings.
 */
package top.bradaro.nav;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

/** 主界面：高德地图 + 搜索面板 + 导航面板 + 播报调度。 */
public class MainActivity extends AppCompatActivity implements NavService.LocSink {

    /**
     * Log tag used by every Log call here, including navLog.
     */
    private static final String TAG = "NavApp";
    /**
     * Request code that links requestPermissions to onRequestPermissionsResult; only results
     * carrying this code start the service.
     */
    private static final int REQ_LOC = 1001;

    private MapView map;
    private LinearLayout searchPanel, navPanel, laneBar, laneCells;
    private EditText etSearch; private ListView lvResults;
    private ImageView ivTurn;
    private TextView tvDist, tvUnit, tvAction, tvRoad, tvNext, tvEta, tvRemain, tvArrive, tvSpeed, tvState, tvToast, tvLaneWord, btnVoice, btnExit, btnRecenter;
    private ProgressBar prog;
    private Button btnSearch, btnLocate, btnSelfCheck;
    private FrameLayout resultsWrap;

    // 状态
    private final NavEngine engine = new NavEngine();
    /**
     * Route being followed, or null when not navigating; onLoc checks this together with
     * engine.isOn() to choose the idle branch.
     */
    private Route curRoute;
    /**
     * Latest raw WGS-84 fix; stays null until the first fix arrives, and until then startRouteTo,
     * the locate button and centerOnCar refuse to act.
     */
    private Location lastLoc;
    /**
     * When true, each fix pans the map to the car, and during navigation also rotates it to the
     * heading; the locate and recenter buttons set it back to true.
     */
    private boolean following = true;
    /**
     * Gates both speakOut and the Announcer ticks; toggled by btnVoice and forced back on by
     * initVoiceIcon when a route starts.
     */
    private boolean voiceOn = true;
    private Announcer announcer;
    private ClipPlayer clips;
    /**
     * Step whose turn icon is on screen; compared by reference so the icon is reloaded only when
     * the step object changes, and cleared on every new route so the first step always redraws.
     */
    private Route.Step lastRenderedStep;
    /**
     * Ensures the zero-volume warning in onGoodFix fires at most once per navigation; stopNav
     * resets it.
     */
    private boolean volumeWarned = false;
    /**
     * Time of the last media-volume probe, used to space probes at least 30 seconds apart; stopNav
     * resets it to 0 so the next route probes on its first good fix.
     */
    private long lastVolCheck = 0;
    /**
     * Shared by both delayed triggers (6 s after onCreate, and 1.5 s after a fix), so whichever
     * fires first runs the check and the other does nothing.
     */
    private boolean autoChecked = false;       // 自动自检只跑一次
    private boolean permFixSeen = false;
    /**
     * Row positions in lvResults match indices in this list, because the adapter is built from it
     * in the same order.
     */
    private List<Api.Place> results;            // 列表里正显示的搜索结果

    /**
     * routeLine is the full route; routeDone is the travelled part, drawn on top of it because it
     * is added to the overlays afterwards.
     */
    private Polyline routeLine, routeDone;
    /**
     * carMarker is created lazily and kept across routes; endMarker is replaced each time a route
     * is drawn and removed by stopNav.
     */
    private Marker carMarker, endMarker;

    /**
     * Formats the estimated arrival clock time shown in tvArrive.
     */
    private final SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.CHINA);

    @Override
    protected void onCreate(Bundle b) {
        // Setup order matters: osmdroid is configured before setContentView inflates the MapView;
        // views are bound before the setup methods use them; clips exists before the Announcer can
        // call speakOut.
        super.onCreate(b);

        // osmdroid 缓存目录和配置；出错只记日志，不影响启动
        try {
            // The tile cache lives under the app cache directory; if the directory cannot be
            // created, this is only logged and startup continues.
            File basePath = new File(getCacheDir(), "osmdroid");
            File tiles = new File(basePath, "tiles");
            if (!tiles.exists() && !tiles.mkdirs()) Log.w(TAG, "瓦片缓存目录建不出来");
            org.osmdroid.config.Configuration.getInstance().setOsmdroidBasePath(basePath);
            org.osmdroid.config.Configuration.getInstance().setOsmdroidTileCache(tiles);
            // Tile requests identify themselves with the app's package name as the HTTP user
            // agent.
            org.osmdroid.config.Configuration.getInstance().setUserAgentValue(getPackageName());
            // Loads the rest of the osmdroid settings from the default shared preferences.
            org.osmdroid.config.Configuration.getInstance().load(this, android.preference.PreferenceManager.getDefaultSharedPreferences(this));
        } catch (Throwable t) {
            Log.e(TAG, "osmdroid 初始化失败: " + t);
        }

        setContentView(R.layout.activity_main);
        bindViews();
        setupMap();
        setupSearch();
        setupNavButtons();

        // Created before the Announcer because speakOut falls back to these recorded clips.
        clips = new ClipPlayer(this);
        // The Announcer speaks through speakOut, so it obeys voiceOn and the clip fallback. It
        // reads wall-clock time through the Clock, which allows a different clock to be supplied.
        announcer = new Announcer(new Announcer.Sink() {
            @Override public void speak(String text, int priority) { speakOut(text, priority); }
            @Override public void log(String msg) { navLog(msg); }
        }, new Announcer.Clock() {
            @Override public long now() { return System.currentTimeMillis(); }
        });

        // If permissions are already granted, this starts the service immediately; otherwise the
        // start waits for onRequestPermissionsResult.
        requestPermsIfNeeded();
        // Shows the stored crash report, if any, 800 ms after creation.
        ui.postDelayed(new Runnable() { @Override public void run() { showLastCrashIfAny(); } }, 800);
        // 6 秒后跑一次自动自检
        ui.postDelayed(new Runnable() { @Override public void run() { maybeAutoCheck(); } }, 6000);
    }

    private void maybeAutoCheck() {
        // Idempotent: only the first call runs the check, and it runs in automatic mode, so no
        // dialog appears when everything passes.
        if (autoChecked) return;
        autoChecked = true;
        runSelfCheck(false);
    }

    @Override protected void onResume() {
        super.onResume();
        // The MapView must follow the activity lifecycle so osmdroid can resume tile loading.
        if (map != null) map.onResume();
        // 回到前台时重新挂上定位回调，并确保服务在跑
        NavService.locSink = this;
        ensureServiceRunning();
    }

    @Override protected void onPause() {
        super.onPause();
        if (map != null) map.onPause();
    }

    @Override protected void onDestroy() {
        // Clears the sink only if it still points here, so a newer activity's registration is not
        // wiped.
        if (NavService.locSink == this) NavService.locSink = null;
        if (clips != null) clips.stop();
        super.onDestroy();
    }

    // ---------- UI 绑定与交互 ----------

    private void bindViews() {
        // Every id must exist in activity_main; a missing one leaves the field null, and the setup
        // code that follows would throw.
        map = findViewById(R.id.map);
        searchPanel = findViewById(R.id.searchPanel);
        navPanel = findViewById(R.id.navPanel);
        laneBar = findViewById(R.id.laneBar); laneCells = findViewById(R.id.laneCells);
        etSearch = findViewById(R.id.etSearch); lvResults = findViewById(R.id.lvResults);
        ivTurn = findViewById(R.id.ivTurn);
        tvDist = findViewById(R.id.tvDist); tvUnit = findViewById(R.id.tvUnit);
        tvAction = findViewById(R.id.tvAction); tvRoad = findViewById(R.id.tvRoad); tvNext = findViewById(R.id.tvNext);
        tvEta = findViewById(R.id.tvEta); tvRemain = findViewById(R.id.tvRemain); tvArrive = findViewById(R.id.tvArrive);
        tvSpeed = findViewById(R.id.tvSpeed); tvState = findViewById(R.id.tvState); tvToast = findViewById(R.id.tvToast); tvLaneWord = findViewById(R.id.tvLaneWord);
        btnVoice = findViewById(R.id.btnVoice); btnExit = findViewById(R.id.btnExit); btnRecenter = findViewById(R.id.btnRecenter);
        prog = findViewById(R.id.prog);
        btnSearch = findViewById(R.id.btnSearch); btnLocate = findViewById(R.id.btnLocate);
        btnSelfCheck = findViewById(R.id.btnSelfCheck);
        resultsWrap = findViewById(R.id.resultsWrap);
    }

    private void setupMap() {
        // Tiles come from the AmapTiles road source, which is drawn in the same GCJ-02 frame that
        // onLoc converts fixes into.
        map.setTileSource(AmapTiles.ROAD);
        map.setMultiTouchControls(true);
        // 不用内置的 +/- 缩放按钮，缩放用双指
        map.setBuiltInZoomControls(false);
        // Scales tiles to screen density so map labels keep a readable size.
        map.setTilesScaledToDpi(true);
        // Zoom 16 with a fixed starting center; the first fix moves the view while following is
        // true.
        map.getController().setZoom(16.0);
        // 默认中心点，定位成功后地图会移到当前位置
        map.getController().setCenter(new GeoPoint(22.817, 108.3665));
        // 长按地图 → 以该点为终点开始导航
        map.getOverlays().add(new MapEventsOverlay(new MapEventsReceiver() {
            // Single taps are consumed and do nothing.
            @Override public boolean singleTapConfirmedHelper(GeoPoint p) { return true; }
            // A long press passes the point in map coordinates straight to askNavigateTo, with no
            // datum conversion.
            @Override public boolean longPressHelper(GeoPoint p) {
                askNavigateTo(p.getLatitude(), p.getLongitude());
                return true;
            }
        }));
    }

    private void setupSearch() {
        btnSearch.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { doSearch(); } });
        btnLocate.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Recentering needs a fix; without one, the user gets a hint instead.
            if (lastLoc == null) { toast("还没拿到定位，稍等一下"); return; }
            following = true; centerOnCar(true);
        } });
        // 手动自检按钮
        btnSelfCheck.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            runSelfCheck(true);
        } });
        lvResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes results, which doSearch replaced together with the adapter,
                // so the row and the place match.
                Api.Place p = results.get(position);
                resultsWrap.setVisibility(View.GONE);
                hideKeyboard();
                askNavigateTo(p.lat, p.lng);
            }
        });
    }

    /** 在后台线程跑全部自检项，完成后回主线程显示结果。 */
    private void runSelfCheck(boolean manual) {
        // The checks run in a fixed order on a new thread, so network and speech probes do not
        // block the UI. If any check throws, the remaining checks are skipped and one failed entry
        // is added instead. The report is posted back to the main thread because dialogs and views
        // must be touched there.
        setState("正在自检…");
        new Thread(new Runnable() { @Override public void run() {
            final SelfCheck.Report rep = new SelfCheck.Report();
            try {
                SelfCheck.perm(MainActivity.this, rep);
                SelfCheck.gpsOn(MainActivity.this, rep);
                SelfCheck.service(MainActivity.this, rep);
                SelfCheck.tts(MainActivity.this, rep);
                SelfCheck.volume(MainActivity.this, rep);
                SelfCheck.clips(MainActivity.this, clips, rep);
                // Reads lastLoc from the worker thread; it may be null if no fix has arrived yet.
                SelfCheck.lastFix(MainActivity.this, lastLoc, rep);
                SelfCheck.tiles(MainActivity.this, rep);
                SelfCheck.api(MainActivity.this, rep);
            } catch (Throwable t) {
                rep.add(false, "自检本身", "跑的时候出错：" + t, "把这个错发给我");
            }
            ui.post(new Runnable() { @Override public void run() {
                showReport(rep, manual);
            } });
        } }).start();
    }

    private void showReport(final SelfCheck.Report rep, boolean manual) {
        // An automatic run with no failures only updates the status line. A manual run, or any
        // failure, opens the dialog.
        if (!manual && rep.bad == 0) {
            // 自动跑的且全部正常，只更新状态栏，不弹窗
            setState("✅ 自检全部正常"); return;
        }
        setState(rep.bad == 0 ? "✅ 自检全部正常" : ("❌ 自检有 " + rep.bad + " 项不正常"));
        final String text = rep.toText();
        // The dialog offers copy and rerun. A rerun calls runSelfCheck(true), so its result always
        // shows a dialog.
        new AlertDialog.Builder(this)
            .setTitle(rep.bad == 0 ? "✅ 自检全部正常" : ("自检结果（" + rep.bad + " 项不正常）"))
            .setMessage(text)
            .setNegativeButton("关闭", null)
            .setNeutralButton("复制结果", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface di, int w) {
                    try {
                        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        cm.setPrimaryClip(ClipData.newPlainText("导航自检", text));
                        toast("已复制，粘贴到微信发给我就行");
                    } catch (Throwable t) { toast("复制失败"); }
                }
            })
            .setPositiveButton("重新自检", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface di, int w) { runSelfCheck(true); }
            })
            .show();
    }

    /** 上次崩溃过就把崩溃原因弹出来，可以复制。 */
    private void showLastCrashIfAny() {
        // takeCrash returns null when no crash was recorded. The dialog shows at most the first
        // 1200 characters, but the copy button copies the full text.
        String crash = App.takeCrash(this);
        if (crash == null) return;
        new AlertDialog.Builder(this)
            .setTitle("上次启动时崩了一次")
            .setMessage("这个 App 是新写的，还没在真机上跑过。\n下面这段是崩溃原因，复制发给我就能修：\n\n" + crash.substring(0, Math.min(1200, crash.length())))
            .setNegativeButton("关闭", null)
            .setPositiveButton("复制", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    try {
                        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        cm.setPrimaryClip(ClipData.newPlainText("崩溃", crash));
                        toast("已复制");
                    } catch (Throwable t) { toast("复制失败"); }
                }
            })
            .show();
    }

    private void setupNavButtons() {
        btnVoice.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Flips voice state, swaps the icon and dims it to 60% opacity when off. Turning on
            // speaks a confirmation after voiceOn is already true, so speakOut does not drop it.
            // Turning off stops clip playback and NavService speech.
            voiceOn = !voiceOn;
            btnVoice.setBackgroundResource(voiceOn ? R.drawable.ic_ui_volume_on : R.drawable.ic_ui_volume_off);
            btnVoice.setText("");
            btnVoice.setAlpha(voiceOn ? 1f : 0.60f);
            if (voiceOn) speakOut("语音已开启", 0);
            else if (clips != null) clips.stop();
            if (!voiceOn) NavService.stopFromJs();
        } });
        btnExit.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Asks for confirmation before ending; only "结束" calls stopNav.
            new AlertDialog.Builder(MainActivity.this).setMessage("结束导航？")
                .setNegativeButton("继续导航", null)
                .setPositiveButton("结束", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { stopNav(); }
                }).show();
        } });
        btnRecenter.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            following = true; centerOnCar(true);
        } });
    }

    /** 把语音重置为开启，按钮图标跟着。 */
    private void initVoiceIcon() {
        // Puts the button back into the same "on" appearance that the toggle sets.
        voiceOn = true;
        btnVoice.setAlpha(1f);
        btnVoice.setText("");
        btnVoice.setBackgroundResource(R.drawable.ic_ui_volume_on);
    }

    // ---------- 权限与前台服务 ----------

    private boolean hasLocPerm() {
        // Only fine location counts as permission for navigation; coarse alone does not.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermsIfNeeded() {
        // Fine and coarse location are requested together. On API 33+, the notification permission
        // is requested too. If nothing is missing, the service starts at once.
        List<String> need = new ArrayList<String>();
        if (!hasLocPerm()) {
            need.add(Manifest.permission.ACCESS_FINE_LOCATION);
            need.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            need.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!need.isEmpty()) ActivityCompat.requestPermissions(this, need.toArray(new String[0]), REQ_LOC);
        else ensureServiceRunning();
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        // The service starts once fine location is granted, whether or not notifications were
        // allowed.
        if (req == REQ_LOC) {
            if (!hasLocPerm()) {
                toast("没有定位权限，导航用不了。请到「设置 → 应用 → 家人的导航 → 权限」里允许定位");
                return;
            }
            ensureServiceRunning();
            // Asks the service to begin location updates now that permission exists.
            NavService.ensureLocationFromUi();
        }
    }

    private void ensureServiceRunning() {
        // Without permission, nothing starts. The instance check keeps a running service from
        // being started again. API 26+ requires startForegroundService. The sink is attached even
        // when the start fails.
        if (!hasLocPerm()) return;
        if (NavService.instance == null) {
            try {
                Intent i = new Intent(this, NavService.class);
                if (Build.VERSION.SDK_INT >= 26) startForegroundService(i);
                else startService(i);
            } catch (Throwable t) {
                Log.e(TAG, "前台服务启动失败: " + t);
                toast("后台服务启动失败：" + t.getMessage());
            }
        }
        NavService.locSink = this;
    }

    // ---------- 实时定位回调 ----------

    @Override public void onLoc(Location wgs) {
        // Null fixes are ignored; every other fix becomes lastLoc before any filtering by the
        // engine.
        if (wgs == null) return;
        lastLoc = wgs;
        // WGS-84 纠偏后再显示（国内地图必须）
        Geo.LL gcj = Geo.wgs2gcj(wgs.getLatitude(), wgs.getLongitude());

        // 显示当前位置
        updateCarMarker(gcj.lat, gcj.lng, wgs.hasBearing() ? wgs.getBearing() : 0);

        // 拿到定位后 1.5 秒跑自动自检（只跑一次）
        if (!autoChecked) ui.postDelayed(new Runnable() { @Override public void run() {
            maybeAutoCheck();
        } }, 1500);

        // Idle mode: when no engine session or no route exists, the map only follows the car and
        // the status shows the idle hint.
        if (!engine.isOn() || curRoute == null) {
            // 未在导航：跟随时把地图移到当前位置
            if (following) map.getController().animateTo(new GeoPoint(gcj.lat, gcj.lng));
            setState("已定位 · 搜地点或长按地图开始导航");
            return;
        }

        // Speed is converted from m/s to km/h, for example 10 m/s becomes 36 km/h, and a missing
        // speed becomes 0. A missing bearing becomes -1 here, unlike the 0 used for the marker.
        double spd = wgs.hasSpeed() ? wgs.getSpeed() * 3.6 : 0;   // m/s → km/h
        double bearing = wgs.hasBearing() ? wgs.getBearing() : -1;
        // The engine receives raw WGS-84 coordinates plus the time; its Pos supplies the GCJ-02
        // position used for display.
        NavEngine.Pos p = engine.onPos(wgs.getLatitude(), wgs.getLongitude(), System.currentTimeMillis(), spd, bearing);
        // The marker has already moved, but fixes the engine marks invalid update nothing else.
        if (!p.valid) return;
        onGoodFix(p);
    }

    /** 正常的定位点交给导航引擎后，更新 UI + 播报。 */
    private void onGoodFix(NavEngine.Pos p) {
        // Step at the engine's current index; a null step aborts the update.
        Route.Step st = curRoute.step(p.idx);
        if (st == null) return;

        // 每 30 秒最多查一次媒体音量是不是 0，提醒一次
        if (!volumeWarned) {
            // Probes media volume at most every 30,000 ms and warns once; an exception from the
            // audio service is ignored.
            long now = System.currentTimeMillis();
            if (now - lastVolCheck > 30_000) { lastVolCheck = now;
                try {
                    AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                    if (am != null && am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                        volumeWarned = true;
                        setState("⚠ 媒体音量是 0，导航不会出声 —— 按手机侧面音量键调大");
                        toast("媒体音量是 0，导航不会出声");
                    }
                } catch (Throwable ignore) {}
            }
        }

        // 图标
        if (st != lastRenderedStep) {
            // The turn icon is reloaded only when the step object changes, not on every fix.
            lastRenderedStep = st;
            ivTurn.setImageResource(TurnIcons.forAction(st.action, st.instruction));
        }
        // 距转向点距离
        double d = p.toManeuver;
        // Below 1000 m, whole meters are shown, for example 437.6 becomes "438 米". From 1000 m up,
        // kilometers with one decimal are shown, for example 2340 becomes "2.3 公里".
        tvDist.setText(d < 1000 ? String.valueOf(Math.round(d)) : String.format(Locale.CHINA, "%.1f", d / 1000));
        tvUnit.setText(d < 1000 ? "米" : "公里");
        // 动作词
        tvAction.setText(NavEngine.actionWord(st.action, st.instruction));
        // The next step, used for the road name and the "然后" preview. When it is null, the preview
        // says the destination is ahead.
        Route.Step nx = curRoute.step(p.idx + 1);
        tvRoad.setText(nx != null && nx.road != null && !nx.road.isEmpty() ? "进入 " + nx.road : "");
        if (nx != null) tvNext.setText("然后 " + NavEngine.actionWord(nx.action, nx.instruction)
            + (nx.road != null && !nx.road.isEmpty() ? " 进入 " + nx.road : "") + "（" + NavEngine.fmtDist(p.nextToM) + "）");
        else tvNext.setText("前方到达目的地");

        // 底部
        double remain = p.remain;
        // Remaining time scales the route duration by the remaining distance share. Example: total
        // 10000 m, remain 2500 m gives frac 0.25; with a duration of 1200 s, that is 300 s. The
        // progress bar gets (1 − 0.25) × 1000 = 750. A zero total gives frac 0.
        double frac = curRoute.total > 0 ? remain / curRoute.total : 0;
        double remainSec = curRoute.duration * frac;
        tvRemain.setText(NavEngine.fmtDist(remain));
        tvEta.setText(NavEngine.fmtTime(remainSec));
        tvArrive.setText(hhmm.format(new Date(System.currentTimeMillis() + (long) (remainSec * 1000))));
        tvSpeed.setText(String.valueOf(Math.round(p.speed)));
        prog.setProgress((int) Math.round((1 - frac) * 1000));

        // 车道（只在 ≤ 800 米显示）
        drawLane(st, d);

        // Off-route is checked before arrival. After starting a reroute, this call still goes on
        // to announce and follow on the old step. Arrival returns early and stops navigation after
        // 4000 ms.
        if (p.offRouteEvent) {
            setState("⚠ 偏离路线 " + Math.round(p.offDist) + " 米，正在重新规划…");
            speakOut("已偏离路线，正在重新规划", 0);
            reroute(p.latGcj, p.lngGcj);
        } else if (p.arrivedEvent) {
            setState("🏁 已到达目的地");
            speakOut("已到达目的地附近，导航结束", 0);
            ui.postDelayed(new Runnable() { @Override public void run() { stopNav(); } }, 4000);
            return;
        }

        // 播报
        if (voiceOn && announcer != null) {
            // The tick carries the current and next steps, the distances, the speed and the lane
            // plan. A throw from the Announcer is only logged, so the UI update is not lost.
            try {
                Announcer.Tick tick = new Announcer.Tick();
                tick.idx = p.idx; tick.toM = d; tick.speed = p.speed;
                tick.step = new Announcer.Step(st.action, st.instruction, st.road);
                tick.nextStep = nx != null ? new Announcer.Step(nx.action, nx.instruction, nx.road) : null;
                tick.nextToM = p.nextToM;
                NavEngine.Lane lp = NavEngine.lanePlan(st.action, st.instruction);
                tick.lane = new Announcer.Lane(lp.n, lp.idx, lp.word);
                announcer.tick(tick);
            } catch (Throwable t) {
                Log.e(TAG, "播报引擎出错: " + t);
            }
        }

        // 跟车：地图朝前
        if (following) {
            // Rotates the map by the negative heading so the direction of travel points up; for
            // example, heading 90° east rotates the map by −90°.
            map.setMapOrientation((float) -p.heading);
            map.getController().animateTo(new GeoPoint(p.latGcj, p.lngGcj));
        }
        // Extends the grey travelled line up to the engine's along distance.
        drawProgress(p.along);
    }

    // ---------- 车道示意 ----------

    private void drawLane(Route.Step st, double toManeuver) {
        // The strip is hidden with no route, at 0 m or less, beyond 800 m, or after arrival. It is
        // also hidden when the lane plan has no lanes.
        if (curRoute == null || toManeuver <= 0 || toManeuver > 800 || engine.isArrived()) {
            laneBar.setVisibility(View.GONE); return;
        }
        NavEngine.Lane lp = NavEngine.lanePlan(st.action, st.instruction);
        if (lp.n <= 0) { laneBar.setVisibility(View.GONE); return; }

        // Cells are rebuilt from scratch on every call.
        laneCells.removeAllViews();
        // Each cell is 27×40 dp, with a 5 dp gap before every cell except the first.
        int cw = dp(27), ch = dp(40);
        for (int i = 0; i < lp.n; i++) {
            boolean rec = false;
            // A lane is highlighted when its index appears in the plan's recommended list.
            for (int r : lp.idx) if (r == i) { rec = true; break; }
            ImageView img = new ImageView(this);
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(cw, ch);
            if (i > 0) lparams.setMarginStart(dp(5));
            img.setLayoutParams(lparams);
            img.setBackgroundResource(rec ? R.drawable.bg_lane_cell_rec : R.drawable.bg_lane_cell);
            img.setImageResource(TurnIcons.forLane(lp.arrows[i]));
            // Recommended lanes are tinted white; the others get a muted blue-grey.
            img.setColorFilter(rec ? 0xFFFFFFFF : 0xFF8FA3BB);
            img.setPadding(dp(2), dp(7), dp(2), dp(7));
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            laneCells.addView(img);
        }
        tvLaneWord.setText(lp.word);
        laneBar.setVisibility(View.VISIBLE);
    }

    private int dp(int v) {
        // Converts dp to pixels and truncates; for example, at density 2.75, 27 dp becomes 74 px.
        return (int) android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    // ---------- 搜索 ----------

    private void doSearch() {
        String q = etSearch.getText().toString().trim();
        // A blank or whitespace-only query is rejected before any network call.
        if (q.isEmpty()) { toast("先输入要搜的地方"); return; }
        hideKeyboard();
        setState("正在搜索「" + q + "」…");
        Api.search(q, new Api.Cb<List<Api.Place>>() {
            @Override public void ok(List<Api.Place> v) {
                // A null or empty result list leaves the previous list and results untouched.
                if (v == null || v.isEmpty()) { toast("没搜到这个地点"); setState("没搜到，换个说法试试"); return; }
                List<String> names = new ArrayList<String>();
                // Each row shows the name and the address on two lines.
                for (Api.Place p : v) names.add(p.name + "\n" + p.addr);
                // Replaced before the new adapter is set, so row clicks index the list being
                // shown.
                results = v;
                ArrayAdapter<String> a = new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_list_item_1, names);
                lvResults.setAdapter(a); resultsWrap.setVisibility(View.VISIBLE);
                setState("搜到 " + v.size() + " 个结果，点一个开始规划");
            }
            @Override public void fail(String msg) { toast("搜索失败：" + msg); setState("搜索失败：" + msg); }
        });
    }

    // ---------- 终点 / 起点 / 规划 ----------

    private void askNavigateTo(final double wlat, final double wlng) {
        // 逆地理拿名字，拿不到就用“地图上的点”
        Api.geocode(wlat, wlng, new Api.Cb<String>() {
            // An empty or null name is replaced with a generic label; the confirmed name becomes
            // the destination name.
            @Override public void ok(String name) {
                final String n = name == null || name.isEmpty() ? "地图上的点" : name;
                new AlertDialog.Builder(MainActivity.this).setTitle("导航到这里？").setMessage(n)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("开始导航", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) { startRouteTo(wlat, wlng, n); }
                    }).show();
            }
            // A reverse-geocoding failure still offers navigation, through the simpler dialog.
            @Override public void fail(String msg) {
                // 逆地理失败也不阻断，用默认名称
                askNavigateToSimple(wlat, wlng);
            }
        });
    }
    /**
     * Same confirmation, but with no place name and a fixed destination label.
     */
    private void askNavigateToSimple(final double wlat, final double wlng) {
        new AlertDialog.Builder(this).setTitle("导航到地图上的这个点？")
            .setNegativeButton("取消", null)
            .setPositiveButton("开始导航", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) { startRouteTo(wlat, wlng, "地图上的点"); }
            }).show();
    }

    /** 从当前位置导航到地图坐标系下的终点。 */
    private void startRouteTo(final double wlat, final double wlng, final String dname) {
        // Requires a fix. The start point is the last fix converted to GCJ-02; the destination is
        // used as given.
        if (lastLoc == null) { toast("还没拿到定位，请等一下"); return; }
        Geo.LL s = Geo.wgs2gcj(lastLoc.getLatitude(), lastLoc.getLongitude());
        setState("正在规划路线…");
        Api.route("driving", s.lat, s.lng, wlat, wlng, new Api.Cb<Route>() {
            @Override public void ok(Route r) {
                // The route is installed before the engine starts. The icon cache and the
                // Announcer are reset so the first step is drawn and announced fresh. NavService
                // is told navigation is active.
                curRoute = r;
                drawRoute(r);
                engine.start(r); lastRenderedStep = null;
                if (announcer != null) announcer.reset();
                NavService.setNavigatingFromJs(true);
                searchPanel.setVisibility(View.GONE); navPanel.setVisibility(View.VISIBLE); btnRecenter.setVisibility(View.VISIBLE);
                // 导航开始时重置语音按钮图标
                initVoiceIcon();
                following = true;
                setState("导航中 · 全程 " + NavEngine.fmtDist(r.total) + " · 约 " + NavEngine.fmtTime(r.duration));
                speakOut("开始导航，" + NavEngine.fmtDist(r.total) + "，预计 " + NavEngine.fmtTime(r.duration), 0);
                toast("路线规划好了：全程 " + NavEngine.fmtDist(r.total));
                // 开始导航时检查媒体音量
                checkMediaVolume();
            }
            @Override public void fail(String msg) { toast("路线规划失败：" + msg); setState("路线规划失败：" + msg); }
        });
    }

    private void reroute(double curLat, double curLng) {
        // Does nothing without a route or with an empty polyline. The destination is the
        // polyline's last point, in the same frame as the route.
        if (curRoute == null || curRoute.poly.isEmpty()) return;
        double[] last = curRoute.poly.get(curRoute.poly.size() - 1);
        Api.route("driving", curLat, curLng, last[0], last[1], new Api.Cb<Route>() {
            @Override public void ok(Route r) {
                // Swaps in the new route, restarts the engine and resets the step cache and the
                // Announcer, like a fresh start, but keeps the voice setting and the navigating
                // flag.
                curRoute = r; drawRoute(r); engine.start(r); lastRenderedStep = null;
                if (announcer != null) announcer.reset();
                setState("已按新路线继续 · 剩余 " + NavEngine.fmtDist(r.total));
                speakOut("已重新规划路线", 0);
            }
            // On failure, the old route stays active; only the status line changes.
            @Override public void fail(String msg) { setState("重规划失败：" + msg); }
        });
    }

    private void stopNav() {
        // Stops the engine and all speech first, so no further announcement fires. Then the
        // service is told navigation ended, and the route state and volume-warning state are
        // cleared for the next route.
        engine.stop();
        if (announcer != null) announcer.reset();
        if (clips != null) clips.stop();
        NavService.stopFromJs();
        NavService.setNavigatingFromJs(false);
        curRoute = null; lastRenderedStep = null;
        volumeWarned = false;           // 下次开始导航重置警告状态
        lastVolCheck = 0;
        navPanel.setVisibility(View.GONE); searchPanel.setVisibility(View.VISIBLE); btnRecenter.setVisibility(View.GONE); laneBar.setVisibility(View.GONE);
        // Returns the map to north-up.
        map.setMapOrientation(0f);
        // 清掉路线线和终点图标
        map.getOverlays().remove(routeLine); map.getOverlays().remove(routeDone); map.getOverlays().remove(endMarker);
        // Fields are nulled so drawProgress and later drawRoute calls see no old overlays;
        // carMarker is kept.
        routeLine = null; routeDone = null; endMarker = null; map.invalidate();
        setState("导航已结束"); toast("已结束导航");
    }

    // ---------- 地图绘制 ----------

    private void drawRoute(Route r) {
        // 清旧
        if (routeLine != null) map.getOverlays().remove(routeLine);
        // Removes the previous overlays before drawing new ones, so a reroute does not stack
        // lines.
        if (routeDone != null) map.getOverlays().remove(routeDone);
        if (endMarker != null) map.getOverlays().remove(endMarker);
        List<GeoPoint> pts = new ArrayList<GeoPoint>();
        // Each polyline entry is a {lat, lng} pair.
        for (double[] pt : r.poly) pts.add(new GeoPoint(pt[0], pt[1]));
        routeLine = new Polyline(map); routeLine.setPoints(pts);
        // The full route is blue and 9 dp wide.
        routeLine.setColor(0xFF3D8FF0); routeLine.setWidth(dp(9));
        map.getOverlays().add(routeLine);
        // 走过的路线（初始为空，随导航逐步增加）
        routeDone = new Polyline(map); routeDone.setPoints(new ArrayList<GeoPoint>());
        // The travelled line is grey and the same width; it starts empty and is added after
        // routeLine so it draws on top.
        routeDone.setColor(0xFF9AA4B0); routeDone.setWidth(dp(9));
        map.getOverlays().add(routeDone);
        // 车标记
        if (carMarker == null) {
            // Creates the car marker here if no fix has arrived yet, the same way updateCarMarker
            // does.
            carMarker = new Marker(map); carMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            carMarker.setIcon(getDrawable(R.drawable.ic_car)); map.getOverlays().add(carMarker);
        }
        // 终点图标
        if (!pts.isEmpty()) {
            // The end pin is anchored bottom-center so its tip sits on the last route point; an
            // empty route gets no pin.
            Marker end = new Marker(map); end.setPosition(pts.get(pts.size() - 1));
            end.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            end.setIcon(getDrawable(R.drawable.ic_turn_arrive)); end.setTitle("终点");
            map.getOverlays().add(end); endMarker = end;
        }
        map.invalidate();
    }

    /** 把 along 之前的点加入 routeDone 线。 */
    private void drawProgress(double along) {
        // Rebuilds the travelled line from scratch. It keeps every point whose cumulative distance
        // cum(i) is at most along, then adds one point interpolated inside the first segment that
        // passes along. Example: cum 100 and 160 with along 130 gives frac 0.5, the segment's
        // midpoint. cum must have one entry per polyline point.
        if (curRoute == null || routeDone == null) return;
        List<GeoPoint> pts = new ArrayList<GeoPoint>();
        for (int i = 0; i < curRoute.poly.size(); i++) {
            if (curRoute.cum.get(i) <= along) pts.add(new GeoPoint(curRoute.poly.get(i)[0], curRoute.poly.get(i)[1]));
            else {
                // 插值到 along 点
                if (i > 0) {
                    double a = curRoute.cum.get(i), b = curRoute.cum.get(i - 1);
                    double span = a - b;
                    double frac = span > 0 ? (along - b) / span : 0;
                    if (frac > 0 && frac < 1) {
                        double[] p1 = curRoute.poly.get(i - 1), p2 = curRoute.poly.get(i);
                        pts.add(new GeoPoint(p1[0] + (p2[0] - p1[0]) * frac, p1[1] + (p2[1] - p1[1]) * frac));
                    }
                }
                break;
            }
        }
        routeDone.setPoints(pts); map.invalidate();
    }

    private void updateCarMarker(double lat, double lng, double bearing) {
        // Creates the car marker on first use and re-adds it to the overlays only then.
        if (carMarker == null) {
            carMarker = new Marker(map); carMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            carMarker.setIcon(getDrawable(R.drawable.ic_car)); map.getOverlays().add(carMarker);
        }
        carMarker.setPosition(new GeoPoint(lat, lng));
        // Rotates the icon to the bearing; onLoc passes 0 when the fix has none.
        carMarker.setRotation((float) bearing);
        map.invalidate();
    }

    private void centerOnCar(boolean animate) {
        // Uses the last fix converted to GCJ-02; without a fix it does nothing.
        if (lastLoc == null) return;
        Geo.LL g = Geo.wgs2gcj(lastLoc.getLatitude(), lastLoc.getLongitude());
        GeoPoint p = new GeoPoint(g.lat, g.lng);
        if (animate) map.getController().animateTo(p); else map.getController().setCenter(p);
    }

    // ---------- 播报 ----------

    /** 统一播报：先走 NavService 的语音合成，不行再放预录片段（没有路名和距离）。 */
    private void speakOut(String text, int priority) {
        // Empty text or voice off plays nothing. NavService text-to-speech is tried first; a false
        // result or an exception falls back to clips.speak. A zero match count means the sentence
        // is silent. Every outcome goes through navLog, so it also replaces the status text.
        if (text == null || text.isEmpty()) return;
        if (!voiceOn) return;
        boolean ok = false;
        try { ok = NavService.speakFromJs(text, priority); } catch (Throwable t) { ok = false; }
        if (!ok) {
            try {
                int matched = clips != null ? clips.speak(text, priority) : 0;
                if (matched > 0) {
                    navLog("🔊[预录] " + text + "（本机没有语音合成，路名和距离念不出来）");
                } else {
                    navLog("⚠ 这句话没声音：" + text);
                }
            } catch (Throwable t) { navLog("⚠ 这句话没声音：" + text); }
        } else navLog("🔊[TTS] " + text);
    }

    /** 媒体音量为 0 时弹窗，可一键调到一半。 */
    private void checkMediaVolume() {
        // Acts only when media volume is exactly 0. The offer sets half of the maximum, at least
        // 1: a maximum of 15 gives 7, a maximum of 1 gives 1. Flag 0 means the system shows no
        // volume UI.
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am == null) return;
            int v = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (v > 0) return;     // 有音量、不用弹
            new AlertDialog.Builder(this)
                .setTitle("手机上媒体音量是 0")
                .setMessage("现在开始导航也不会有声音 —— 不是导航坏了，是手机被静音了。\n\n要我把媒体音量调到一半吗？（只调媒体音量，不动铃声）")
                .setNegativeButton("我自己来", null)
                .setPositiveButton("帮我调大", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        try {
                            am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(1, max / 2), 0);
                            toast("媒体音量已调到 " + Math.max(1, max / 2) + "/" + max);
                        } catch (Throwable t) {
                            toast("调不了，请按手机侧面的音量键手动调大");
                        }
                    }
                }).show();
        } catch (Throwable t) { Log.w(TAG, "查媒体音量失败: " + t); }
    }

    // ---------- 小工具 ----------

    private void setState(String msg) { if (tvState != null) tvState.setText(msg); }
    /**
     * Logs at debug level and overwrites the status line, so each spoken sentence replaces the
     * current state text.
     */
    private void navLog(String msg) { Log.d(TAG, msg); setState(msg); }
    /**
     * Main-thread handler created with the instance, before onCreate runs, so the delayed posts
     * scheduled in onCreate can use it.
     */
    private final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Short toast on the current activity context.
     */
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
    /**
     * Hides the soft keyboard using the search box's window token; any failure is ignored.
     */
    private void hideKeyboard() {
        try { InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
              if (im != null) im.hideSoftInputFromWindow(etSearch.getWindowToken(), 0); } catch (Throwable ignore) {}
    }
}
