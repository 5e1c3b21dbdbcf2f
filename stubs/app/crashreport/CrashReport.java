package crashreport;

import android.content.Context;
import android.util.Log;

import com.dalraria.util.LogUtil;

/**
 * Stand-in for the crash-report service, which is not rebuilt here: it writes an uncaught
 * exception to the app's log and then lets the default handler run. Nothing is sent anywhere.
 */
public class CrashReport {
    private static boolean installed;

    public static synchronized void init(Context context) {
        if (installed) {
            return;
        }
        installed = true;
        final Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                LogUtil.e("Crash in " + thread.getName() + ": " + Log.getStackTraceString(error));
                if (next != null) {
                    next.uncaughtException(thread, error);
                }
            }
        });
    }
}
