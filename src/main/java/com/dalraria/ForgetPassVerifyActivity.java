/*
 * Runs the first step of a forgotten-password flow, where the user enters a customer id, username
 * and phone number. The submit click checks the three fields locally, starts the button's loading
 * state and asks HttpClient to verify the user, passing the shared handler. HandlerCallback
 * receives the reply on that handler, stops the loading state and either opens
 * ResetPasswordActivity with the returned session data or shows an error. Text watchers restyle
 * the submit button while typing, and a prompt returned by ResetPasswordActivity is shown through
 * onActivityResult.
 */
package com.dalraria;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalraria.enums.AuthStatus;
import com.dalraria.util.HttpClient;
import com.dalraria.util.LogUtil;
import com.dalraria.util.ToolUtil;
import com.dalraria.util.TopPromptUtil;
import com.dalraria.view.LoadingButton;

public class ForgetPassVerifyActivity extends AppCompatActivity {

    private LoadingButton submitBtn;
    private EditText editCusId;
    private EditText editUsername;
    private EditText editPhoneNumber;

    /**
     * Built with HandlerCallback so that HttpClient replies are handled by this activity; created
     * with the no-Looper constructor, it binds to the thread that builds the activity.
     */
    private final Handler handler = new Handler(new HandlerCallback());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pass_verify);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // The listener reads the EditText fields that are assigned below; this is fine because no
        // click can arrive until onCreate has finished.
        submitBtn = findViewById(R.id.submit);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a request is already running, so only one verify request is
                // active at a time.
                if (submitBtn.isLoading()) {
                    return;
                }

                String cus = editCusId.getText().toString().trim();
                String user = editUsername.getText().toString().trim();
                String phone = editPhoneNumber.getText().toString().trim();
                // Empty fields return with no prompt. The button is only restyled, not disabled,
                // so this check is what actually blocks the request.
                if (cus.isEmpty() || user.isEmpty() || phone.isEmpty()) {
                    return;
                }

                // Customer id rules apply in order: at most 10 characters, no leading zero, an
                // integer per ToolUtil, and at most Integer.MAX_VALUE. Checking the length first
                // keeps Long.parseLong within long range; for example "2147483648" passes the
                // length check but fails the last one.
                if (cus.length() > 10) {
                    TopPromptUtil.showError(ForgetPassVerifyActivity.this,
                            R.string.error_3004_invalid_customer);
                    return;
                }

                if (cus.startsWith("0")) {
                    TopPromptUtil.showError(ForgetPassVerifyActivity.this,
                            R.string.error_3004_invalid_customer);
                    return;
                }

                if (!ToolUtil.isInteger(cus)) {
                    TopPromptUtil.showError(ForgetPassVerifyActivity.this, R.string.error_3004_invalid_customer);
                    return;
                }

                if (Long.parseLong(cus) > Integer.MAX_VALUE) {
                    TopPromptUtil.showError(ForgetPassVerifyActivity.this, R.string.error_3004_invalid_customer);
                    return;
                }

                if (user.length() > 64) {
                    TopPromptUtil.showError(ForgetPassVerifyActivity.this, R.string.error_3005_invalid_username);
                    return;
                }

                boolean flag;
                // Every character must be a digit, '+' or '-'. For example "+86-123" passes, while
                // "12 34" fails at the space.
                for (int i = 0; i < phone.length(); i++) {
                    flag = phone.charAt(i) >= '0' && phone.charAt(i) <= '9';
                    if (phone.charAt(i) == '+') {
                        flag = true;
                    }
                    if (phone.charAt(i) == '-') {
                        flag = true;
                    }
                    if (!flag) {
                        TopPromptUtil.showError(ForgetPassVerifyActivity.this, R.string.invalid_phone);
                        return;
                    }
                }

                // Length is checked only after the character check, so a phone number over 25
                // characters is rejected even when every character is valid.
                if (phone.length() > 25) {
                    flag = false;
                } else {
                    flag = true;
                }
                if (!flag) {
                    TopPromptUtil.showError(ForgetPassVerifyActivity.this, R.string.invalid_phone);
                    return;
                }

                // Loading starts before the request; HandlerCallback stops it when any reply
                // message arrives.
                submitBtn.startLoading();
                new HttpClient(getApplicationContext()).resetPassCheckUser("", cus, user,
                        phone, true, "", handler, false);
            }
        });

        editCusId = findViewById(R.id.customerId);
        editUsername = findViewById(R.id.username);
        editPhoneNumber = findViewById(R.id.phoneNumber);
        // The three watchers each call updateBtnStatus after every edit, so the button style
        // follows whether all the fields are filled.
        editCusId.addTextChangedListener(new TextWatcher() {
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
        editPhoneNumber.addTextChangedListener(new TextWatcher() {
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

        // Pre-fills the customer id from the launching intent. The watcher is already attached, so
        // setText also restyles the button.
        Intent intent = getIntent();
        if (intent != null) {
            String cus = intent.getStringExtra("customerId");
            editCusId.setText(cus);
        }

        // Covers the case where no intent text changed any field, so the initial style is set in
        // every case.
        updateBtnStatus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen. The method returns true for every item, so no
        // item is passed on to other handlers.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return true;
    }

    /**
     * Only the background drawable changes; both states stay clickable, so the click handler
     * rechecks for empty fields.
     */
    private void updateBtnStatus() {
        String cus = editCusId.getText().toString().trim();
        String user = editUsername.getText().toString().trim();
        String phone = editPhoneNumber.getText().toString().trim();
        if (cus.isEmpty() || user.isEmpty() || phone.isEmpty()) {
            submitBtn.setBackground(getDrawable(R.drawable.ic_gradient_round_disable_btn));
        } else {
            submitBtn.setBackground(getDrawable(R.drawable.ic_gradient_round_btn));
        }
    }

    /**
     * The customer id is kept so the user can retry with it after returning from the reset screen.
     */
    private void clearUI() {
        editUsername.setText("");
        editPhoneNumber.setText("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches the startActivityForResult call in HandlerCallback. A "content"
        // extra from ResetPasswordActivity is shown here as an error prompt.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data != null && data.hasExtra("content")) {
                String content = data.getStringExtra("content");
                TopPromptUtil.showError(ForgetPassVerifyActivity.this, content);
            }
        }
    }

    /**
     * Handles replies posted to the activity's handler and stops the loading state for any
     * message. Only MSG_RESET_PASSWORD is acted on further.
     */
    class HandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            submitBtn.stopLoading();

            if (msg.what == HttpClient.MSG_RESET_PASSWORD) {
                Bundle bundle = msg.getData();
                int responseCode = bundle.getInt("code");
                String responseContent = bundle.getString("content");

                // On code 200 the reply bundle's "url", "customerId", "username", "phoneNumber"
                // and "smsId" are forwarded to ResetPasswordActivity. "username" is renamed to the
                // "user" extra.
                if (responseCode == 200) {
                    String sessionId = bundle.getString("url");
                    String customerId = bundle.getString("customerId");
                    String user = bundle.getString("username");
                    String phone = bundle.getString("phoneNumber");
                    String smsId = bundle.getString("smsId");

                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), ResetPasswordActivity.class);
                    intent.putExtra("url", sessionId);
                    intent.putExtra("customerId", customerId);
                    intent.putExtra("user", user);
                    intent.putExtra("smsId", smsId);
                    intent.putExtra("phoneNumber", phone);
                    startActivityForResult(intent, 1);

                    // Runs right after launching the next screen, so the username and phone fields
                    // are blank if the user comes back.
                    clearUI();
                } else {
                    Context context = getApplicationContext();
                    // A non-empty server message takes priority and is logged and shown as it is.
                    // Otherwise the code is mapped to a fixed string for timeout, JSON parse,
                    // unresolved host or connect failures.
                    if (responseContent != null && !responseContent.isEmpty()) {
                        LogUtil.e(context.getString(R.string.request_sms_result) + responseContent);
                        TopPromptUtil.showError(ForgetPassVerifyActivity.this, responseContent);
                    } else {
                        if (responseCode == AuthStatus.TIMEOUT.getValue()) {
                            TopPromptUtil.showError(ForgetPassVerifyActivity.this,
                                    R.string.error_3001_conn_timeout);
                        } else if (responseCode == AuthStatus.JSONERROR.getValue()) {
                            TopPromptUtil.showError(ForgetPassVerifyActivity.this,
                                    R.string.error_3008_parse_json);
                        } else if (responseCode == AuthStatus.UNKNOWNHOST.getValue()) {
                            TopPromptUtil.showError(ForgetPassVerifyActivity.this,
                                    R.string.error_3018_cannot_resolve);
                        } else if (responseCode == AuthStatus.CONNECTERROR.getValue()) {
                            TopPromptUtil.showError(ForgetPassVerifyActivity.this,
                                    R.string.error_3020_cannot_connect);
                        } else {
                            // Any other code is formatted into the unknown-error template together
                            // with an empty second argument.
                            String textTemplate = context.getResources().
                                    getString(R.string.error_3007_unknow_error);
                            String text = String.format(textTemplate, responseCode, "");
                            TopPromptUtil.showError(ForgetPassVerifyActivity.this, text);
                        }
                    }
                }
            }

            return true;
        }
    }
}
