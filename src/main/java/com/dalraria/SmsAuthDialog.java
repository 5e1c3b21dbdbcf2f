/*
 * Verifies a login's SMS code in a dialog that acts as the auth callback for validateUser and
 * passes results on to the activity that opened it. The context given must implement
 * DoWithAuthResult, since it is cast at construction. All state lives in an SMSDlgParam, whose
 * closedNormal flag tells a deliberate close apart from a dismissal made only to show a fresh
 * copy. Results arrive on a worker thread and are handled on the main thread.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalraria.entity.SMSDlgParam;
import com.dalraria.enums.AuthStep;
import com.dalraria.enums.LoginUIStyle;
import com.dalraria.interfaces.DoWithAuthResult;
import com.dalraria.util.HttpClient;
import com.dalraria.util.TopPromptUtil;
import com.dalraria.view.LoadingButton;

/**
 * SMS verification of a login: shows where the code was sent and sends the typed code with the
 * middle token through validateUser. The answer goes on to the activity that opened the dialog;
 * a success or a device-binding answer closes the dialog first.
 */
public class SmsAuthDialog extends Dialog implements DoWithAuthResult {
    private final DoWithAuthResult owner;
    private final SMSDlgParam param;
    private final EditText editCode;
    private final LoadingButton btnVerify;
    /**
     * Set by each auth result; false until one arrives.
     */
    private boolean showDeviceBindDlg;

    public SmsAuthDialog(Context context, String phoneNumber, String customerId, String user, String authUrl,
                         String password, String middleToken, boolean codeSent) {
        this(context, new SMSDlgParam(phoneNumber, customerId, user, authUrl, password, middleToken, codeSent));
    }

    public SmsAuthDialog(Context context, SMSDlgParam param) {
        super(context, R.style.custom_dialog);
        setContentView(R.layout.dlg_sms_auth);
        // A context that is not a DoWithAuthResult makes this cast throw, so the dialog cannot be
        // built from it.
        this.owner = (DoWithAuthResult) context;
        this.param = param;

        TextView sentTo = findViewById(R.id.sms_sent_to);
        // With codeSent the number is shown inside the sms_code_sent text; otherwise the number is
        // shown alone.
        sentTo.setText(param.isCodeSent() ? context.getString(R.string.sms_code_sent, param.getPhoneNumber())
                : param.getPhoneNumber());
        editCode = findViewById(R.id.sms_code);
        // Restores a code typed before the dialog was shown again; a fresh param starts with "".
        editCode.setText(param.getCode());

        ImageButton btnClose = findViewById(R.id.image_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the close as the user's own rather than a dismissal that makes way for a
                // fresh copy.
                SmsAuthDialog.this.param.setClosedNormal(true);
                dismiss();
            }
        });

        btnVerify = findViewById(R.id.btn_sure);
        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps while a request is out are ignored, so one code is not sent twice.
                if (btnVerify.isLoading()) {
                    return;
                }
                String code = editCode.getText().toString().trim();
                if (code.isEmpty()) {
                    TopPromptUtil.showError(SmsAuthDialog.this, R.string.error_3042_input_code);
                    return;
                }
                btnVerify.startLoading();
                SMSDlgParam p = SmsAuthDialog.this.param;
                // A non-empty code with the middle token makes validateUser skip the customer-ID
                // step, and with null privacy and upgrade callbacks it goes straight to the
                // credential post at authUrl.
                new HttpClient(getContext()).validateUser(p.getCustomerId(), p.getPassword(), p.getUser(),
                        p.getAuthUrl(), null, SmsAuthDialog.this, code, p.getMiddleToken(), true,
                        LoginUIStyle.USERNAME_ONLY_UI, false, null, null, null);
            }
        });
    }

    /**
     * The state to show the dialog again with, including the code typed so far.
     */
    public SMSDlgParam getParam() {
        // Copies the current text into param, so a dialog built from it shows the same code.
        param.setCode(editCode.getText().toString());
        return param;
    }

    public boolean isShowDeviceBindDlg() {
        return showDeviceBindDlg;
    }

    /**
     * Back or a tap outside also counts as a deliberate close.
     */
    @Override
    public void cancel() {
        param.setClosedNormal(true);
        super.cancel();
    }

    @Override
    public void doWithAuthResult(final AuthStep step, final int code, final String id, final String password,
                                 final String user, final String authUrl, final String retValue, final String deviceSn) {
        // Results come on validateUser's worker thread; the views are touched only on the main
        // thread, hence the post.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                btnVerify.stopLoading();
                // Success needs code 0 and a body holding X-LW-AUTH-HEADER; a device-binding
                // answer is a nonzero code whose text holds both "401" and "binding". Code 0
                // without the header is neither, so the dialog stays open while the owner still
                // gets the result.
                boolean success = code == 0 && retValue != null && retValue.contains("X-LW-AUTH-HEADER");
                showDeviceBindDlg = code != 0 && retValue != null && retValue.contains("401") && retValue.contains("binding");
                if (success || showDeviceBindDlg) {
                    param.setClosedNormal(true);
                    dismiss();
                }
                // A binding answer is not passed on; isShowDeviceBindDlg reports it after the
                // dismiss.
                if (!showDeviceBindDlg) {
                    owner.doWithAuthResult(step, code, id, password, user, authUrl, retValue, deviceSn);
                }
            }
        });
    }

    /**
     * The other two callbacks go to the owner unchanged.
     */
    @Override
    public void doWithChangePassword(boolean needToSet) {
        owner.doWithChangePassword(needToSet);
    }

    @Override
    public void doWithClientVersionLow(String minClientVersion) {
        owner.doWithClientVersionLow(minClientVersion);
    }
}
