/*
 * Shows a form where the user enters a customer ID and username, checks both locally, and sends
 * them through HttpClient.checkVerifyInfo with this activity's handler. The reply comes back as a
 * Message to HandlerCallback. On success it opens ResetPasswordActivity with the returned reset
 * method, contact details, tokens and password rule. On failure it shows an error banner. The
 * submit button's loading state is the shared flag: it is set before a request goes out and
 * cleared when any reply arrives, so at most one request is in flight from this screen.
 */
package com.dalraria;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalraria.entity.FirstPwdRuleArr;
import com.dalraria.enums.AuthStatus;
import com.dalraria.util.HttpClient;
import com.dalraria.util.LogUtil;
import com.dalraria.util.ToolUtil;
import com.dalraria.util.TopPromptUtil;
import com.dalraria.view.LoadingButton;

public class VerificationInfoActivity extends AppCompatActivity {

    /**
     * Created during field initialisation, so it uses the looper of the thread that constructs the
     * activity, and the callback runs there. That lets the callback touch views directly.
     */
    private final Handler handler = new Handler(new HandlerCallback());
    private LoadingButton submitBtn;
    private TextView editCusId;
    private EditText editUsername;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_info);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        submitBtn = findViewById(R.id.submit);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while a request is pending is dropped; stopLoading in handleMessage is
                // what re-enables submission.
                if(submitBtn.isLoading()){
                    return;
                }

                String customerId = editCusId.getText().toString().trim();
                String userName = editUsername.getText().toString().trim();
                // Empty fields return silently with no prompt. Only the username's emptiness is
                // reflected in the button background.
                if(customerId.isEmpty() || userName.isEmpty()) {
                    return;
                }
                // The customer ID checks run in order: at most 10 characters, no leading zero, an
                // integer per ToolUtil, then within int range. For example, "2147483648" has 10
                // characters and passes the first three checks, but exceeds 2147483647 and is
                // rejected at the last one. The length cap keeps the value far inside long range
                // for the parse below.
                if(customerId.length() > 10){
                    TopPromptUtil.showError(VerificationInfoActivity.this, R.string.error_3004_invalid_customer);
                    return;
                }
                // Rejects "0" itself as well as padded values such as "012".
                if(customerId.startsWith("0")){
                    TopPromptUtil.showError(VerificationInfoActivity.this, R.string.error_3004_invalid_customer);
                    return;
                }
                if(!ToolUtil.isInteger(customerId)){
                    TopPromptUtil.showError(VerificationInfoActivity.this, R.string.error_3004_invalid_customer);
                    return;
                }
                if(Long.parseLong(customerId) > Integer.MAX_VALUE){
                    TopPromptUtil.showError(VerificationInfoActivity.this, R.string.error_3004_invalid_customer);
                    return;
                }
                // The username limit of 64 characters is measured after trimming.
                if(userName.length() > 64){
                    TopPromptUtil.showError(VerificationInfoActivity.this, R.string.error_3005_invalid_username);
                    return;
                }

                // Loading starts before the request, so repeat taps are ignored until the
                // asynchronous reply reaches the handler.
                submitBtn.startLoading();
                HttpClient httpClient = new HttpClient(getApplicationContext());
                httpClient.checkVerifyInfo(customerId, userName, handler);
            }
        });

        // Assigned after the click listener is registered; this works because the listener reads
        // the field only on a click, after onCreate has finished.
        editCusId = findViewById(R.id.customerId);
        Drawable cusIcon;
        if(BuildConfig.SUPPORT_APPEX) {
            cusIcon = getResources().getDrawable(R.drawable.ic_customer_us);
        }else{
            cusIcon = getResources().getDrawable(R.drawable.ic_customer);
        }

        // setCompoundDrawables uses the drawable's existing bounds, so they are set here from its
        // minimum size; without them the icon would not be drawn.
        cusIcon.setBounds(0, 0, cusIcon.getMinimumWidth(), cusIcon.getMinimumHeight());
        editCusId.setCompoundDrawables(cusIcon, null, null, null);

        editUsername = findViewById(R.id.username);
        // Only username edits recolour the submit button; customer ID edits do not.
        editUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateBtnStatus();
            }
        });

        // The customer ID is prefilled from the launching intent's "customerId" extra.
        Intent intent = getIntent();
        if(intent != null) {
            String customerId = intent.getStringExtra("customerId");
            editCusId.setText(customerId);
        }

        // Run once up front so the button matches the initial, usually empty, username.
        updateBtnStatus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item returns true, so no menu item falls through to default handling; only the
        // home arrow closes the screen.
        if(item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }

    /**
     * Changes only the background. Clicks are still accepted and are gated by the emptiness check
     * in the click listener.
     */
    private void updateBtnStatus(){
        String userName = editUsername.getText().toString().trim();
        if(userName.isEmpty()) {
            submitBtn.setBackground(getDrawable(R.drawable.ic_gradient_round_disable_btn));
        }else{
            submitBtn.setBackground(getDrawable(R.drawable.ic_gradient_round_btn));
        }
    }

    /**
     * Only the username is cleared and the customer ID stays. The text watcher then greys the
     * button again.
     */
    private void clearUI(){
        editUsername.setText("");
    }

    /**
     * Gets the result of checkVerifyInfo. Only MSG_VERIFY_INFO is handled; other messages just stop
     * the loading state.
     */
    class HandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // Called before any branch, so every reply, success or error, leaves the button
            // usable.
            submitBtn.stopLoading();
            if(msg.what == HttpClient.MSG_VERIFY_INFO) {
                Bundle msgBundle = msg.getData();
                // "code" holds either a server status (200, 404) or one of the AuthStatus values
                // for local failures. The branches are checked in that order.
                int resultMsg = msgBundle.getInt("code");
                String errMsg = msgBundle.getString("content");

                if(resultMsg == 200){
                    String url = msgBundle.getString("url");
                    String customerId = msgBundle.getString("customerId");
                    String username = msgBundle.getString("username");
                    int resetPwdMethod = msgBundle.getInt("resetPwdMethod");
                    String phone = msgBundle.getString("phone");
                    String mailbox = msgBundle.getString("mailbox");
                    String phoneMiddleToken = msgBundle.getString("phoneMiddleToken");
                    String mailboxMiddleToken = msgBundle.getString("mailboxMiddleToken");
                    FirstPwdRuleArr pwdRuleDtoArr =(FirstPwdRuleArr) msgBundle.getSerializable("pwdRule");
                    // resetPwdMethod decides which channels are forwarded. With 0 both are sent
                    // and at least one must be present. With 1 only the phone and its token are
                    // sent, with the mailbox values blanked. With 2 only the mailbox and its token
                    // are sent. With 3 a "not open" error is shown. Any other value shows nothing.
                    // A missing key reads as 0.
                    if(resetPwdMethod == 0){
                        if(TextUtils.isEmpty(phone) && TextUtils.isEmpty(mailbox)){
                            TopPromptUtil.showError(VerificationInfoActivity.this, getResources().getString(R.string.NO_PHONE_NUMBER_AND_MAILBOX));
                        }else{
                            jumpResetPWD(url, customerId, username, resetPwdMethod, phone, mailbox, phoneMiddleToken, mailboxMiddleToken, pwdRuleDtoArr);
                        }
                    }else if(resetPwdMethod == 1){
                        if(TextUtils.isEmpty(phone)){
                            TopPromptUtil.showError(VerificationInfoActivity.this, getResources().getString(R.string.NO_PHONE_NUMBER));
                        }else{
                            jumpResetPWD(url, customerId, username, resetPwdMethod, phone, "", phoneMiddleToken, "", pwdRuleDtoArr);
                        }
                    }else if(resetPwdMethod == 2){
                        if(TextUtils.isEmpty(mailbox)){
                            TopPromptUtil.showError(VerificationInfoActivity.this, getResources().getString(R.string.NO_MAILBOX));
                        }else{
                            jumpResetPWD(url, customerId, username, resetPwdMethod, "", mailbox, "", mailboxMiddleToken, pwdRuleDtoArr);
                        }
                    }else if(resetPwdMethod == 3){
                        TopPromptUtil.showError(VerificationInfoActivity.this, getResources().getString(R.string.RESET_PWD_NOT_0PEN));
                    }

                }else if(resultMsg == 404){
                    TopPromptUtil.showError(VerificationInfoActivity.this, getResources().getString(R.string.RESET_PWD_NOT_SUPPORTED));
                }else if(resultMsg == AuthStatus.UNKNOWNHOST.getValue()) {
                    TopPromptUtil.showError(VerificationInfoActivity.this, R.string.error_3018_cannot_resolve);
                } else if(resultMsg == AuthStatus.CONNECTERROR.getValue()) {
                    TopPromptUtil.showError(VerificationInfoActivity.this, R.string.error_3020_cannot_connect);
                } else if(resultMsg == AuthStatus.TIMEOUT.getValue()) {
                    TopPromptUtil.showError(VerificationInfoActivity.this, R.string.error_3001_conn_timeout);
                } else if(resultMsg == AuthStatus.JSONERROR.getValue()) {
                    TopPromptUtil.showError(VerificationInfoActivity.this, R.string.error_3008_parse_json);
                } else if(resultMsg == AuthStatus.UNKNOWNERROR.getValue()) {
                    String errInfo = VerificationInfoActivity.this.getResources().getString(R.string.error_3007_unknow_error);
                    // The unknown-error template is filled with the code and the server's content
                    // text.
                    TopPromptUtil.showError(VerificationInfoActivity.this, String.format(errInfo, resultMsg, errMsg));
                }else if(errMsg != null && !errMsg.isEmpty()){
                    LogUtil.e(errMsg);
                    TopPromptUtil.showError(VerificationInfoActivity.this, errMsg);
                }else{
                    // The last fallback fills the same template with the code and an empty detail.
                    Resources res = VerificationInfoActivity.this.getApplicationContext().getResources();
                    String errInfo = res.getString(R.string.error_3007_unknow_error);
                    TopPromptUtil.showError(VerificationInfoActivity.this, String.format(errInfo, resultMsg, ""));
                }
            }
            // Returning true marks every message as handled, including ones this callback ignores.
            return true;
        }
    }
    /**
     * Copies each value into an extra whose key matches the name used in the reply bundle, with
     * the password rule passed as a Serializable.
     */
    private void jumpResetPWD(String url, String customerId, String username, int resetPwdMethod,
                              String phone, String mailbox, String phoneMiddleToken, String mailboxMiddleToken,
                              FirstPwdRuleArr pwdRuleDtoArr){
        Intent resetIntent = new Intent();
        resetIntent.setClass(this.getApplicationContext(), ResetPasswordActivity.class);
        resetIntent.putExtra("url", url);
        resetIntent.putExtra("customerId", customerId);
        resetIntent.putExtra("username", username);
        resetIntent.putExtra("resetPwdMethod", resetPwdMethod);
        resetIntent.putExtra("phoneMiddleToken", phoneMiddleToken);
        resetIntent.putExtra("mailboxMiddleToken", mailboxMiddleToken);
        resetIntent.putExtra("phone", phone);
        resetIntent.putExtra("mailbox", mailbox);
        resetIntent.putExtra("pwdRule", pwdRuleDtoArr);

        // Request code 1 is the value onActivityResult matches. clearUI runs right after launch,
        // so the username is blank when the user comes back.
        startActivityForResult(resetIntent, 1);
        clearUI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A resultCode of -1 is RESULT_OK. Only an OK result with a "content" extra is shown, and
        // it is shown as an error banner.
        if(requestCode == 1 && resultCode == -1 && data != null && data.hasExtra("content")) {
            String errInfo = data.getStringExtra("content");
            TopPromptUtil.showError(this, errInfo);
        }
    }
}
