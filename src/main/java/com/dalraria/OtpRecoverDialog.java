/*
 * Collects a recovery code and checks it locally. It then sends the code, the middle token and the
 * customer ID to a recovery endpoint derived from the auth URL. The HTTP result goes to the
 * launching Context as a DoWithResetOtpResult. The reset button stays in its loading state,
 * ignoring further taps, until stopLoading is called.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.dalraria.interfaces.DoWithResetOtpResult;
import com.dalraria.util.HttpClient;
import com.dalraria.util.TopPromptUtil;
import com.dalraria.view.LoadingButton;

public class OtpRecoverDialog extends Dialog {

    private String recoverCode = "";

    private final LoadingButton btnReset;

    public OtpRecoverDialog(final Context context, final String middleToken, String url, final String customerId) {
        super(context, R.style.custom_dialog);
        setContentView(R.layout.dlg_recover_otp);

        // Every "/auth" in the URL is replaced, e.g. ".../api/auth" becomes
        // ".../api/recoverOtpKey".
        final String tmpUrl = url.replace("/auth", "/recoverOtpKey");

        final EditText editRecoveryCode = findViewById(R.id.paste_recover_code);

        ImageButton btnClose = findViewById(R.id.image_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnReset = findViewById(R.id.btn_sure);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prevents a second request while one is in flight.
                if (btnReset.isLoading()) {
                    return;
                }

                recoverCode = editRecoveryCode.getText().toString().trim();
                if (recoverCode.isEmpty()) {
                    TopPromptUtil.showError(OtpRecoverDialog.this, R.string.error_3043_input_recovery_code);
                    return;
                }

                // A valid code is exactly 16 letters or digits; a wrong length and wrong
                // characters give the same invalid-code error, while blank input gets its own
                // error.
                if (recoverCode.length() != 16) {
                    TopPromptUtil.showError(OtpRecoverDialog.this, R.string.error_3044_invalid_recovery_code);
                    return;
                }

                final String regex = "^[0-9a-zA-Z]+$";
                if (!recoverCode.matches(regex)) {
                    TopPromptUtil.showError(OtpRecoverDialog.this, R.string.error_3044_invalid_recovery_code);
                    return;
                }

                btnReset.startLoading();
                // The cast happens on each tap, so the Context passed in must implement
                // DoWithResetOtpResult or the tap throws ClassCastException after loading has
                // started.
                new HttpClient(getContext()).resetOtp(tmpUrl, middleToken, customerId, recoverCode, (DoWithResetOtpResult) context);
            }
        });
    }

    public void stopLoading() {
        btnReset.stopLoading();
    }
}
