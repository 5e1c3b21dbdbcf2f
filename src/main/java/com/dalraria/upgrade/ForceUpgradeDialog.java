/*
 * Builds the dialog shown when an upgrade is mandatory. Its close button dismisses it and notifies
 * the caller's callback, while its upgrade button opens UpgradeMethodDialog on top without closing
 * this one. The tip text depends on whether the caller is the login screen, and the upgrade
 * button's height is derived from the screen height.
 */
package com.dalraria.upgrade;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalraria.R;
import com.dalraria.interfaces.DoWithUpgradeDialogResult;

public class ForceUpgradeDialog extends BaseUpgradeDialog {

    public ForceUpgradeDialog(Context context, boolean isLogin, String releaseNote, String newVersion,
                              String downloadUrl, DoWithUpgradeDialogResult upgradeDialogResult) {
        super(context, isLogin, releaseNote, newVersion, downloadUrl, upgradeDialogResult);
        setContentView(R.layout.auto_force_upgrade);
        ImageButton btnClose = findViewById(R.id.imageButtonClose);
        Button btnUpgrade = findViewById(R.id.buttonForceUpgrade);
        btnClose.setOnClickListener(new View.OnClickListener() { // 關閉
            @Override
            public void onClick(View v) {
                ForceUpgradeDialog.this.dismiss();
                // upgradeDialogResult may be null; it is notified only on close, not when the
                // upgrade chooser is opened.
                if(upgradeDialogResult!=null)
                    upgradeDialogResult.cancelContinueRequestInter();
            }
        });

        btnUpgrade.setOnClickListener(new View.OnClickListener() { // 升級
            @Override
            public void onClick(View v) {
                // The null list is not used, because UpgradeMethodDialog builds its own list of
                // installed apps; this dialog stays open beneath it.
                new UpgradeMethodDialog(getContext(), null, downloadUrl).show();
            }
        });

        TextView tipsTextView = findViewById(R.id.upgrade_too_low_tips);
        if (isLogin)
            tipsTextView.setText(context.getResources().getString(R.string.too_low_version_login));
        else
            tipsTextView.setText(context.getResources().getString(R.string.too_low_version_main));

        TextView title = findViewById(R.id.upgrade_newversion_force);
        title.setText(context.getResources().getString(R.string.discover_new_version) + newVersion + ":");
        TextView text = findViewById(R.id.upgrade_note_force);
        text.setMovementMethod(ScrollingMovementMethod.getInstance());
        text.setText(releaseNote);

        //Button height: a tenth of the screen height, at most 40dp
        int maxHeight = 40;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Example: a 1920-pixel-tall screen gives 192px, but at density 3 the 40dp cap is 120px,
        // so the button ends up 120px tall.
        int targetHeightPixel = dm.heightPixels / 10;
        int maxPix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxHeight, dm);
        if (targetHeightPixel > maxPix)
            targetHeightPixel = maxPix;

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) btnUpgrade.getLayoutParams();
        params.height = targetHeightPixel;
        // The bottom margin equals the button height, which keeps that much space below the
        // button.
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, targetHeightPixel);
        btnUpgrade.requestLayout();
        // Back presses and outside touches cannot close the dialog, so closing goes through the
        // close button or an explicit dismiss.
        setCancelable(false);
    }


}
