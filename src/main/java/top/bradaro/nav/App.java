/*
 * Installs a process-wide handler at startup that writes a plain-text report for any uncaught
 * exception into the app's files directory, then hands the exception to the handler that was there
 * before. takeCrash reads that single report once and deletes it. Each crash overwrites the
 * previous report.
 */
package top.bradaro.nav;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 全局崩溃兜底。任何没处理的异常都把堆栈落到
 * files/last-crash.txt，下次可用 takeCrash 读出来。
 */
public class App extends Application {
    private static final String TAG = "NavApp";
    public static final String CRASH_FILE = "last-crash.txt";

    @Override public void onCreate() {
        super.onCreate();
        // Captured before the replacement so the earlier handler still runs afterwards and the
        // usual crash handling is kept.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                // Any failure while writing is swallowed so the chained handler is still reached.
                try { saveCrash(App.this, t, e); } catch (Throwable ignore) {}
                if (prev != null) prev.uncaughtException(t, e);
            }
        });
        Log.d(TAG, "App 启动，崩溃兜底已挂上");
    }

    /**
     * Builds the whole report in memory first, then writes it in one go, replacing any existing
     * file; all errors are ignored.
     */
    static void saveCrash(Context ctx, Thread t, Throwable e) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pw.println("时间：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
            pw.println("线程：" + (t == null ? "?" : t.getName()));
            pw.println("机型：" + Build.MANUFACTURER + " " + Build.MODEL
                    + " · Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
            pw.println("App 版本：1.0");
            pw.println("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
            e.printStackTrace(pw);
            pw.flush();
            File f = new File(ctx.getFilesDir(), CRASH_FILE);
            // Opening a PrintWriter on a File truncates it, so only the latest crash survives.
            PrintWriter w = new PrintWriter(f, "UTF-8"); w.print(sw.toString()); w.close();
        } catch (Throwable ignore) {}
    }

    /** 取上次崩溃并清掉。无崩溃返回 null。 */
    public static String takeCrash(Context ctx) {
        try {
            File f = new File(ctx.getFilesDir(), CRASH_FILE);
            if (!f.exists()) return null;
            byte[] buf = new byte[(int) f.length()];
            FileInputStream in = new FileInputStream(f);
            int n = in.read(buf); in.close();
            // Deleted before decoding so each report is handed out at most once; an empty file
            // yields null.
            f.delete();
            return n > 0 ? new String(buf, 0, n, "UTF-8") : null;
        } catch (Throwable e) { return null; }
    }
}
