package com.dalraria.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.dalraria.util.HttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import orchestrator.OrchestratorStub;

/**
 * The host's part of running the app under Robolectric, as a phone's system would do it: points
 * the app at the orchestrator stand-in, builds the activities the app starts and lets the main
 * thread run while the app waits for answers.
 */
public class AppHost {
    private static OrchestratorStub orchestrator;

    /**
     * Starts a fresh orchestrator stand-in and points the app's domain authorization settings at it.
     */
    public static OrchestratorStub startOrchestrator(String newestVersion, String minVersion) throws IOException {
        stopOrchestrator();
        orchestrator = OrchestratorStub.start(newestVersion, minVersion);
        System.setProperty(HttpClient.ASSIGN_SERVER_SETTING, orchestrator.baseUrl());
        System.setProperty(HttpClient.BACKUP_ASSIGN_SERVER_SETTING, orchestrator.baseUrl());
        return orchestrator;
    }

    public static void stopOrchestrator() {
        if (orchestrator != null) {
            orchestrator.stop();
            orchestrator = null;
        }
    }

    /**
     * Runs the main thread until the condition holds, for at most 20 seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The next activity the app asked for, or null.
     */
    public static Intent nextStarted(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Waits until the app starts one of its own activities, then builds and shows it; requests for
     * the system's screens (VPN consent, browser) on the way are passed over.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(from)) != null && next[0].getComponent() != null);
        try {
            Class<T> type = (Class<T>) Class.forName(next[0].getComponent().getClassName());
            return Robolectric.buildActivity(type, next[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A phone has a browser: one that opens http addresses.
     */
    public static void installBrowser() {
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = "org.example.browser";
        activity.name = "org.example.browser.Browse";
        activity.nonLocalizedLabel = "Browser";
        activity.applicationInfo = new ApplicationInfo();
        activity.applicationInfo.packageName = activity.packageName;
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = activity;
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.setData(Uri.parse("http://"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, info);
    }

    /**
     * Draws the activity's window into a PNG file.
     */
    public static File screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
