/*
 * Runs as a foreground service that keeps a low-importance ongoing notification, owns a
 * TextToSpeech engine and subscribes to GPS and network location, so speech and fixes carry on
 * with the screen off. onCreate sets the static instance and a main-looper Handler before anything
 * else. The static JS and UI entry points read that instance and post their work onto the Handler,
 * so speaking, location registration and wake-lock changes run on the main thread. Fixes are
 * throttled in pushLocation and handed to whatever LocSink is set at that moment, and the partial
 * wake lock is held only while navigating is on.
 */
package top.bradaro.nav;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

/**
 * 前台服务 —— 负责「TTS（语音播报）」和「GPS 定位订阅」。
 *
 *  1. startForegroundCompat()  → 常驻通知
 *  2. PowerManager WakeLock    → CPU 唤醒锁
 *     setNavigating(true)  导航开启时获取；setNavigating(false) 导航关闭时释放。
 *
 *  3. TTS 引擎初始化失败 → 自动重试（最多 3 次），仍失败则弹 Toast 提示。
 */
public class NavService extends Service {

    /**
     * CH_ID is the notification channel id, created once on API 26+; CH_NOTI is the notification
     * id passed to startForeground.
     */
    public static final String CH_ID = "nav_running";
    public static final int CH_NOTI = 8801;

    /**
     * Set from outside and read once per fix in pushLocation; volatile so a newly set or cleared
     * sink is seen, and pushLocation copies it into a local so a clear between check and call
     * cannot null it.
     */
    public static volatile LocSink locSink;   // 定位接收方；Service 投递定位
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this object; while it is
     * null every static entry point returns without effect.
     */
    public static NavService instance;

    public interface LocSink { void onLoc(android.location.Location loc); }

    /**
     * Replaced on each initTts attempt; speak and stopSpeak touch it only once ttsReady is true.
     */
    private TextToSpeech tts;
    private Handler ui;
    private boolean ttsReady = false;
    /**
     * The locale string that setLanguage accepted, reported through ttsInfo.
     */
    private String  ttsLangUsed = "";
    /**
     * Counts engine creations including the first, so at most TTS_MAX_TRIES engines are built.
     */
    private int     ttsTries = 0;
    private static final int TTS_MAX_TRIES = 3;

    /**
     * lm and locListener are kept so onDestroy can unregister the same listener.
     */
    private LocationManager lm;
    private LocationListener locListener;
    /**
     * Makes startLocation a no-op after a successful registration; stays false after a failed one
     * so it can be retried.
     */
    private boolean locStarted = false;
    /**
     * Wall-clock ms of the last delivered fix; starting at zero lets the first fix through the
     * throttle.
     */
    private long lastPush = 0;

    /**
     * Created lazily on the first acquire and reused afterwards.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Mirrors the last requested navigation state so repeated on or off calls change nothing.
     */
    private boolean navigating = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ui = new Handler(getMainLooper());

