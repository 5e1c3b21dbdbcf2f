/*
 * Shows an authenticator key for binding. It reads the key, a middle token and login details from
 * the launching Intent, and lets the user copy the username or key or view a QR code or binding
 * instructions before continuing to OtpCodeVerify. The login details are forwarded unchanged to
 * OtpCodeVerify. When that screen returns RESULT_OK with a "content" extra, the same Intent
 * becomes this activity's result and the activity closes. Missing extras keep their empty
 * defaults, which trigger an error prompt at the end of onCreate.
 */
package com.dalraria;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalraria.util.LogUtil;
import com.dalraria.util.TopPromptUtil;

public class OtpActivity extends AppCompatActivity {

    /**
     * Each field starts as "" so an absent extra leaves an empty string; the emptiness check in
     * onCreate relies on that.
     */
    private String otpKey = "";
    private String otpToken = "";

    private String username="";
    private String customerId="";

    private String password="";
    private String url="";

    private String identityProvider="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_otp);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();
        if (null != ab){
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
        }

        final TextView tvTitle = findViewById(R.id.bind_title);

        final LinearLayout layLayout = findViewById(R.id.linearLayout5);

        final Button btnNext=findViewById(R.id.btnNext);

        final TextView tvInstruct = findViewById(R.id.view_instruct);

        final TextView tvUser = findViewById(R.id.copy_user);

        final TextView tvKey = findViewById(R.id.copy_key);

        final TextView tvQR = findViewById(R.id.view_code);

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Content, button and title are 3/4 of the screen width, and the button keeps a 310:47
        // ratio; e.g. 1080 px gives 810 by 122 (810*47/310 = 122.8, truncated).
        layLayout.getLayoutParams().width = 3 * metrics.widthPixels / 4;
        btnNext.getLayoutParams().width = 3*metrics.widthPixels / 4;
        btnNext.getLayoutParams().height = (btnNext.getLayoutParams().width * 47 / 310);
        tvTitle.getLayoutParams().width = 3*metrics.widthPixels / 4;

        // requestLayout is needed because the LayoutParams were changed in place rather than set
        // again.
        tvTitle.requestLayout();
        layLayout.requestLayout();
        btnNext.requestLayout();

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Intent is built at tap time, so it carries the values read from the
                // launching Intent; hiddenLostPhone is always true from here.
                Intent intent = new Intent();
                intent.putExtra("otpMiddleToken", otpToken);
                intent.putExtra("hiddenLostPhone",true);
                intent.putExtra("user",username);
                intent.putExtra("password",password);
                intent.putExtra("url",url);
                intent.putExtra("customerId",customerId);
                intent.putExtra("identityProvider",identityProvider);
                intent.setClass(getApplicationContext(),OtpCodeVerify.class);
                // 10002 is matched in onActivityResult to pick up the verification result.
                startActivityForResult(intent,10002);
            }
        });

        tvInstruct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBindingInstructionDlg();
            }
        });

        tvUser.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
               if (clipboard != null) {
                   // Copies the username read from the launching Intent; with no clipboard service
                   // the tap does nothing and no prompt appears.
                   ClipData clip = ClipData.newPlainText("Label", username);
                   clipboard.setPrimaryClip(clip);
                   TopPromptUtil.showSuccess(OtpActivity.this, R.string.copy_ok);
               }
           }
        });

        tvKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText("Label", otpKey);
                    clipboard.setPrimaryClip(clip);
                    TopPromptUtil.showSuccess(OtpActivity.this, R.string.copy_ok);
                }
            }
        });

        tvQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQRDlg();
            }
        });

        // Extras are read after the listeners are attached, but the listeners read the fields only
        // when tapped, so they see these values.
        Intent data = getIntent();
        if (null != data) {
            if (data.hasExtra("otpkey")) {
                otpKey = data.getStringExtra("otpkey");
            }

            if (data.hasExtra("otpMiddleToken")) {
                otpToken = data.getStringExtra("otpMiddleToken");
            }

            if (data.hasExtra("user")) {
                username = data.getStringExtra("user");
            }

            if (data.hasExtra("password")){
                password = data.getStringExtra("password");
            }

            if (data.hasExtra("customerId")){
                customerId = data.getStringExtra("customerId");
            }

            if (data.hasExtra("url")){
                url = data.getStringExtra("url");
            }

            if (data.hasExtra("identityProvider")){
                identityProvider = data.getStringExtra("identityProvider");
            }
            // The reset prompt shows only when "reset" is present and true.
            if (data.hasExtra("reset") && data.getBooleanExtra("reset", false)) {
                TopPromptUtil.showSuccess(this, R.string.reset_ok);
            }
        }
        // password and identityProvider are not part of this check, and the screen stays open
        // after the error prompt.
        if (otpKey.isEmpty() || otpToken.isEmpty() || username.isEmpty() || customerId.isEmpty() || url.isEmpty() ) {
            TopPromptUtil.showError(this, R.string.error_3041_invalid_otp_param);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so home closes the screen and any other item is consumed
        // with no action.
        return true;
    }

    private void showBindingInstructionDlg() {
        BindInstruDialog instruDialog = new BindInstruDialog(this);
        Window window = instruDialog.getWindow();
        if (null != window) {
            WindowManager.LayoutParams params = window.getAttributes();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The dialog is 85% of the screen width and centered, e.g. 1080 px gives 918.
            params.width = (int) (0.85 * metrics.widthPixels);
            window.setGravity(Gravity.CENTER);
            window.setAttributes(params);
        }
        // Showing is skipped while finishing; a BadTokenException, thrown when the window token is
        // no longer valid, is logged instead of crashing.
        if (!this.isFinishing()) {
            try {
                instruDialog.show();
            }
            catch (WindowManager.BadTokenException e) {
                LogUtil.e(getString(R.string.bind_dlg_error, e.getMessage()));
            }
        }
    }

    private void showQRDlg() {
        String issuer = getString(R.string.issuer_name);
        // Only the username goes through Uri.encode, while the key is inserted as it is. The
        // issuer parameter becomes the issuer name, an underscore and the customer ID, e.g. issuer
        // "X" and customer "42" give issuer=X_42.
        String otpUri = String.format("otpauth://totp/%s?secret=%s&issuer=%s_%s", Uri.encode(username, "UTF-8"), otpKey, issuer, customerId);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The same 85% width goes to OtpDialog, which sizes the QR bitmap from it.
        OtpDialog otpDialog = new OtpDialog(this, otpUri, (int) (0.85 * metrics.widthPixels));
        Window window = otpDialog.getWindow();
        if (null != window) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = (int) (0.85 * metrics.widthPixels);
            window.setGravity(Gravity.CENTER);
            window.setAttributes(params);
        }
        if (!this.isFinishing()) {
            try {
                otpDialog.show();
            }
            catch (WindowManager.BadTokenException e) {
                LogUtil.e(getString(R.string.bind_dlg_error, e.getMessage()));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10002) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra("content")) {
                    // -1 equals Activity.RESULT_OK; a cancel, or a result without "content",
                    // leaves this screen open.
                    setResult(-1, data);
                    finish();
                }
            }

        }
    }
}
