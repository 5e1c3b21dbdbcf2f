/*
 * Lets the user change their login password. The three fields are checked locally, then the token
 * and auth URL stored in preferences are used to send the request through HttpClient, which
 * reports back through showResult. The result is handled on the UI thread. On success, or on a 401
 * whose text mentions a password, a dialog is shown whose dismissal returns to the main screen
 * with a "ChangePass" extra. Any other 401 returns there with "InvalidToken". HeartBeatRunable's
 * disable-401 flag is set before the request and cleared again on every non-200 result.
 */
package com.dalraria;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dalraria.enums.AuthStatus;
import com.dalraria.interfaces.DoWithChangePassword;
import com.dalraria.thread.HeartBeatRunable;
import com.dalraria.util.HttpClient;
import com.dalraria.util.LogUtil;
import com.dalraria.util.PreferenceUtil;
import com.dalraria.util.TopPromptUtil;

import java.util.Map;

public class ChangePasswordActivity extends BaseActivity implements DoWithChangePassword {
    private EditText editOldPassword;
    private EditText editNewPassword;
    private EditText editConfirmPassword;
    private Button buttonSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // 启动ChangePassword页面时，右上角不显示ActionBar默认标题，显示左侧返回按钮
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // 获取三个输入控件
        editOldPassword = findViewById(R.id.editOldPassword);
        editNewPassword = findViewById(R.id.editNewPassword);
        editConfirmPassword = findViewById(R.id.editConfirmPassword);