        // The channel must exist before startForegroundCompat builds its notification on CH_ID.
        createChannel();
        startForegroundCompat();   // 常驻通知
        initTts();
        // May return without registering if location permission is not yet granted;
        // ensureLocationFromUi calls it again later.
        startLocation();
        //          WakeLock 此处不自动获取，等 setNavigating(true) 时按需拿
        Log.d("NavApp", "NavService onCreate 完成");
    }

    // ===================== JS 互操作 =====================
    public static boolean speakFromJs(final String text, final int prio) {
        // Returns false when the service is not running or speech is not ready, so the caller can
        // react; true only means the text was posted, since speak may still drop it by priority.
        final NavService s = instance;
        if (s == null || s.ui == null) return false;
        if (!s.isTtsReady()) return false;            // 语音未就绪时返回 false
        s.ui.post(new Runnable() { public void run() { s.speak(text, prio); } });
        return true;
    }

    /**
     * Nothing is reported back; without a running service the call is silently ignored.
     */
    public static void stopFromJs() {
        final NavService s = instance;
        if (s == null || s.ui == null) return;
        s.ui.post(new Runnable() { public void run() { s.stopSpeak(); } });
    }

    // ===================== 前台通知 =====================
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // An existing channel with this id is left as it is, so repeated onCreate calls do not
            // recreate it.
            if (nm != null && nm.getNotificationChannel(CH_ID) == null) {
                NotificationChannel ch = new NotificationChannel(
                        CH_ID,
                        "导航运行中", NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("导航时需要常驻，保证息屏后仍然播报");
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
        }
    }

    private void startForegroundCompat() {
        // Tapping the notification opens MainActivity, reusing it if it is already on top;
        // FLAG_IMMUTABLE is required for PendingIntents from API 31.
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(this, CH_ID)
                .setContentTitle("导航运行中")
                .setContentText("息屏也会继续播报")
                .setSmallIcon(android.R.drawable.ic_menu_directions)
                .setContentIntent(pi)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
        try {
            // On API 29+ the location foreground type is declared; if that throws, the catch tries
            // once without a type, and a second failure is swallowed.
            if (Build.VERSION.SDK_INT >= 29) startForeground(CH_NOTI, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(CH_NOTI, n);
        } catch (Exception e) {
            Log.e("NavApp", "startForeground 失败: " + e);
            // 降级：不带 type 再试一次
            try { startForeground(CH_NOTI, n); } catch (Exception ignored) {}
        }
    }

    // ===================== TTS（带重试 + Toast 通知）=====================
    private void initTts() {
        // The previous engine is stopped and shut down before a retry creates a new one.
        try { if (tts != null) { tts.stop(); tts.shutdown(); } } catch (Exception ignore) {}
        ttsTries++;
        // onInit arrives later; on failure tries 1 and 2 schedule another initTts after 2500 ms,
        // and the third failure shows the toast instead.
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            public void onInit(int status) {
                if (status != TextToSpeech.SUCCESS) {
                    Log.e("NavApp", "TTS 初始化失败 status=" + status + "（第 " + ttsTries + " 次）");
                    if (ttsTries < TTS_MAX_TRIES) {
                        if (ui != null) ui.postDelayed(new Runnable() {
                            public void run() { initTts(); }   // 2.5s 后重试
                        }, 2500);
                    } else {
                        warnNoTts("语音引擎起不来（试了 " + ttsTries + " 次）");
                    }
                    return;
                }
                // 语言策略：中文优先，最后退到系统默认语言
                Locale[] tries = new Locale[]{
                        Locale.SIMPLIFIED_CHINESE,
                        Locale.CHINA,
                        Locale.CHINESE,
                        new Locale("zh"),
                        Locale.getDefault()
                };
                // Holds the last setLanguage return code for the failure log; it keeps its start
                // value only if every call threw.
                int chosen = -2;
                boolean ok = false;
                // Locales are tried in order; any result other than missing data or not supported
                // counts as usable and ends the loop, while an exception moves on to the next
                // locale.
                for (Locale l : tries) {
                    try {
                        int r = tts.setLanguage(l);
                        chosen = r;
                        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.w("NavApp", "TTS 不支持 " + l + " (r=" + r + ")，换下一个");
                            continue;
                        }
                        ok = true;
                        ttsLangUsed = String.valueOf(l);
                        Log.d("NavApp", "TTS 语言可用: " + ttsLangUsed);
                        break;
                    } catch (Exception e) {
                        Log.w("NavApp", "setLanguage(" + l + ") 异常: " + e);
                    }
                }
                // With no usable locale ttsReady stays false and no retry is scheduled.
                if (!ok) {
                    Log.e("NavApp", "没有任何可用的语音语言，最后返回码=" + chosen);
                    warnNoTts("系统里没有可用的语音包");
                    return;
                }
                try { tts.setSpeechRate(1.05f); tts.setPitch(1.0f); } catch (Exception ignore) {}
                // Set only after a language is accepted, so speak and speakFromJs do nothing
                // before this point.
                ttsReady = true;
                Log.d("NavApp", "TTS 就绪（" + ttsLangUsed + "），音色数: "
                        + (tts.getVoices() != null ? tts.getVoices().size() : 0));
            }
        });
        // Registered right after construction, before onInit; only errors are logged.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            public void onStart(String id) {}
            public void onDone(String id) {}
            public void onError(String id) { Log.e("NavApp", "播报出错 " + id); }
        });
    }

    private void warnNoTts(final String why) {
        Log.e("NavApp", "⚠ 无可用语音合成：" + why);
        if (ui == null) return;
        // The toast is shown on the main thread and any failure showing it is swallowed.
        ui.post(new Runnable() {
            public void run() {
                try {
                    Toast.makeText(NavService.this,
                            "⚠ 这台手机没有可用的语音合成，导航不会出声。\n\n" +
                                    "请到「设置 → 更多设置 / 无障碍 → 文字转语音(TTS)」\n" +
                                    "选一个语音引擎，并下载中文语音包。\n\n" +
                                    "（原因：" + why + "）",
                            Toast.LENGTH_LONG).show();
                } catch (Exception ignore) {}
            }
        });
    }

    public boolean isTtsReady() { return ttsReady; }
    /**
     * Three states: "ok:" plus the locale, "unavailable" once the try count has reached three,
     * otherwise "starting".
     */
    public String ttsInfo() { return ttsReady ? ("ok:" + ttsLangUsed) : (ttsTries >= TTS_MAX_TRIES ? "unavailable" : "starting"); }

    /** 正在播报时 prio>=2 的直接丢弃，其余打断当前播报 */
    public void speak(String text, int prio) {
        // Null or empty text, or an engine that is not ready, is ignored.
        if (!ttsReady || text == null || text.length() == 0) return;
        try {
            boolean busy = tts.isSpeaking();
            // For example prio 2 while speaking is dropped, while prio 0 or 1 stops the current
            // utterance and replaces it; QUEUE_FLUSH also clears anything queued.
            if (busy && prio >= 2) return;
            if (busy) tts.stop();
            // The utterance id is built from the current time in ms.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "nav" + System.currentTimeMillis());
            Log.d("NavApp", "TTS[" + prio + "] " + text);
        } catch (Exception e) { Log.e("NavApp", "speak 异常: " + e); }
    }

    public void stopSpeak() { try { if (ttsReady) tts.stop(); } catch (Exception ignore) {} }

    // ===================== 定位 =====================
    private void startLocation() {
        if (locStarted) return;
        // Without fine location permission it returns before locStarted is set, so a later call
        // can register.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e("NavApp", "还没有定位权限，定位先不起（拿到权限后会自动补上）");
            return;
        }
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (lm == null) return;
        locListener = new LocationListener() {
            public void onLocationChanged(android.location.Location loc) { pushLocation(loc); }
            public void onStatusChanged(String p, int s, Bundle b) {}
            public void onProviderEnabled(String p) {}
            public void onProviderDisabled(String p) {}
        };
        try {
            // GPS every 1 s and network every 2 s, with a minimum distance of 0, so fixes arrive
            // even while standing still. Both providers feed the same listener, and pushLocation's
            // throttle merges them. A provider that exists but is switched off is registered too,
            // so its fixes start once the user switches it on.
            if (lm.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locListener);
            if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 0, locListener);
            // The last known GPS fix is pushed at once, so the sink can have a position before the
            // first update; it also passes through the throttle and sets lastPush.
            android.location.Location last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) pushLocation(last);
            // Set only after registration succeeds; an exception leaves it false so the next call
            // tries again.
            locStarted = true;
            Log.d("NavApp", "定位已注册（GPS/网络）");
        } catch (Exception e) { Log.e("NavApp", "定位注册失败: " + e); }
    }

    /** 拿到权限后再补注册一次定位 */
    public static void ensureLocationFromUi() {
        final NavService s = instance;
        // Posted to the main thread; does nothing if registration already succeeded.
        if (s != null && s.ui != null) s.ui.post(new Runnable() { public void run() { s.startLocation(); } });
    }

    // ===================== WAKELOCK — CPU 唤醒锁 =====================
    public static void setNavigatingFromJs(final boolean on) {
        final NavService s = instance;
        if (s == null || s.ui == null) return;
        // The change is applied later on the main thread, so the caller gets no result.
        s.ui.post(new Runnable() { public void run() { s.setNavigating(on); } });
    }

    private void setNavigating(boolean on) {
        // Only real transitions reach acquireWake or releaseWake.
        if (on == navigating) return;
        navigating = on;
        if (on) acquireWake(); else releaseWake();
    }

    @SuppressLint("WakelockTimeout")
    private void acquireWake() {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm == null) return;
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NavApp:nav");
                // Not reference counted, so one release undoes any number of acquires.
                wakeLock.setReferenceCounted(false);
            }
            if (!wakeLock.isHeld()) {
                // Acquired without a timeout; it stays held until navigation is switched off or
                // the service is destroyed.
                wakeLock.acquire();
                Log.d("NavApp", "已获取 CPU 唤醒锁（导航期间不让 CPU 休眠）");
            }
        } catch (Exception e) {
            Log.e("NavApp", "获取唤醒锁失败（不影响导航，只是锁屏后可能变慢）: " + e);
        }
    }

    /**
     * Safe to call when the lock was never created or is not held; it then does nothing.
     */
    private void releaseWake() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Log.d("NavApp", "已释放 CPU 唤醒锁");
            }
        } catch (Exception e) {
            Log.e("NavApp", "释放唤醒锁失败: " + e);
        }
    }

    public boolean isWakeHeld() {
        // Any exception from the lock reads as not held.
        try { return wakeLock != null && wakeLock.isHeld(); }
        catch (Exception e) { return false; }
    }

    private void pushLocation(final android.location.Location loc) {
        long t = System.currentTimeMillis();
        // Uses arrival time, not fix time: GPS at t=1000 passes, network at t=1300 is dropped, GPS
        // at t=2000 passes again.
        if (t - lastPush < 500) return;   // 限频：最多 2 次/秒
        lastPush = t;
        final LocSink sink = locSink;
        if (sink != null) {
            try {
                // Delivery is posted, so the sink runs on the main thread after this returns;
                // errors thrown by the sink are logged, not rethrown.
                if (ui != null) ui.post(new Runnable() { public void run() {
                    try { sink.onLoc(loc); } catch (Throwable e) { Log.e("NavApp", "定位回调出错: " + e); }
                } });
                else sink.onLoc(loc);
            } catch (Throwable e) { Log.e("NavApp", "投递定位失败: " + e); }
        } else {
            Log.w("NavApp", "定位有更新，但没有界面在接收（locSink 为空）");
        }
    }

    /**
     * START_STICKY lets the system recreate the service after it is killed, which runs onCreate
     * and its setup again.
     */
    @Override public int onStartCommand(Intent i, int f, int s) { return START_STICKY; }
    /**
     * Binding is not supported; callers use the static entry points.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public void onDestroy() {
        // Pending posts, the delayed TTS retry among them, must not run on the dead service.
        if (ui != null) ui.removeCallbacksAndMessages(null);
        // Location updates, the engine and the wake lock are released before instance is cleared.
        try { if (lm != null && locListener != null) lm.removeUpdates(locListener); } catch (Exception ignore) {}
        try { if (tts != null) { tts.stop(); tts.shutdown(); } } catch (Exception ignore) {}
        releaseWake();
        // Cleared only if it still points at this object, so a newer instance is left intact.
        if (instance == this) instance = null;
        super.onDestroy();
        Log.d("NavApp", "NavService onDestroy");
    }
}
