/*
 * Builds the About screen: a version label, two rows that open PrivacyDetailActivity, and an
 * update row that starts blank, hidden and non-clickable. When the stored customer id, auth URL
 * and version name are all non-empty, onCreate starts an upgrade check through HttpClient, handing
 * itself over as the DoWithUpgradeResult, and spins a loading image. showDlg stops the spinner,
 * fills the update row and saves the sidebar yellow-dot flag. It may also pop an upgrade dialog
 * right away. The fields written in showDlg are what the update row's click listener later reads,
 * so the row only works after a check has reported a newer version.
 */
package com.dalraria;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalraria.interfaces.DoWithUpgradeDialogResult;
import com.dalraria.interfaces.DoWithUpgradeResult;
import com.dalraria.param.ValidateUserParam;
import com.dalraria.upgrade.BaseUpgradeDialog;
import com.dalraria.upgrade.NormalUpgradeDialog;
import com.dalraria.upgrade.UpgradeDialogFactory;
import com.dalraria.util.HttpClient;
import com.dalraria.util.LogUtil;
import com.dalraria.util.PackageUtil;
import com.dalraria.util.PreferenceUtil;

import java.util.Calendar;
import java.util.Map;

public class AboutActivity extends BaseActivity implements DoWithUpgradeResult {
    /**
     * These five fields hold the last check result; they are written only when showDlg sees
     * showNewVersion, so before that forceToUpgrade stays false and the strings stay null.
     */
    private boolean forceToUpgrade = false;
    private boolean hasNewVersion = false;
    private String newVersion;
    private String des;
    private String mDownloadUrl;
    private TextView textViewNewVersion;
    private ImageView loading;
    private ImageView newPicView;
    private ImageView newVersionArrow;
    private LinearLayout layoutUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Only used when the upgrade check below runs; it is not kept in a field.
        HttpClient httpClient = new HttpClient(this);