        // Each of the three watchers removes newline characters whenever the text changes, then
        // refreshes the save button's look. Calling setText inside onTextChanged fires the watcher
        // again, but the second pass finds no newline, so the recursion stops after one extra
        // call.
        editOldPassword.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                String tmp = editOldPassword.getText().toString();
                if (tmp.contains("\n")){
                    editOldPassword.setText(tmp.replace("\n", ""));
                }
            }
            public void afterTextChanged(Editable text) {
                updateBtnStatus();
            }
        });


        editNewPassword.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                String tmp = editNewPassword.getText().toString();
                if (tmp.contains("\n")){
                    editNewPassword.setText(tmp.replace("\n", ""));
                }
            }
            public void afterTextChanged(Editable text) {
                updateBtnStatus();
            }
        });

        editConfirmPassword.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                String tmp = editConfirmPassword.getText().toString();
                if (tmp.contains("\n")){
                    editConfirmPassword.setText(tmp.replace("\n",""));
                }
            }
            public void afterTextChanged(Editable text) {
                updateBtnStatus();
            }
        });

        buttonSave = findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 收起键盘
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden only when some view has focus and the input method
                // service is available.
                View view = getCurrentFocus();
                if (view != null && imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // Inputs are trimmed before any check, so leading or trailing spaces are neither
                // validated nor sent.
                String oldPwd = editOldPassword.getText().toString().trim();
                String newPwd = editNewPassword.getText().toString().trim();
                String confirmPwd = editConfirmPassword.getText().toString().trim();

                // Checks run in this order and stop at the first failure, with one error prompt
                // each: any empty field, then an old or new password longer than 64 characters,
                // then a new password that differs from the confirmation. The confirmation has no
                // length check of its own, because it must equal the new password to pass.
                if (oldPwd.isEmpty()) {
                    TopPromptUtil.showError(ChangePasswordActivity.this, R.string.require_old_password);
                    return;
                } else if (newPwd.isEmpty()) {
                    TopPromptUtil.showError(ChangePasswordActivity.this, R.string.require_new_password);
                    return;
                } else if (confirmPwd.isEmpty()) {
                    TopPromptUtil.showError(ChangePasswordActivity.this, R.string.require_confirm_password);
                    return;
                } else if (oldPwd.length() > 64) {
                    TopPromptUtil.showError(ChangePasswordActivity.this, R.string.invalid_old_password);
                    return;
                } else if (newPwd.length() > 64) {
                    TopPromptUtil.showError(ChangePasswordActivity.this, R.string.invalid_new_password);
                    return;
                } else if (newPwd.compareTo(confirmPwd) != 0) {
                    TopPromptUtil.showError(ChangePasswordActivity.this, R.string.password_not_match);
                    return;
                }

                // Both values default to an empty string, so a key missing from preferences leads
                // to the login-again prompt instead of a request.
                String token = "";
                String resetUrl;
                String authUrl = "";
                Map<String, String> map = PreferenceUtil.loadFromPreference();
                if (map.containsKey("TOKEN")) {
                    token = map.get("TOKEN");
                }
                if (map.containsKey("AUTHURL")) {
                    authUrl = map.get("AUTHURL");
                }

                if ("".equals(token) || "".equals(authUrl)){
                    TopPromptUtil.showError(ChangePasswordActivity.this, R.string.error_3009_login_again);
                    return;
                }

                // The reset endpoint replaces the last path segment of the auth URL. For example,
                // "a/b/login" becomes "a/b/resetpassword". A URL with no slash is used unchanged.
                int index = authUrl.lastIndexOf("/");
                if (index != -1){
                    resetUrl = authUrl.substring(0, index) + "/resetpassword";
                } else{
                    resetUrl = authUrl;
                }

                HttpClient aclient = new HttpClient(getApplicationContext());
                // The flag stays set when the result is 200 and is cleared by showResult for any
                // other code.
                HeartBeatRunable.setDisable401(true);
                // The activity itself is passed as the DoWithChangePassword callback, so the
                // outcome arrives in showResult.
                aclient.changePassword(resetUrl, oldPwd, newPwd, token, ChangePasswordActivity.this);
            }
        });
    }


    /**
     * Switches the save button between the active and disabled gradient backgrounds, depending on
     * whether all three trimmed fields are non-empty. The button stays clickable either way, which
     * is why the click handler repeats the empty checks.
     */
    private void updateBtnStatus() {
        String oldPwd = editOldPassword.getText().toString().trim();
        String newPwd = editNewPassword.getText().toString().trim();
        String confirmPwd = editConfirmPassword.getText().toString().trim();
        if (!TextUtils.isEmpty(oldPwd) && !TextUtils.isEmpty(newPwd) && !TextUtils.isEmpty(confirmPwd)) {
            buttonSave.setBackground(getDrawable(R.drawable.ic_gradient_round_btn));
        } else {
            buttonSave.setBackground(getDrawable(R.drawable.ic_gradient_round_disable_btn));
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // 点击返回按钮时，关闭ChangePwd页面
            finish();
        }
        // True is returned for every item, so none falls through to the default menu handling.
        return true;
    }

    @Override
    public void showResult(int code, String desc) {
        // All handling is posted with runOnUiThread, so the fields, prompts and dialogs are only
        // touched on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            if (code != 200){
                HeartBeatRunable.setDisable401(false);
            }
            // On success the fields are cleared and the self-change dialog is shown. Its dismissal
            // leads back to the main screen.
            if (code == 200){
                editOldPassword.setText("");
                editNewPassword.setText("");
                editConfirmPassword.setText("");
                createLogoutDlg(false);
            } else if (code == AuthStatus.TIMEOUT.getValue()){
                TopPromptUtil.showError(ChangePasswordActivity.this, R.string.error_3001_conn_timeout);
            } else if (code == AuthStatus.UNKNOWNHOST.getValue()) {
                TopPromptUtil.showError(ChangePasswordActivity.this, R.string.error_3018_cannot_resolve);
            } else if (desc!= null && desc.contains("401")){
                if (desc.contains("password")) {
                    createLogoutDlg(true);
                } else{
                    Intent intent = new Intent();
                    // BuildConfig.SUPPORT_APPEX selects AppexMainActivity or MainActivity as the
                    // screen to return to.
                    if (BuildConfig.SUPPORT_APPEX) {
                        intent.setClass(getApplicationContext(), AppexMainActivity.class);
                    } else {
                        intent.setClass(getApplicationContext(), MainActivity.class);
                    }
                    intent.putExtra("InvalidToken", "1");
                    startActivity(intent);
                    finish();
                }
            } else{
                TopPromptUtil.showError(ChangePasswordActivity.this, desc);
            }
            }
        });
    }

    /**
     * 创建重新登录弹出窗
     */
    private void createLogoutDlg(boolean is_orch){
        // When is_orch is true the message is orch_change_pass_sure; otherwise it is
        // self_change_pass_sure.
        ChangePassDialog dlg;
        if (is_orch){
            dlg = new ChangePassDialog(this, R.string.orch_change_pass_sure);
        } else{
            dlg = new ChangePassDialog(this, R.string.self_change_pass_sure);
        }

        Window dlgWindow = dlg.getWindow();
        if (dlgWindow != null) {
            WindowManager.LayoutParams params = dlgWindow.getAttributes();
            DisplayMetrics display = getResources().getDisplayMetrics();
            // The dialog is sized to 85% of the screen width, with height three fifths of that. On
            // a 1080-pixel-wide screen this gives 918 by 550 pixels, since 918 * 3 / 5 truncates
            // to 550.
            params.width = (int) (display.widthPixels * 0.85);
            params.height = params.width * 3 / 5;
            dlgWindow.setGravity(Gravity.CENTER);
            dlgWindow.setAttributes(params);
        }
        // If show throws a BadTokenException, it is logged instead of being propagated.
        try {
            dlg.show();
        } catch (android.view.WindowManager.BadTokenException e) {
            LogUtil.e(getString(R.string.prompt_dlg_error) + e.getMessage());
        }

        // On dismissal the listener opens the main screen with the "ChangePass" extra and finishes
        // this activity.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Intent intent = new Intent();
                if (BuildConfig.SUPPORT_APPEX) {
                    intent.setClass(getApplicationContext(), AppexMainActivity.class);
                } else {
                    intent.setClass(getApplicationContext(), MainActivity.class);
                }
                intent.putExtra("ChangePass", "1");
                startActivity(intent);
                finish();
            }
        });
    }
}
