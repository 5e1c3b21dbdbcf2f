/*
 * Builds the optional upgrade dialog and records the user's choice in preferences that
 * BaseUpgradeDialog.GetVersionCheckParam reads on the next check. Skip stores the version, so
 * later checks show neither dot nor popup for it unless the upgrade is forced. Close and postpone
 * both store today's date and the version, so the prompt returns on a later day's first check or
 * for a different version. The upgrade button opens UpgradeMethodDialog while this dialog stays
 * open. Sizes of the image, the note and the buttons come from the screen height, each capped in
 * dp.
 */
package com.dalraria.upgrade;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalraria.R;
import com.dalraria.interfaces.DoWithUpgradeDialogResult;
import com.dalraria.util.PreferenceUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NormalUpgradeDialog extends BaseUpgradeDialog {
    public NormalUpgradeDialog(Context context, boolean isLogin, String releaseNote, String newVersion,
                               String downloadUrl, DoWithUpgradeDialogResult upgradeDialogResult) {
        super(context, isLogin, releaseNote, newVersion, downloadUrl, upgradeDialogResult);
        setContentView(R.layout.auto_upgrade);
        Button btnLater = findViewById(R.id.buttonLater);
        Button btnSure = findViewById(R.id.buttonSure);
        Button btnForceUpgrade = findViewById(R.id.buttonForceUpgrade);
        TextView textSkip = findViewById(R.id.textSkip);
        ImageButton btnClose = findViewById(R.id.imageButtonClose);

        textSkip.setOnClickListener(new View.OnClickListener() { // 跳過
            @Override
            public void onClick(View view) {
                // Writes "0" to the sidebar dot preference and stores the skipped version. With
                // that version stored, GetVersionCheckParam returns no dot and no popup for it
                // unless the upgrade is forced.
                PreferenceUtil.setValue("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0");
                PreferenceUtil.setValue("KEY_SKIP_VERSION", newVersion);
                dismiss();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() { // 關閉
            @Override
            public void onClick(View v) {
                //Save date in PreferenceUtil
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINESE);
                String date = sDateFormat.format(new Date());
                // These are the same writes the later button makes, so closing counts as
                // postponing: the same version pops up again only on a later day's first check.
                PreferenceUtil.setValue("KEY_UPGRADE_LATER_DATE", date);
                PreferenceUtil.setValue("KEY_UPGRADE_LATER_VERSION", newVersion);
                dismiss();
            }
        });

        btnLater.setOnClickListener(new View.OnClickListener() { // 延後
            @Override
            public void onClick(View v) {
                //Save date in PreferenceUtil
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINESE);
                String date = sDateFormat.format(new Date());
                PreferenceUtil.setValue("KEY_UPGRADE_LATER_DATE", date);
                PreferenceUtil.setValue("KEY_UPGRADE_LATER_VERSION", newVersion);
                dismiss();
            }
        });

        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new UpgradeMethodDialog(getContext(), null, downloadUrl).show();
            }
        });

        // INVISIBLE, unlike GONE, keeps the button's space in the layout, and it is still sized
        // below like the other buttons.
        btnForceUpgrade.setVisibility(View.INVISIBLE);

        TextView text = findViewById(R.id.upgrade_note);
        text.setMovementMethod(ScrollingMovementMethod.getInstance());
        text.setText(releaseNote);

        TextView title = findViewById(R.id.upgrade_newversion);
        title.setText(context.getResources().getString(R.string.discover_new_version) + newVersion);

        //Image size: a fifth of the screen height, at most 60dp
        int maxHeight = 60;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Example at 1920px tall and density 3: 384px is capped to 180px (60dp), and that value is
        // applied to both the width and the height.
        int targetHeightPixel = dm.heightPixels / 5;
        int maxPix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxHeight, dm);
        if (targetHeightPixel > maxPix)
            targetHeightPixel = maxPix;

        ImageView imageView = findViewById(R.id.image_upgrade);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();
        params.height = targetHeightPixel;
        params.width = targetHeightPixel;
        imageView.requestLayout();

        maxHeight = 40;
        // targetHeightPixel is reused for the button height: a tenth of the screen capped at 40dp,
        // which is 120px in the same example.
        targetHeightPixel = dm.heightPixels / 10;
        maxPix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxHeight, dm);
        if (targetHeightPixel > maxPix)
            targetHeightPixel = maxPix;

        maxHeight = 100;
        // The note's height is a third of the screen capped at 100dp, so 640px is capped to 300px
        // in the example. Its bottom margin is half the button height, 60px.
        int targetHeightPixel2 = dm.heightPixels / 3;
        maxPix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxHeight, dm);
        if (targetHeightPixel2 > maxPix)
            targetHeightPixel2 = maxPix;
        // params is reassigned for each view. Each view's own LayoutParams is edited in place, and
        // requestLayout then applies the change.
        params = (ConstraintLayout.LayoutParams) text.getLayoutParams();
        params.height = targetHeightPixel2;
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, targetHeightPixel / 2);
        text.requestLayout();

        params = (ConstraintLayout.LayoutParams) btnLater.getLayoutParams();
        params.height = targetHeightPixel;
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, targetHeightPixel);
        btnLater.requestLayout();

        params = (ConstraintLayout.LayoutParams) btnSure.getLayoutParams();
        params.height = targetHeightPixel;
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, targetHeightPixel);
        btnSure.requestLayout();

        params = (ConstraintLayout.LayoutParams) btnForceUpgrade.getLayoutParams();
        params.height = targetHeightPixel;
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, targetHeightPixel);
        btnForceUpgrade.requestLayout();
        // Back presses and outside touches cannot close the dialog, so closing goes through its
        // buttons or an explicit dismiss.
        setCancelable(false);
    }

}