        Toolbar toolbar = findViewById(R.id.about_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        TextView version = findViewById(R.id.version);
        // Appends the installed version name to whatever text the layout gives the label.
        version.setText(version.getText() + " " + getAppVersionName());
        if (BuildConfig.SUPPORT_APPEX) {
            version.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
            version.setTextColor(Color.parseColor("#FFB6B6B6"));
        } else {
            version.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            version.setTextColor(getResources().getColor(R.color.colorDarkGrey));
        }
        textViewNewVersion = findViewById(R.id.textNewVersion);
        // The new-version text, yellow dot and arrow stay blank or hidden until showDlg reports a
        // result.
        textViewNewVersion.setText("");
        newPicView = findViewById(R.id.imageyellowdot);
        newPicView.setVisibility(View.INVISIBLE);
        newVersionArrow = findViewById(R.id.imageNextVersion);
        newVersionArrow.setVisibility(View.INVISIBLE);

        LinearLayout layoutPrivacy = findViewById(R.id.layoutPrivacy);
        // Both links open the same PrivacyDetailActivity; only the "type" extra differs, "policy"
        // here and "agreement" below.
        layoutPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("type", "policy");
                intent.setClass(getApplicationContext(), PrivacyDetailActivity.class);
                startActivity(intent);
            }
        });
        LinearLayout layoutAgree = findViewById(R.id.layoutAgree);
        layoutAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("type", "agreement");
                intent.setClass(getApplicationContext(), PrivacyDetailActivity.class);
                startActivity(intent);
            }
        });

        layoutUpdate = findViewById(R.id.layoutUpdate);
        layoutUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row is also made non-clickable, but this guard keeps the dialog from being
                // built with null fields if a click still arrives before a newer version is known.
                if (!hasNewVersion) {
                    return;
                }
                // If the user cancels, the callback sends them to the main activity (chosen by
                // SUPPORT_APPEX) with ForceUpgrade set to "1" and finishes this screen.
                final BaseUpgradeDialog dialog  = UpgradeDialogFactory.get(AboutActivity.this, false, forceToUpgrade,  des, newVersion,  mDownloadUrl, new DoWithUpgradeDialogResult() {
                    @Override
                    public void cancelContinueRequestInter() {
                        // quit current activity and to MainActivity for re-login
                        Intent intent = new Intent();
                        if (BuildConfig.SUPPORT_APPEX) {
                            intent.setClass(getApplicationContext(), AppexMainActivity.class);
                        } else {
                            intent.setClass(getApplicationContext(), MainActivity.class);
                        }
                        intent.putExtra("ForceUpgrade", "1");
                        startActivity(intent);
                        finish();
                    }
                });
                // BadTokenException is thrown when the dialog's window token is no longer valid;
                // it is logged so the tap cannot crash the app.
                try {
                    dialog.show();
                } catch (WindowManager.BadTokenException e) {
                    LogUtil.e(getString(R.string.auto_upgrade, e.getMessage()));
                }
            }
        });
        layoutUpdate.setClickable(false);
        // A missing key leaves the value as an empty string, which then skips the upgrade check
        // below.
        Map<String, String> settings = PreferenceUtil.loadFromPreference();
        String customerId = "";
        if (settings.containsKey("CUSTOMERID")) {
            customerId = (String) (settings.get("CUSTOMERID"));
        }
        String authUrl = "";
        if (settings.containsKey("AUTHURL")) {
            authUrl = (String) (settings.get("AUTHURL"));
        }
        String version_name = getAppVersionName();
        loading = findViewById(R.id.imageloading);
        // If any of the three is empty, no request is made, the spinner never starts and the
        // update row stays blank and disabled.
        if (!customerId.isEmpty() && !authUrl.isEmpty() && !version_name.isEmpty()) {
            httpClient.autoUpgrade(customerId, version_name, authUrl, this, null);
            // A linear interpolator keeps the rotation at constant speed instead of easing at each
            // turn.
            Animation a = AnimationUtils.loadAnimation(this, R.anim.rotate_animation);
            a.setInterpolator(new LinearInterpolator());
            loading.setAnimation(a);
            loading.startAnimation(a);
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ImageView logoPicView = findViewById(R.id.image_logo);
        ViewGroup.LayoutParams lp = logoPicView.getLayoutParams();

        lp.width = dm.widthPixels / 2;
        lp.height = lp.width*39/235;
        // With SUPPORT_APPEX the logo is a third of the screen width and 115/812 of its height.
        // Otherwise it is half the width with a 235:39 shape. For example, a 1080 px wide screen
        // gives 540 by 540*39/235 = 89 px, using integer division.
        if (BuildConfig.SUPPORT_APPEX) {
            lp.width = dm.widthPixels / 3;
            lp.height = dm.heightPixels * 115 / 812;
        } else {
            lp.width = dm.widthPixels / 2;
            lp.height = lp.width * 39 / 235;
        }
        logoPicView.requestLayout();
        TextView textViewCompany = findViewById(R.id.company);
        TextView textViewCopyRight = findViewById(R.id.copyright);
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        textViewCopyRight.setText(textViewCopyRight.getText().toString().replace("2021", year));
        TextView textViewAgree = findViewById(R.id.textAgree);
        TextView textViewPrivacy = findViewById(R.id.textPrivacy);

        ImageView imgViewAgree = findViewById(R.id.imageNextAgree);
        ImageView imgViewPrivacy = findViewById(R.id.imageNext);
        // The row margin is a 36th of the screen height, capped at 14 dp. On a 2340 px tall screen
        // at density 3 that is 65 px, capped to 42 px.
        int margin = dm.heightPixels/36;
        int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, dm);
        if(margin > padding) margin=padding;
        LinearLayout.LayoutParams lpTxt = (LinearLayout.LayoutParams) textViewAgree.getLayoutParams();
        // Left and right margins are raw pixels (20 and 16), not dp. Only the top and bottom
        // follow the computed margin. The same four values go to both texts and both arrows.
        lpTxt.setMargins(20,margin,16,margin);
        textViewAgree.requestLayout();
        lpTxt = (LinearLayout.LayoutParams) textViewPrivacy.getLayoutParams();
        lpTxt.setMargins(20,margin,16,margin);
        textViewPrivacy.requestLayout();
        lpTxt = (LinearLayout.LayoutParams) imgViewAgree.getLayoutParams();
        lpTxt.setMargins(20,margin,16,margin);
        imgViewAgree.requestLayout();
        lpTxt = (LinearLayout.LayoutParams) imgViewPrivacy.getLayoutParams();
        lpTxt.setMargins(20,margin,16,margin);
        imgViewPrivacy.requestLayout();
        // The version label's top margin is half the row margin, capped at 20 dp. Continuing the
        // example above, 42 / 2 = 21 px, under the 60 px cap.
        padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);
        margin = margin/2;
        if(margin > padding) margin=padding;
        // This cast assumes the version label sits directly in a ConstraintLayout; any other
        // parent would throw ClassCastException.
        ConstraintLayout.LayoutParams lpTxt5= (ConstraintLayout.LayoutParams) version.getLayoutParams();
        lpTxt5.setMargins(0,margin,0,0);
        version.requestLayout();

        // Screens 480 px tall or less, using MIN_PIXEL from BaseActivity, get smaller text and
        // lose the company name, the new-version label and the yellow dot.
        if(dm.heightPixels <= MIN_PIXEL) {
            // Sizes are read and set in pixels, so each label shrinks by that many pixels.
            version.setTextSize(TypedValue.COMPLEX_UNIT_PX, version.getTextSize() - 3);
            textViewNewVersion.setTextSize(TypedValue.COMPLEX_UNIT_PX, textViewNewVersion.getTextSize() - 3);
            textViewCompany.setTextSize(TypedValue.COMPLEX_UNIT_PX, textViewCompany.getTextSize() - 7);
            textViewCopyRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, textViewCopyRight.getTextSize() - 3);
            textViewAgree.setTextSize(TypedValue.COMPLEX_UNIT_PX, textViewAgree.getTextSize() - 3);
            textViewPrivacy.setTextSize(TypedValue.COMPLEX_UNIT_PX, textViewPrivacy.getTextSize() - 3);
            textViewCompany.setVisibility(View.GONE);
            textViewNewVersion.setVisibility(View.GONE);
            newPicView.setVisibility(View.GONE);
        }

    }

    /**
     * Read again on each call; an empty result stops the upgrade check in onCreate.
     */
    private String getAppVersionName() {
        return PackageUtil.getAppVersionName(getApplicationContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home is the up arrow enabled in onCreate. Every item returns true, so no selection is
        // passed on to the superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }
    /**
     * Runs its work through runOnUiThread, so it may be called from any thread. All view and field
     * updates happen on the UI thread.
     */
    @Override
    public void showDlg(final boolean forceUpgradePara, final String desPara,
                        final String newVersionPara, final String downloadUrl, final boolean checkSuccess, final ValidateUserParam userParam) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each flag defaults to false when the returned map lacks its key, so a missing
                // entry neither shows the dot nor pops a dialog.
                Map<String, Boolean> checkResultMap = NormalUpgradeDialog.GetVersionCheckParam(newVersionPara, forceUpgradePara);
                boolean showYellowDot = checkResultMap.containsKey("ShowYellowDot") ? checkResultMap.get("ShowYellowDot"):false;
                boolean popupDlg = checkResultMap.containsKey("PopupDlg") ? checkResultMap.get("PopupDlg"):false;
                boolean showNewVersion = checkResultMap.containsKey("ShowNewVersion") ? checkResultMap.get("ShowNewVersion"):false;

                // The spinner stops whatever the outcome, including a failed check.
                loading.clearAnimation();
                loading.setVisibility(View.INVISIBLE);
                // A failed check shows the failure text, disables the row and clears the sidebar
                // dot. It returns before any of the three flags are used.
                if (!checkSuccess) {
                    hasNewVersion = false;
                    textViewNewVersion.setText(R.string.check_failed);
                    newPicView.setVisibility(View.INVISIBLE);
                    newVersionArrow.setVisibility(View.INVISIBLE);
                    layoutUpdate.setClickable(false);
                    PreferenceUtil.setValue("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0");
                    return;
                }
                // The parameters are copied into fields only here, so the update row's click
                // listener reuses exactly what this check returned.
                if(showNewVersion) {
                    hasNewVersion = true;
                    forceToUpgrade = forceUpgradePara;
                    des = desPara;
                    newVersion = newVersionPara;
                    mDownloadUrl = downloadUrl;
                    String result = getResources().getString(R.string.version) + " " + newVersion;
                    textViewNewVersion.setText(result);
                    newPicView.setVisibility(View.VISIBLE);
                    newVersionArrow.setVisibility(View.VISIBLE);
                    layoutUpdate.setClickable(true);
                } else {
                    hasNewVersion = false;
                    textViewNewVersion.setText(R.string.already_new_version);
                    newPicView.setVisibility(View.INVISIBLE);
                    newVersionArrow.setVisibility(View.INVISIBLE);
                    layoutUpdate.setClickable(false);
                }
                // Saved as "1" or "0" under SHOW_YELLOW_DOTS_IN_SIDEBAR.
                if(showYellowDot) {
                    PreferenceUtil.setValue("SHOW_YELLOW_DOTS_IN_SIDEBAR", "1");
                } else {
                    PreferenceUtil.setValue("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0");
                }
                // forceToUpgrade is the field, so it only reflects this call when showNewVersion
                // was also true. Otherwise it keeps its earlier value.
                if(popupDlg) {
                    // upgrade force
                    if (forceToUpgrade) {
                        // sendBroadcastSync runs the local receivers for "ForceUpgradePopAction"
                        // before it returns, so they react before the dialog is built.
                        LocalBroadcastManager.getInstance(AboutActivity.this).sendBroadcastSync(new Intent("ForceUpgradePopAction"));
                    }
                    final BaseUpgradeDialog userDefineDialog = UpgradeDialogFactory.get(AboutActivity.this , false, forceToUpgrade, des, newVersion, downloadUrl,new DoWithUpgradeDialogResult() {
                        @Override
                        public void cancelContinueRequestInter() {
                            // quit current activity and to MainActivity for re-login
                            Intent intent = new Intent();
                            if (BuildConfig.SUPPORT_APPEX) {
                                intent.setClass(getApplicationContext(), AppexMainActivity.class);
                            } else {
                                intent.setClass(getApplicationContext(), MainActivity.class);
                            }
                            intent.putExtra("ForceUpgrade", "1");
                            startActivity(intent);
                            finish();
                        }
                    });
                    // A finishing activity gets no dialog; a bad window token is still caught and
                    // logged below.
                    if(!isFinishing()) {
                        try {
                            userDefineDialog.show();
                        } catch (WindowManager.BadTokenException e) {
                            LogUtil.e(getString(R.string.auto_upgrade, e.getMessage()));
                        }
                    }
                }
            }
        });
    }
}
