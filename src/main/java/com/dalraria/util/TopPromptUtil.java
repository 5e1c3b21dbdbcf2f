/*
 * Builds a coloured TextView bar and pins it to the top of the content FrameLayout of an activity
 * or dialog. Each public show method resolves that root and the text, then calls show, which first
 * runs closePrompt so the previously tracked bar is removed before a new one is added. The bar is
 * held only through a static weak reference, so the class itself keeps no screen alive.
 */
package com.dalraria.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalraria.R;
import com.dalraria.enums.PromptType;

import java.lang.ref.WeakReference;

/**
 * One prompt bar at the top of a screen or dialog, coloured by its kind. A new prompt replaces the
 * one showing; closePrompt removes it.
 */
public class TopPromptUtil {
    /**
     * Starts as an empty reference rather than null, so current.get() simply yields null when
     * nothing has been shown.
     */
    private static WeakReference<TextView> current = new WeakReference<>(null);

    public static void showError(Activity activity, int resId) {
        showError(activity, activity.getString(resId));
    }

    public static void showError(Activity activity, String text) {
        show(activity.findViewById(android.R.id.content), text, PromptType.ERROR);
    }

    public static void showError(Dialog dialog, int resId) {
        show(dialog.findViewById(android.R.id.content), dialog.getContext().getString(resId), PromptType.ERROR);
    }

    public static void showWarn(Activity activity, int resId) {
        show(activity.findViewById(android.R.id.content), activity.getString(resId), PromptType.WARNING);
    }

    public static void showSuccess(Activity activity, int resId) {
        show(activity.findViewById(android.R.id.content), activity.getString(resId), PromptType.SUCCESS);
    }

    /**
     * Shows the warning once the activity's window has been laid out, for callers in onResume.
     */
    public static void showWarnOnActivity(final Activity activity, final int resId) {
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                showWarn(activity, resId);
            }
        });
    }

    public static void closePrompt() {
        TextView bar = current.get();
        // getParent is checked because the bar may already be detached from its layout.
        if (bar != null && bar.getParent() != null) {
            ((ViewGroup) bar.getParent()).removeView(bar);
        }
        current = new WeakReference<>(null);
    }

    private static void show(Object content, String text, PromptType type) {
        closePrompt();
        // Runs after closePrompt on purpose: a root that is not a FrameLayout, null included,
        // shows nothing, yet the old bar is still gone.
        if (!(content instanceof FrameLayout)) {
            return;
        }
        FrameLayout parent = (FrameLayout) content;
        TextView bar = new TextView(parent.getContext());
        // The fixed id lets other code find the bar, as the tests do with
        // findViewById(R.id.top_prompt).
        bar.setId(R.id.top_prompt);
        bar.setText(text);
        bar.setGravity(Gravity.CENTER);
        int padding = DeviceUtil.dp2px(parent.getContext(), 12);
        bar.setPadding(padding, padding, padding, padding);
        // ERROR and any other kind take the default branch.
        switch (type) {
            case SUCCESS:
                bar.setBackgroundColor(0xFF2E9D5B);
                bar.setTextColor(Color.WHITE);
                break;
            case WARNING:
                bar.setBackgroundColor(0xFFFFC04D);
                bar.setTextColor(0xFF354052);
                break;
            default:
                bar.setBackgroundColor(0xFFE53935);
                bar.setTextColor(Color.WHITE);
                break;
        }
        parent.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        current = new WeakReference<>(bar);
    }
}
