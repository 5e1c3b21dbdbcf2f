/*
 * Base for the app's activities. It forces a font scale of 1.0 through getResources and can show
 * two dialogs on the UI thread, both kept in shared fields. A diagnosis dialog is skipped while
 * the change-password dialog is showing, and opening the change-password dialog first closes a
 * diagnosis dialog. Dismissing the change-password dialog logs the user out to the main activity.
 * onDestroy closes both dialogs.
 */
package com.dalraria;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.dalraria.util.LogUtil;

/**
 * Derived from {@link AppCompatActivity} to handle enforcing system default font size
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * A screen height in pixels; subclasses treat heights at or below it as small screens.
     */
    protected static final int MIN_PIXEL = 480;
    /**
     * Static, so one flag is shared by every activity; this class only reads it.
     */
    protected static boolean isActivityVisible = true;
    protected ChangePassDialog changePassDialog;
    protected CheckResultDialog dlg;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.fontScale != 1.0f) {
            getResources(); // triggers font scale reset
        }
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // Every call checks the scale, so any fontScale other than 1.0 is replaced by a default
        // Configuration before the Resources are returned.
        if (res.getConfiguration().fontScale != 1.0f) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    /**
     * The dialog is built on the passed activity, while the size is taken from this activity's
     * resources.
     */
    public void showDiagnosisResult(final boolean isNetworkOk ,final boolean isOrchOk,final Activity activity) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The password dialog has priority; while it shows, a diagnosis result is dropped,
                // not queued.
                if(changePassDialog != null && changePassDialog.isShowing()){
                    LogUtil.d("The diagnostic results are not displayed because there is a password reset dialog");
                    return;
                }
                // Each call replaces dlg, so only the newest diagnosis dialog is dismissed by
                // createChangePassDlg or onDestroy.
                dlg = new CheckResultDialog(activity, isNetworkOk, isOrchOk);
                try {
                    Window window = dlg.getWindow();
                    if (null != window) {
                        WindowManager.LayoutParams p = window.getAttributes();  //Dialog size
                        // The width is 85% of the screen width, e.g. 918 px on a 1080 px screen.
                        p.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
                        window.setAttributes(p);     //Set the dialog size
                        window.setGravity(Gravity.CENTER);
                    }
                    if (dlg != null) {
                        dlg.show();
                    }

                }catch(Exception e){
                    LogUtil.e("Diagnosis dialog: " + e.getMessage());
                }
            }
        });
    }

    public static boolean isActivityVisible() {
        return isActivityVisible;
    }

    /**
     * Closes a showing diagnosis dialog first so the two never appear together.
     */
    public void createChangePassDlg(final Activity  activity) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(BaseActivity.this.dlg != null && BaseActivity.this.dlg.isShowing()) {
                    BaseActivity.this.dlg.dismiss();
                }
                changePassDialog = new ChangePassDialog(activity, R.string.orch_change_pass_sure);
                Window window = changePassDialog.getWindow();
                if (null != window) {
                    WindowManager.LayoutParams p = window.getAttributes();  //Get the pair Conversation parameters
                    p.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
                    // The height is three fifths of the width, e.g. 918 by 550 px on a 1080 px
                    // wide screen.
                    p.height = p.width*3/5;     //Set the dialog height
                    window.setGravity(Gravity.CENTER);
                    window.setAttributes(p);     //Set dialog width
                }
                // The dialog is shown only if the passed activity is not finishing, but the
                // dismiss listener below is attached in every case.
                if (!activity.isFinishing()) {
                    try {
                        changePassDialog.show();
                    } catch (WindowManager.BadTokenException e) {
                        LogUtil.e(getString(R.string.prompt_dlg_error) + e.getMessage());
                    }
                }
                // However it closes, dismissal logs the user out, except in onDestroy, which
                // removes this listener first.
                changePassDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        logoutForChangePass(activity);
                    }
                });
            }
        });
    }

    private void logoutForChangePass(Activity activity){
        LogUtil.i(getString(R.string.logout_change_pass));
        // quit current activity and to MainActivity for re-login
        Intent intent = new Intent();
        if (BuildConfig.SUPPORT_APPEX) {
            intent.setClass(getApplicationContext(), AppexMainActivity.class);
        } else {
            intent.setClass(getApplicationContext(), MainActivity.class);
        }
        // The main activity gets ChangePass set to "1", picking it by SUPPORT_APPEX as elsewhere.
        intent.putExtra("ChangePass", "1");
        startActivity(intent);
        // a BaseMainActivity is not finished here
        if(activity instanceof BaseMainActivity) {
            return;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Closing the dialogs before destroy keeps their windows from outliving the activity; the
        // password dialog then closes without its logout.
        if(dlg != null && dlg.isShowing()) {
            dlg.dismiss();
        }
        dlg = null;
        if(changePassDialog != null && changePassDialog.isShowing()) {
            changePassDialog.setOnDismissListener(null);
            changePassDialog.dismiss();
        }
        super.onDestroy();
    }
}
