package com.dalraria;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dalraria.util.PreferenceUtil;

import crashreport.CrashReport;

/**
 * The application: opens the preferences before any screen reads them, keeps the activity in
 * front for the diagnosis result, and holds the first-version-check flag of this run.
 */
public class CustomApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * True until the first version check of this run reads and clears it.
     */
    public static boolean firstCheck = true;
    /**
     * The resumed activity; null between its pause and the next resume.
     */
    private Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Opened in onCreate, which runs before any activity is created.
        PreferenceUtil.init(this);
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * Turns on crash reporting.
     */
    public static void initBugly(Context context) {
        // This is not called from onCreate, so crash reporting stays off until some caller turns
        // it on.
        CrashReport.init(context);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clears only for the activity it holds, so the pause of another activity cannot erase the
        // current one.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
