/*
 * Drives a six-box one-time-code screen that finishes a login begun elsewhere, using the user,
 * password, customer, server URL and middle token passed in through the launching Intent. Key
 * listeners and text watchers on the boxes move focus forward after each digit and backward on
 * backspace. The verify button joins the digits and sends them with the stored login data through
 * HttpClient, and doWithAuthResult turns the reply into saved preferences and a jump to the main
 * screen, or into an error prompt. The lost-phone link opens a recovery dialog whose reset result
 * comes back through afterReset and leads on to OtpActivity.
 */
package com.dalraria;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.AuthStep;
import com.dalraria.enums.LoginUIStyle;
import com.dalraria.interfaces.DoWithAuthResult;
import com.dalraria.interfaces.DoWithResetOtpResult;
import com.dalraria.util.DeviceUtil;
import com.dalraria.util.HttpClient;
import com.dalraria.util.LogUtil;
import com.dalraria.util.PreferenceUtil;
import com.dalraria.util.TopPromptUtil;
import com.dalraria.view.LoadingButton;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OtpCodeVerify extends AppCompatActivity
        implements DoWithAuthResult, DoWithResetOtpResult {
    /**
     * The six single-digit boxes, read in order 1 to 6 when the code is built and cleared together
     * by clearOtpCode.
     */
    private EditText editText1, editText2, editText3, editText4, editText5, editText6;
    /**
     * When true, the lost-phone link is made invisible and no click listener is attached, so the
     * recovery dialog cannot be opened.
     */
    private boolean hiddenLostPhone = false;
    /**
     * Starts as an empty string rather than null, so the isEmpty checks in onCreate are safe when
     * the Intent lacks the extra.
     */
    private String customerId = "";
    /**
     * Kept as a field because afterReset dismisses it or stops its spinner; that callback
     * therefore depends on showRecoverDlg having run first.
     */
    private OtpRecoverDialog recoverDialog;
    private String username = "", password = "";
    /**
     * otpMiddleToken, unlike the strings around it, starts as null, which is why the parameter
     * check in onCreate tests it for null before isEmpty.
     */
    private String url = "", otpMiddleToken;
    private String identityProvider = "";
    private LoadingButton btnVerify;
    /**
     * Time of the last handled backspace, shared by all five key listeners, so one backspace
     * anywhere blocks backspaces in every box for CLICK_INTERVAL.
     */
    private long lastTime = 0;
    /**
     * A key listener sees each press as both a down and an up event and never checks the action;
     * with a 100 ms gap, a pair arriving at 0 ms and 40 ms counts as one backspace.
     */
    private final Integer CLICK_INTERVAL = 100; // in ms


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_code_verify);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
        }

        // Each value is copied only if its extra is present, so a missing extra leaves the
        // empty-string default and is caught by the parameter check further down.
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("otpMiddleToken")) {
                otpMiddleToken = intent.getStringExtra("otpMiddleToken");
            }
            this.hiddenLostPhone = intent.getBooleanExtra("hiddenLostPhone", false);
            if (intent.hasExtra("user")) {
                username = intent.getStringExtra("user");
            }
            if (intent.hasExtra("password")) {
                password =  intent.getStringExtra("password");
            }
            if (intent.hasExtra("customerId")) {
                customerId = intent.getStringExtra("customerId");
            }
            if (intent.hasExtra("url")) {
                url = intent.getStringExtra("url");
            }
            if (intent.hasExtra("user")) {
                username = intent.getStringExtra("user");
            }
            if (intent.hasExtra("identityProvider")) {
                identityProvider = intent.getStringExtra("identityProvider");
            }
        }

        editText1 = findViewById(R.id.num1);
        editText2 = findViewById(R.id.num2);
        editText3 = findViewById(R.id.num3);
        editText4 = findViewById(R.id.num4);
        editText5 = findViewById(R.id.num5);
        editText6 = findViewById(R.id.num6);

        // Turning off long-click stops the text-selection and paste menu, so digits can only be
        // typed one box at a time.
        editText1.setLongClickable(false);
        editText2.setLongClickable(false);
        editText3.setLongClickable(false);
        editText4.setLongClickable(false);
        editText5.setLongClickable(false);
        editText6.setLongClickable(false);

        // Backspace on box 2: an empty box hands focus back to box 1, while a filled box is
        // cleared. Clearing also makes this box's text watcher see length 0 and move focus back.
        // Returning false lets the event continue to the default handling.
        editText2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((System.currentTimeMillis() - lastTime) > CLICK_INTERVAL) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) { // backspace
                        if (editText2.getText().length() == 0) {
                            editText2.clearFocus();
                            editText1.requestFocus();
                        } else if(editText2.getText().length() > 0) {
                            editText2.setText("");
                        }
                        lastTime = System.currentTimeMillis();
                    }
                }
                return false;
            }
        });

        // Same backspace rule for box 3, stepping back to box 2; boxes 4 to 6 below repeat it,
        // each for its own previous box.
        editText3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((System.currentTimeMillis() - lastTime) > CLICK_INTERVAL) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) { // backspace
                        if (editText3.getText().length() == 0) {
                            editText3.clearFocus();
                            editText2.requestFocus();
                        } else if(editText3.getText().length() > 0) {
                            editText3.setText("");
                        }
                        lastTime = System.currentTimeMillis();
                    }
                }
                return false;
            }
        });

        editText4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((System.currentTimeMillis() - lastTime) > CLICK_INTERVAL) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) { // backspace
                        if (editText4.getText().length() == 0) {
                            editText4.clearFocus();
                            editText3.requestFocus();
                        } else if(editText4.getText().length() > 0) {
                            editText4.setText("");
                        }
                        lastTime = System.currentTimeMillis();
                    }
                }
                return false;
            }
        });

        editText5.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((System.currentTimeMillis() - lastTime) > CLICK_INTERVAL) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) { // backspace
                        if (editText5.getText().length() == 0) {
                            editText5.clearFocus();
                            editText4.requestFocus();
                        } else if(editText5.getText().length() > 0) {
                            editText5.setText("");
                        }
                        lastTime = System.currentTimeMillis();
                    }
                }
                return false;
            }
        });

        editText6.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((System.currentTimeMillis() - lastTime) > CLICK_INTERVAL) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) { // backspace
                        if (editText6.getText().length() == 0) {
                            editText6.clearFocus();
                            editText5.requestFocus();
                        } else if(editText6.getText().length() > 0) {
                            editText6.setText("");
                        }
                        lastTime = System.currentTimeMillis();
                    }
                }
                return false;
            }
        });

        // Box 1 has a watcher but no key listener, since there is no earlier box to step back to;
        // it only moves forward when one character is present.
        editText1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1){
                    editText1.clearFocus();
                    editText2.requestFocus();
                }
            }
        });

        editText2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A digit moves focus to the next box, and an emptied box moves it back, so
                // deletes made by clearOtpCode or by a key listener also walk focus backwards.
                if (s.length() == 1){
                    editText2.clearFocus();
                    editText3.requestFocus();
                }
                if (s.length() == 0){
                    editText2.clearFocus();
                    editText1.requestFocus();
                }
            }
        });

        editText3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1){
                    editText3.clearFocus();
                    editText4.requestFocus();
                }
                if (s.length() == 0){
                    editText3.clearFocus();
                    editText2.requestFocus();
                }
            }
        });

        editText4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1){
                    editText4.clearFocus();
                    editText5.requestFocus();
                }
                if (s.length() == 0){
                    editText4.clearFocus();
                    editText3.requestFocus();
                }
            }
        });

        editText5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1){
                    editText5.clearFocus();
                    editText6.requestFocus();
                }
                if (s.length() == 0){
                    editText5.clearFocus();
                    editText4.requestFocus();
                }
            }
        });

        // The last box only steps back when emptied; on a digit focus stays here, ready for the
        // verify button.
        editText6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0){
                    editText6.clearFocus();
                    editText5.requestFocus();
                }
            }
        });

        TextView lostPhoneText = findViewById(R.id.lost_phone);
        // INVISIBLE keeps the link's space in the layout, so the rest of the screen does not shift
        // when it is hidden.
        if (this.hiddenLostPhone) {
            lostPhoneText.setVisibility(TextView.INVISIBLE);
        } else {
            lostPhoneText.setOnClickListener(new TextView.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showRecoverDlg();
                }
            });
        }

        btnVerify = findViewById(R.id.otp_verify);
        btnVerify.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a request is in flight the button ignores taps, so the same code is not
                // sent twice before a reply comes back.
                if (btnVerify.isLoading()) {
                    return;
                }
                // Joining six boxes gives "123456" only when each holds exactly one character; one
                // empty box gives length 5 and the input-code error instead of a request.
                String otp = String.format("%s%s%s%s%s%s", editText1.getText(), editText2.getText(),
                        editText3.getText(), editText4.getText(), editText5.getText(),
                        editText6.getText());
                if (otp.length() != 6) {
                    TopPromptUtil.showError(OtpCodeVerify.this, R.string.error_3042_input_code);
                } else {
                    // The loading state set here is cleared in doWithAuthResult: at once on a
                    // non-zero result, on a parse failure, or not at all on success, where the
                    // screen is finished.
                    btnVerify.startLoading();
                    HttpClient client = new HttpClient(OtpCodeVerify.this);
                    Map<String, String> headers = new HashMap<>();
                    // The identityProvider header is added only when one was passed in; otherwise
                    // the header map goes out empty.
                    if (!identityProvider.isEmpty())
                    {
                        headers.put("identityProvider", identityProvider);
                    }
                    // This activity, which implements DoWithAuthResult, is passed in along with
                    // the typed code and middle token, and the outcome is handled in
                    // doWithAuthResult.
                    client.validateUser(customerId, password, username, url, null,
                            OtpCodeVerify.this,  otp, otpMiddleToken, true, LoginUIStyle.USERNAME_ONLY_UI,
                            false, null, headers, null);
                }
            }
        });

        // This check only shows an error prompt; it does not disable the verify button or close
        // the screen.
        if (otpMiddleToken == null || otpMiddleToken.isEmpty() || username.isEmpty() || customerId.isEmpty() ||
                url.isEmpty()) {
            TopPromptUtil.showError(OtpCodeVerify.this, R.string.error_3041_invalid_otp_param);
        }

        editText1.requestFocus();

        // After 200 ms the soft keyboard is toggled so it appears for box 1; the task runs on the
        // Timer's own thread, and cancelling the timer inside it ends that thread after one run.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
                timer.cancel();
            }
        };
        timer.schedule(task, 200);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow empties the boxes before finishing; every menu item returns true, so none
        // falls through to default handling.
        if (item.getItemId() == android.R.id.home) {
            clearOtpCode();
            finish();
        }
        return true;
    }

    /**
     * Builds a new recovery dialog on every tap and keeps it in recoverDialog, replacing any
     * earlier one.
     */
    private void showRecoverDlg() {
        recoverDialog = new OtpRecoverDialog(OtpCodeVerify.this,
                otpMiddleToken, url, customerId);
        Window dialogWindow = recoverDialog.getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            DisplayMetrics d = getResources().getDisplayMetrics();
            // The dialog takes 85 percent of the screen width; on a 1080-pixel-wide display that
            // is 918 pixels, centred.
            lp.width = (int)(d.widthPixels * 0.85);
            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setAttributes(lp);
        }
        // Showing a dialog for an activity that is finishing, or whose window token is gone,
        // throws BadTokenException; the check and the catch both keep that from crashing, logging
        // it instead.
        if (!isFinishing()) {
            try {
                recoverDialog.show();
            } catch (WindowManager.BadTokenException e) {
                LogUtil.e(this.getString(R.string.bind_dlg_error, e.getMessage()));
            }
        }
    }

    /**
     * May be called off the main thread, so all view work is posted through runOnUiThread. A
     * result of 0 means success and info carries the JSON reply; any other value is either an
     * AuthStatus code or a server status explained by the text in info.
     */
    @Override
    public void doWithAuthResult(AuthStep step, int result, String customerId, String password,
                                 String username, String appServer, String info, String serial) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Stopping the spinner up front covers every failure branch below; the success
                // branch leaves it running because the screen is about to close.
                if (result != 0) {
                    btnVerify.stopLoading();
                }
                if (result == 0) {
                    try {
                        // If info is not a JSON object the cast or parse throws, and the catch
                        // below reports it as a JSON parse error.
                        JSONObject json = (JSONObject) new JSONTokener(info).nextValue();
                        // Success requires the auth header; a result of 0 whose JSON lacks it is
                        // treated as a parse failure.
                        if (json.has("X-LW-AUTH-HEADER")) {
                            LogUtil.i(getString(R.string.user_login, username));
                            Map<String, String> map = new HashMap<>();
                            // When the server omits allowChangePass the stored flag defaults to
                            // "1", so password change stays allowed.
                            boolean allowChange = true;
                            if (json.has("allowChangePass")) {
                                allowChange = json.getBoolean("allowChangePass");
                                map.put("allowChangePass", allowChange ? "1" : "0");
                            } else {
                                map.put("allowChangePass", "1");
                            }
                            // save user info to preference
                            map.put("USERNAME", username);
                            // A missing or empty password, as with an external identity provider,
                            // is stored as the placeholder "*****" so the PASSWORD key is always
                            // written.
                            if (password != null && !password.isEmpty()) {
                                map.put("PASSWORD", password);
                            } else {
                                map.put("PASSWORD", "*****");
                            }

                            map.put("CUSTOMERID", customerId);
                            map.put("AUTHURL", appServer);
                            map.put("TOKEN", json.getString("X-LW-AUTH-HEADER"));
                            map.put("SN", serial);

                            if (json.has("otpRecoverCode")) {
                                JSONArray recoverCodes = json.getJSONArray("otpRecoverCode");
                                // For codes ["a","b"] the builder reads "· a\n· b\n· "; cutting
                                // the last two characters leaves "· a\n· b\n". An empty array
                                // leaves "· ", which cuts to an empty string.
                                StringBuilder code = new StringBuilder();
                                code.append("· ");
                                for(int i = 0; i < recoverCodes.length(); i++) {
                                    code.append(recoverCodes.get(i)).append("\n· ");
                                }
                                if (code.length() != 0) {
                                    map.put("OTP_RECOVERY_CODE", code.substring(0,code.length() - 2));
                                }
                            }
                            // save to SharePreference
                            PreferenceUtil.saveToPreference(map);

                            TopPromptUtil.closePrompt();
                            // go next
                            Intent intent = new Intent();
                            // The build flag picks which main activity follows login.
                            if (BuildConfig.SUPPORT_APPEX) {
                                intent.setClass(getApplicationContext(), AppexMainActivity.class);
                            } else {
                                intent.setClass(getApplicationContext(), MainActivity.class);
                            }
                            startActivity(intent);
                            finish();
                            // The static LoginActivity reference is closed too, so Back from the
                            // main screen does not land on the login form.
                            if (LoginActivity.loginActivity != null) {
                                LoginActivity.loginActivity.finish();
                            }

                        } else {
                            btnVerify.stopLoading();
                            LogUtil.e(getString(R.string.authentication_result) + info);
                            TopPromptUtil.showError(OtpCodeVerify.this, R.string.error_3008_parse_json);
                        }
                    } catch (Exception ex) {
                        btnVerify.stopLoading();
                        LogUtil.e(getString(R.string.authentication_result) + info + " " + ex.getMessage());
                        TopPromptUtil.showError(OtpCodeVerify.this, R.string.error_3008_parse_json);
                    }
                } else if (result == AuthStatus.UNKNOWNHOST.getValue()) { // 无法解析主机名-无法登陆到服务器，请检查服务器地址
                    TopPromptUtil.showError(OtpCodeVerify.this, R.string.error_3018_cannot_resolve);
                } else if (result == AuthStatus.CONNECTERROR.getValue()) { // 无法连接到服务器，请检查服务器配置
                    TopPromptUtil.showError(OtpCodeVerify.this, R.string.error_3020_cannot_connect);
                } else if (result == AuthStatus.JSONERROR.getValue()) {  // JSON解析错误，请联系管理员
                    TopPromptUtil.showError(OtpCodeVerify.this, R.string.error_3008_parse_json);
                } else if (result == AuthStatus.TIMEOUT.getValue()) { // 连接超时
                    TopPromptUtil.showError(OtpCodeVerify.this, R.string.error_3001_conn_timeout);
                } else {
                    // Any result outside the four mapped network codes is logged with the user and
                    // customer, then routed by the text content of info.
                    LogUtil.d(getString(R.string.user_auth_result, result, username, customerId));
                    LogUtil.d(info);
                    // For UNKNOWNERROR the message template is filled with the code and the raw
                    // info; for other codes an empty info fills the same template with an empty
                    // string.
                    if (result == AuthStatus.UNKNOWNERROR.getValue()) {
                        String unknownError = getResources()
                                .getString(R.string.error_3007_unknow_error);
                        TopPromptUtil.showError(OtpCodeVerify.this,
                                String.format(unknownError, result, info));
                    } else {
                        if (info == null || info.length() == 0) {
                            String unknownError = getResources()
                                    .getString(R.string.error_3007_unknow_error);
                            TopPromptUtil.showError(OtpCodeVerify.this,
                                    String.format(unknownError, result, ""));
                        } else {
                            // Matched by substring, in order: info containing both "401" and
                            // "1108" takes the 401 branch. A 401 mentioning binding saves any
                            // recovery code HttpClient holds and opens the binding dialog for the
                            // temporary user and this device's serial.
                            if (info.contains("401")) {
                                if (info.contains("binding")){
                                    String otpRecoverCode = HttpClient.getRecoveryCode();
                                    if (otpRecoverCode != null && !otpRecoverCode.isEmpty()) {
                                        PreferenceUtil.setValue("OTP_RECOVERY_CODE", otpRecoverCode);
                                    }
                                    String user = HttpClient.getTmpUser();
                                    showBindingDlg(user, DeviceUtil.getSn(OtpCodeVerify.this));
                                } else {
                                    TopPromptUtil.showError(OtpCodeVerify.this,
                                            R.string.error_3023_login_again);
                                }
                            } else if (info.contains("1108")) {
                                // hand the result back to the calling activity
                                Intent intent = new Intent();
                                intent.putExtra("content", info);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            } else if (info.contains("1112")) {
                                Intent intent = new Intent();
                                intent.putExtra("content", info);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            } else {
                                // Any other non-empty info is shown to the user as it stands.
                                TopPromptUtil.showError(OtpCodeVerify.this, info);
                            }
                        }
                    }
                }

                // Every failure, including those that finish the screen, empties the six boxes and
                // puts focus back on box 1.
                if (result != 0) {
                    clearOtpCode();
                }
            }
        });
    }

    /**
     * Shows the binding prompt at 85 percent of screen width and, if the user chose copy, puts the
     * temporary user and serial on the clipboard when the dialog closes.
     */
    private void showBindingDlg(String tmpUser, String tmpSn) {
        BindPromptDialog bindDialog = new BindPromptDialog(OtpCodeVerify.this, tmpUser);
        Window dialogWindow = bindDialog.getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            DisplayMetrics d = getResources().getDisplayMetrics();
            lp.width = (int)(d.widthPixels * 0.85);
            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setAttributes(lp);
        }
        if (!isFinishing()) {
            try {
                bindDialog.show();
            } catch (WindowManager.BadTokenException e) {
                LogUtil.e(this.getString(R.string.bind_dlg_error, e.getMessage()));
            }
        }
        // The listener is attached after show(); dismissal needs user action, so it is in place
        // before the dialog can close.
        bindDialog.setOnDismissListener(new DialogInterface.OnDismissListener() { // listener for dialog dismiss
            @Override
            public void onDismiss(DialogInterface dialog) {
                BindPromptDialog dlg = (BindPromptDialog)dialog;
                if (dlg.copyItem) {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cm != null) {
                        // Clipboard text is the user, then the serial, each ending with a newline,
                        // for example "alice\nSN123\n".
                        cm.setPrimaryClip(ClipData.newPlainText("Label",
                                tmpUser  + "\n" + tmpSn + "\n"));
                    }
                }
            }
        });
    }

    @Override
    public void doWithChangePassword(boolean changePass) {

    }

    @Override
    public void doWithClientVersionLow(String errorMessage) {

    }

    /**
     * On status 200 the recovery dialog closes and OtpActivity starts in reset mode with this
     * screen's login data. The otpMiddleToken put into the Intent is the parameter from the reset
     * reply, not the field, so the new screen gets the new token and cipher.
     */
    @Override
    public void afterReset(int statusCode, String retInfo, String otpMiddleToken, String user, String cipher) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (statusCode == 200) {
                    recoverDialog.dismiss();

                    Intent intent = new Intent();
                    intent.putExtra("otpMiddleToken", otpMiddleToken);
                    intent.putExtra("otpkey", cipher);
                    intent.putExtra("user", user);
                    intent.putExtra("password", password);
                    intent.putExtra("url", url);
                    intent.putExtra("customerId", customerId);
                    intent.putExtra("reset", true);
                    intent.putExtra("identityProvider", identityProvider);
                    intent.setClass(getApplicationContext(), OtpActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    // On failure the dialog stays open with its spinner stopped, so the user can
                    // retry; errors map to prompts the same way as in doWithAuthResult.
                    recoverDialog.stopLoading();
                    if (statusCode == AuthStatus.UNKNOWNHOST.getValue()) { // 无法解析主机名-无法登陆到服务器，请检查服务器地址
                        TopPromptUtil.showError(OtpCodeVerify.this, R.string.error_3018_cannot_resolve);
                    } else if (statusCode == AuthStatus.CONNECTERROR.getValue()) { // 无法连接到服务器，请检查服务器配置
                        TopPromptUtil.showError(OtpCodeVerify.this, R.string.error_3020_cannot_connect);
                    } else if (statusCode == AuthStatus.JSONERROR.getValue()) {  // JSON解析错误，请联系管理员
                        TopPromptUtil.showError(OtpCodeVerify.this, R.string.error_3008_parse_json);
                    } else if (statusCode == AuthStatus.TIMEOUT.getValue()) { // 连接超时
                        TopPromptUtil.showError(OtpCodeVerify.this, R.string.error_3001_conn_timeout);
                    } else {
                        LogUtil.d(retInfo);
                        if (statusCode == AuthStatus.UNKNOWNERROR.getValue()) {
                            String unknownError = getResources()
                                    .getString(R.string.error_3007_unknow_error);
                            TopPromptUtil.showError(OtpCodeVerify.this,
                                    String.format(unknownError, statusCode, retInfo));
                        } else {
                            // A non-empty retInfo is shown as it stands; an empty or null one
                            // falls back to the unknown-error template with an empty detail.
                            if (retInfo != null && retInfo.length() != 0) {
                                TopPromptUtil.showError(OtpCodeVerify.this, retInfo);
                            } else {
                                String unknownError = getResources()
                                        .getString(R.string.error_3007_unknow_error);
                                TopPromptUtil.showError(OtpCodeVerify.this,
                                        String.format(unknownError, statusCode, ""));
                            }
                        }
                    }
                }
            }
        });
    }


    /**
     * Clearing each box sets off its text watcher, which moves focus backwards box by box; the
     * final requestFocus leaves the cursor on box 1 however those moves end.
     */
    private void clearOtpCode() {
        editText1.setText("");
        editText2.setText("");
        editText3.setText("");
        editText4.setText("");
        editText5.setText("");
        editText6.setText("");

        editText5.clearFocus();
        editText1.requestFocus();
    }
}
