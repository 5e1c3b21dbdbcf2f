/*
 * Shows the new-version dialog and decides when it should pop up. In force mode only the
 * force-upgrade button is visible and the dialog cannot be cancelled. Otherwise the user can
 * install, put it off for now (recording today's date and the version), or skip the version for
 * good. Install hands the downloaded APK at saveDir to the system package installer. The static
 * GetVersionCheckParam reads the preferences these buttons write and returns flags for the popup,
 * the yellow dot and the new-version label.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.dalraria.util.LogUtil;
import com.dalraria.util.PreferenceUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UpgradeDialog extends Dialog {

    public UpgradeDialog(final Context context, int layout, boolean forceUpgrade,
                         String releaseNote, final String newVersion, final String saveDir) {
        super(context, R.style.custom_dialog);

        setContentView(layout);

        Button buttonLater = findViewById(R.id.buttonLater);
        Button buttonSure = findViewById(R.id.buttonSure);
        Button buttonForceUpgrade = findViewById(R.id.buttonForceUpgrade);
        TextView textSkip = findViewById(R.id.textSkip);
        ImageButton imgBtnClose = findViewById(R.id.imageButtonClose);

        // Skipping stores the version in KEY_SKIP_VERSION, which makes GetVersionCheckParam stop
        // asking about this version unless the upgrade is forced.
        textSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceUtil.setValue("HAS_NEW_VERSION", "0");
                PreferenceUtil.setValue("KEY_SKIP_VERSION", newVersion);
                dismiss();
            }
        });

        // The close icon and the later button save the same data. GetVersionCheckParam uses the
        // saved date and version to hold back the popup for this version until a later day.
        imgBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.CHINESE);
                Date date = new Date(System.currentTimeMillis());

                PreferenceUtil.setValue("KEY_UPGRADE_LATER_DATE",
                        formatter.format(date));
                PreferenceUtil.setValue("KEY_UPGRADE_LATER_VERSION",
                        newVersion);

                dismiss();
            }
        });

        buttonLater.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.CHINESE);
                Date date = new Date(System.currentTimeMillis());

                PreferenceUtil.setValue("KEY_UPGRADE_LATER_DATE",
                        formatter.format(date));
                PreferenceUtil.setValue("KEY_UPGRADE_LATER_VERSION",
                        newVersion);

                dismiss();
            }
        });

        buttonSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                install(context, saveDir);
                dismiss();
            }
        });

        // Unlike buttonSure, this button does not dismiss, so a forced dialog stays open while the
        // installer is shown.
        buttonForceUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                install(context, saveDir);
            }
        });

        if (forceUpgrade) {
            buttonLater.setVisibility(View.INVISIBLE);
            buttonSure.setVisibility(View.INVISIBLE);
            textSkip.setVisibility(View.INVISIBLE);
            imgBtnClose.setVisibility(View.INVISIBLE);
        } else {
            buttonForceUpgrade.setVisibility(View.INVISIBLE);
        }

        TextView textNote = findViewById(R.id.upgrade_note);
        textNote.setMovementMethod(ScrollingMovementMethod.getInstance());

        TextView textVersion = findViewById(R.id.upgrade_newversion);
        Resources resources = context.getResources();
        String title = resources.getString(R.string.discover_new_version) + newVersion;

        textNote.setText(releaseNote);
        textVersion.setText(title);

        // The icon side is a fifth of the screen height, capped at 60dp. For example, a
        // 2000px-high screen at density 3 gives min(400, 180) = 180px.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int w = dm.heightPixels / 5;
        int wMax = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                60, dm);
        if (w > wMax) {
            w = wMax;
        }

        ImageView imageView = findViewById(R.id.image_upgrade);
        ConstraintLayout.LayoutParams layoutParams =
                (ConstraintLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams.height = w;
        layoutParams.width = w;
        imageView.requestLayout();

        // The button height is a tenth of the screen height, capped at 40dp; with the same screen
        // that is min(200, 120) = 120px. It is used as the button bottom margin too, and half of
        // it as the note's bottom margin.
        int h = dm.heightPixels / 10;
        int hMax = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                40, dm);
        if (h > hMax) {
            h = hMax;
        }

        int heightMax = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                100, dm);
        ConstraintLayout.LayoutParams textNoteParams =
                (ConstraintLayout.LayoutParams) textNote.getLayoutParams();
        // The note box is a third of the screen height, capped at 100dp: min(666, 300) = 300px in
        // the example. ScrollingMovementMethod lets longer notes scroll inside it.
        textNoteParams.height = Math.min(dm.heightPixels / 3, heightMax);
        textNoteParams.setMargins(textNoteParams.leftMargin, textNoteParams.topMargin,
                textNoteParams.rightMargin, h / 2);
        textNote.requestLayout();

        ConstraintLayout.LayoutParams buttonLaterParams =
                (ConstraintLayout.LayoutParams) buttonLater.getLayoutParams();
        buttonLaterParams.height = h;
        buttonLaterParams.setMargins(buttonLaterParams.leftMargin, buttonLaterParams.topMargin,
                buttonLaterParams.rightMargin, h);
        buttonLater.requestLayout();

        ConstraintLayout.LayoutParams buttonSureParams =
                (ConstraintLayout.LayoutParams) buttonSure.getLayoutParams();
        buttonSureParams.height = h;
        buttonSureParams.setMargins(buttonSureParams.leftMargin, buttonSureParams.topMargin,
                buttonSureParams.rightMargin, h);
        buttonSure.requestLayout();

        ConstraintLayout.LayoutParams forceUpgradeParams =
                (ConstraintLayout.LayoutParams) buttonForceUpgrade.getLayoutParams();
        forceUpgradeParams.height = h;
        forceUpgradeParams.setMargins(forceUpgradeParams.leftMargin, forceUpgradeParams.topMargin,
                forceUpgradeParams.rightMargin, h);
        buttonForceUpgrade.requestLayout();

        // The back key cannot close the dialog, so in force mode the only action left is
        // installing.
        setCancelable(false);
    }

    /**
     * Does nothing if the APK file is missing. A missing installer activity is only logged.
     */
    private void install(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // This authority has to match the FileProvider declared in the app manifest, or
        // getUriForFile throws IllegalArgumentException, which is not caught here.
        String provider = context.getPackageName() + ".fileprovider";
        File apkFile = new File(path);

        if (apkFile.exists()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri apkUri = FileProvider.getUriForFile(context, provider, apkFile);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                } else {
                    intent.setDataAndType(Uri.fromFile(apkFile),
                            "application/vnd.android.package-archive");
                }
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                LogUtil.e("Not found Activity:" + e.getMessage());
            }
        }
    }

    /**
     * A null latestVersion means no update, and all three flags stay false. Otherwise
     * ShowNewVersion is set. The other two flags depend on the skip, force, first-check and
     * postpone state.
     */
    public static Map<String, Boolean> GetVersionCheckParam(String latestVersion,
                                                            boolean forceUpgrade) {
        Map<String, Boolean> mapResult = new HashMap<>();

        mapResult.put("PopupDlg", false);
        mapResult.put("ShowYellowDot", false);
        mapResult.put("ShowNewVersion", false);

        String lastDate = PreferenceUtil.getValue(
                "KEY_UPGRADE_LATER_DATE", "0");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.CHINESE);
        Date date = new Date(System.currentTimeMillis());
        String currentDate = formatter.format(date);

        String lastVersion = PreferenceUtil.getValue(
                "KEY_UPGRADE_LATER_VERSION", "");
        String skipVersion = PreferenceUtil.getValue(
                "KEY_SKIP_VERSION", "");

        // Reads the application-wide first-check flag and clears it, so only the first call after
        // it is set takes the date-based branch.
        boolean firstCheck = CustomApplication.firstCheck;
        CustomApplication.firstCheck = false;

        boolean newVersion = ((latestVersion != null) ? true : false);

        if (newVersion) {
            mapResult.put("ShowNewVersion", true);

            // A skipped version returns with only ShowNewVersion true, but a forced upgrade
            // ignores the skip and goes on.
            if (!skipVersion.isEmpty() && skipVersion.equals(latestVersion)) {
                //user specify skip the version
                if (!forceUpgrade) {
                    return mapResult;
                }

            }

            mapResult.put("ShowYellowDot", true);

            if (forceUpgrade) {
                LogUtil.d("Force upgrade");
                mapResult.put("PopupDlg", true);
            }

            // On later checks the popup appears only if the user has not postponed this exact
            // version, so a postpone lasts for the rest of the session.
            if (!firstCheck) {
                LogUtil.d("check again, last version is " + lastVersion
                        + " new version is " + latestVersion
                        + " last date is " + lastDate + " now is " + currentDate);
                if (!lastVersion.equals(latestVersion)) {
                    mapResult.put("PopupDlg", true);
                }
            } else {
                LogUtil.d("First check, last version is " + lastVersion
                        + " new version is " + latestVersion
                        + " last date is " + lastDate + " now is " + currentDate);
                if (!lastVersion.equals(latestVersion)) {
                    mapResult.put("PopupDlg", true);
                } else {
                    //Compare date
                    if (currentDate.compareTo(lastDate) > 0) {
                        mapResult.put("PopupDlg", true);
                    }
                }
            }
        }

        return mapResult;
    }
}
