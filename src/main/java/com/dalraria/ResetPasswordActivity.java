/*
 * Runs the reset-password screen, where the user types a new password twice and enters a code sent
 * to a phone or a mailbox. onCreate must call initIntent before initData, because initData reads
 * the phone, mailbox and rule flag that initIntent loads. Text watchers re-run verifyPWD1Rules,
 * verifyPWD2Rules and updateBtnStatus, which keep the validity flags that gate the confirm button.
 * Send-code and confirm clicks hand the shared handler to HttpClient, and HandlerCallback reads
 * each reply to start countdowns, count failed resets, show errors, or leave for login or the
 * previous screen.
 */
package com.dalraria;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalraria.entity.FirstPwdRuleArr;
import com.dalraria.entity.FirstPwdRuleDto;
import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.ResetPassPromptType;
import com.dalraria.util.HttpClient;
import com.dalraria.util.LogUtil;
import com.dalraria.util.PreferenceUtil;
import com.dalraria.util.TopPromptUtil;
import com.dalraria.view.LoadingButton;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class ResetPasswordActivity extends AppCompatActivity {
    private EditText editNewPass;
    private EditText editNewPassAgain;
    private TextView editNewPassTips;
    private TextView editNewPassAgainTips;
    private LoadingButton confirmBtn;
    private String customerId;
    private String username;
    private String url;
    /**
     * Set only by verifyPWD1Rules and verifyPWD2Rules; updateBtnStatus combines them with the
     * active code field into confirmBtnCorrect, which the confirm click checks before sending
     * anything.
     */
    private boolean newPassCorrect;
    private boolean newPassAgainCorrect;
    private boolean confirmBtnCorrect = false;
    /**
     * Cached once in initIntent; it chooses between regex rules and the plain 64-character limit,
     * and between the rule set's mismatch text and the string resource.
     */
    private boolean mHasNewPwdRule = false;
    private FirstPwdRuleArr pwdRule;

    private ImageView closePassword;
    private ImageView closePassword2;
    private EditText editAuthCodeP;
    private EditText editAuthCodeM;
    private TextView sendCodeBtnP;
    private TextView sendCodeBtnM;
    /**
     * Taken from the intent and passed unchanged to both the send-code and the reset request of
     * the matching channel.
     */
    private String phoneMiddleToken;
    private String mailboxMiddleToken;

    private PhoneTimeCount phoneCount;
    private MailTimeCount mailCount;
    /**
     * Every HttpClient call gets this handler, so all replies arrive in HandlerCallback on the
     * thread that built the activity.
     */
    private final Handler handler = new Handler(new HandlerCallback());
    /**
     * Countdown length in seconds, multiplied by 1000L to give the 60000 ms timer length.
     */
    private final int WAIT_TIMES = 60;
    private String phone;
    private String mailbox;
    private int resetPwdMethod;
    /**
     * Failed reset attempts per channel, sent with each reset request; HandlerCallback raises them
     * on non-network failures and sets them back to 0 after a successful code send on the same
     * channel.
     */
    private int resetPhoneTimes = 0;
    private int resetMailTimes = 0;
    private TextView verifyType;
    private TextView verifyUseType;
    private ImageView verifyTypeIv;
    private TextView verifyTypeTv;

    /**
     * 判断是否有新密码规则
     * @return
     */
    private boolean hasNewPwdRule(){
        // True only when a rule set was passed in and it reports rules; a missing "pwdRule" extra
        // gives null here and so false.
        if(pwdRule != null && pwdRule.hasNewPwdRule()) {
            return true;
        }

        return false;
    }

    /**
     * With show true the field gets the red border and msg is displayed; with show false the
     * border is restored and the tip is removed from layout (GONE), so msg is ignored.
     */
    private void showOrHideEditNewPassTips(boolean show, String msg){
        if (show){
            editNewPass.setBackgroundResource(R.drawable.rectangle_password_red);
            editNewPassTips.setText(msg);
            editNewPassTips.setVisibility(View.VISIBLE);
        } else {
            editNewPass.setBackgroundResource(R.drawable.rectangle_password);
            editNewPassTips.setVisibility(View.GONE);
        }
    }

    private void showOrHideEditNewPassAgainTips(boolean show, String msg) {
        if (show){
            editNewPassAgain.setBackgroundResource(R.drawable.rectangle_password_red);
            editNewPassAgainTips.setText(msg);
            editNewPassAgainTips.setVisibility(View.VISIBLE);
        } else {
            editNewPassAgain.setBackgroundResource(R.drawable.rectangle_password);
            editNewPassAgainTips.setVisibility(View.GONE);
        }
    }

    /**
     * The chosen channel is kept only in the text of verifyUseType: phone mode sets it to the "use
     * email" label and mail mode to the "use phone" label, which isPhoneVerify reads back.
     * hideUseType can only hide the link; nothing here makes it visible again.
     */
    private void switchVerifyTypeStatus(boolean switch2phone,boolean hideUseType) {
        if (switch2phone) {
            verifyType.setText(getResources().getString(R.string.verify_phone));
            verifyUseType.setText(getResources().getString(R.string.verify_use_email));
            verifyTypeIv.setImageResource(R.drawable.ic_phone_type);
            verifyTypeTv.setText(phone);
            findViewById(R.id.llAuthCodeP).setVisibility(View.VISIBLE);
            findViewById(R.id.llAuthCodeM).setVisibility(View.GONE);
        } else {
            verifyType.setText(getResources().getString(R.string.verify_email));
            verifyUseType.setText(getResources().getString(R.string.verify_use_phone));
            verifyTypeIv.setImageResource(R.drawable.ic_mail_type);
            verifyTypeTv.setText(mailbox);
            findViewById(R.id.llAuthCodeP).setVisibility(View.GONE);
            findViewById(R.id.llAuthCodeM).setVisibility(View.VISIBLE);
        }
        if (hideUseType) {
            verifyUseType.setVisibility(View.GONE);
        }
    }
    private boolean isPhoneVerify() {
        // True whenever the label is not the "use phone" text, that is after
        // switchVerifyTypeStatus(true, …), and false after switchVerifyTypeStatus(false, …).
        return !verifyUseType.getText().toString().trim().equals(getResources().getString(R.string.verify_use_phone));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        // Views must be found before listeners attach to them; updateBtnStatus runs last so the
        // button starts with the disabled look, since both password flags start false.
        initIntent();
        initView();
        initListener();
        initData();
        updateBtnStatus();
    }

    private void initData() {
        // Without a rule set the switch link is hidden here, and since switchVerifyTypeStatus
        // never shows it, the user cannot change channel even when both phone and mailbox are
        // known.
        if(!mHasNewPwdRule) {
            verifyUseType.setVisibility(View.GONE);
        }
        // Phone wins when both are present, leaving the switch link as it is; with only one, that
        // channel is shown and the link hidden. With neither, no branch runs and the code panels
        // keep their layout state.
        if(!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(mailbox)) {
            enableCodeBtn(true, true);
            switchVerifyTypeStatus(true,false);
        } else if (!TextUtils.isEmpty(phone)) {
            enableCodeBtn(true, true);
            switchVerifyTypeStatus(true,true);
        } else if (!TextUtils.isEmpty(mailbox)) {
            enableCodeBtn(true, false);
            switchVerifyTypeStatus(false,true);
        }
    }

    private void initIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("url");
            customerId = intent.getStringExtra("customerId");
            username = intent.getStringExtra("username");
            resetPwdMethod = intent.getIntExtra("resetPwdMethod", -1);
            phoneMiddleToken = intent.getStringExtra("phoneMiddleToken");
            mailboxMiddleToken = intent.getStringExtra("mailboxMiddleToken");
            phone = intent.getStringExtra("phone");
            mailbox = intent.getStringExtra("mailbox");
            // A missing extra gives null, which hasNewPwdRule treats as no rules.
            pwdRule = (FirstPwdRuleArr) intent.getSerializableExtra("pwdRule");
            mHasNewPwdRule = hasNewPwdRule();
        }
    }

    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); // 显示返回
            actionBar.setDisplayShowTitleEnabled(false); // 不显示title
        }
        editNewPass = findViewById(R.id.editTextPassword);
        editNewPassAgain = findViewById(R.id.editTextPassword2);
        confirmBtn = findViewById(R.id.submit);

        editAuthCodeP = findViewById(R.id.editAuthCodeP);
        editAuthCodeM = findViewById(R.id.editAuthCodeM);
        sendCodeBtnP = findViewById(R.id.sendcodeP);
        sendCodeBtnM = findViewById(R.id.sendcodeM);
        editNewPassTips = findViewById(R.id.editTextPasswordTips);
        editNewPassAgainTips = findViewById(R.id.editTextPassword2Tips);
        closePassword = findViewById(R.id.ClosePassword);
        closePassword2 = findViewById(R.id.ClosePassword2);
        // The clear buttons start hidden; the verify methods show each one once its field has
        // text.
        closePassword.setVisibility(View.GONE);
        closePassword2.setVisibility(View.GONE);
        verifyType = findViewById(R.id.verify_type);
        verifyUseType = findViewById(R.id.verify_use_type);
        verifyTypeIv = findViewById(R.id.verify_type_iv);
        verifyTypeTv = findViewById(R.id.verify_type_tv);
        verifyTypeTv = findViewById(R.id.verify_type_tv);
    }

    private void initListener() {
        closePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editNewPass.setText("");
            }
        });

        closePassword2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editNewPassAgain.setText("");
            }
        });

        verifyUseType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the channel, then recomputes the button because verifyCorrect looks at
                // the newly visible code field: a code typed for phone does not count after
                // switching to an empty mail field.
                if (isPhoneVerify()) {
                    switchVerifyTypeStatus(false, false);
                } else {
                    switchVerifyTypeStatus(true, false);
                }
                updateBtnStatus();
            }
        });

        editNewPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit of the first field re-validates it, and through it the confirmation
                // field.
                verifyPWD1Rules();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        editNewPassAgain.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                verifyPWD2Rules();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        editAuthCodeP.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateBtnStatus();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        editAuthCodeM.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateBtnStatus();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a request is pending the button is loading and further clicks return here;
                // HandlerCallback stops the loading state.
                if (confirmBtn.isLoading()) {
                    return;
                }
                if (!confirmBtnCorrect) {
                    LogUtil.d("the reset password button is not clickable");
                    return;
                }
                String pwd1 = editNewPass.getText().toString().trim();
                boolean isPhone = isPhoneVerify();
                // The code comes from the active channel's field. The button only needs it
                // non-empty, but the request needs exactly 6 characters after trimming, so "12345"
                // enables the button yet stops here with invalid_auth.
                String authCode = isPhone ? editAuthCodeP.getText().toString().trim() : editAuthCodeM.getText().toString().trim();
                if ((authCode.length() != 6)) {
                    TopPromptUtil.showError(ResetPasswordActivity.this, R.string.invalid_auth);
                    return;
                } else {
                    confirmBtn.startLoading();
                    HttpClient httpClient = new HttpClient(getApplicationContext());
                    if (isPhone) {
                        // Phone requests send the phone, true, the phone token and the phone
                        // failure count; mail requests send the mailbox counterparts. pwd1 is the
                        // trimmed text that was validated.
                        httpClient.resetPassword(url, phone, true, customerId, username, pwd1, authCode, phoneMiddleToken, resetPhoneTimes, handler);
                    } else {
                        httpClient.resetPassword(url, mailbox, false, customerId, username, pwd1, authCode, mailboxMiddleToken, resetMailTimes, handler);
                    }
                }
            }
        });

        sendCodeBtnP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HttpClient httpClient = new HttpClient(getApplicationContext());
                // The button is greyed before the request and stays so until a success reply
                // starts the countdown or a failure reply re-enables it; its text is unchanged
                // until the first tick.
                enableCodeBtn(false, true);
                httpClient.resetPassCheckUser(url, customerId, username, phone, true, phoneMiddleToken, handler, true);
            }
        });
        sendCodeBtnM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HttpClient httpClient = new HttpClient(getApplicationContext());
                enableCodeBtn(false, false);
                httpClient.resetPassCheckUser(url, customerId, username, mailbox, false, mailboxMiddleToken, handler, true);
            }
        });
    }

    /**
     * 对第一个密码进行规则校验
     */
    private void verifyPWD1Rules() {
        // Trimmed, so leading and trailing spaces never count: "  ab " is checked and later sent
        // as "ab".
        String password = editNewPass.getText().toString().trim();
        if (!TextUtils.isEmpty(password)) {
            closePassword.setVisibility(View.VISIBLE);
        } else {
            closePassword.setVisibility(View.GONE);
        }

        // An empty first field shows the enter_pwd tip and does not re-check the confirmation
        // field.
        if (TextUtils.isEmpty(password)){
            newPassCorrect = false;
            String str = getResources().getString(R.string.enter_pwd);
            showOrHideEditNewPassTips(true, str);
        } else {
            // 根据密码规则校验
            if (mHasNewPwdRule) {
                ArrayList<FirstPwdRuleDto> arr = pwdRule.getRuleArr();
                // Each regex must match the whole password (Pattern.matches). The loop stops at
                // the first failing rule and shows its clientName. With rules A and B and a
                // password failing only B, A sets the flag true and hides the tip, then B sets it
                // false and shows B's name. An empty list leaves the flag and tip unchanged.
                for (int i = 0; i < arr.size(); i++) {
                    FirstPwdRuleDto pwdRule = arr.get(i);
                    String strRule = pwdRule.getPwdRegularStr();
                    if (!Pattern.matches(strRule, password)) {
                        newPassCorrect = false;
                        showOrHideEditNewPassTips(true, pwdRule.getClientName()); // 用clientName提示
                        break;
                    } else {
                        newPassCorrect = true;
                        showOrHideEditNewPassTips(false, "");
                    }
                }
            } else {
                // 没有密码规则时只限制密码长度
                boolean correct = password.length() <= 64;
                if (!correct) {
                    newPassCorrect = false;
                    showOrHideEditNewPassTips(true,
                            getResources().getString(R.string.error_3006_invalid_password));
                } else {
                    newPassCorrect = true;
                    showOrHideEditNewPassTips(false, "");
                }
            }
            // Re-checks the confirmation so editing the first field updates the match: with both
            // "abc", changing the first to "abcd" makes newPassAgainCorrect false.
            verifyPWD2Rules();
        }
        updateBtnStatus();
    }

    /**
     * 对第二个密码进行规则校验
     */
    private void verifyPWD2Rules() {
        // Both sides are trimmed before the equality check, so "abc " matches "abc".
        String password = editNewPass.getText().toString().trim();
        String password2 = editNewPassAgain.getText().toString().trim();
        if (!TextUtils.isEmpty(password2)) {
            closePassword2.setVisibility(View.VISIBLE);
        } else {
            closePassword2.setVisibility(View.GONE);
        }

        // An empty confirmation is invalid but shows no tip, unlike an empty first field.
        if (TextUtils.isEmpty(password2)) {
            showOrHideEditNewPassAgainTips(false,"");
            newPassAgainCorrect = false;
        } else {
            if(!password.equals(password2)) {
                newPassAgainCorrect = false;
                if (mHasNewPwdRule) {
                    showOrHideEditNewPassAgainTips(true, pwdRule.getConfirmPwdSame());
                } else {
                    showOrHideEditNewPassAgainTips(true,
                            getResources().getString(R.string.IDS_PASSWORD_NOT_MATCH));
                }
            } else {
                newPassAgainCorrect = true;
                showOrHideEditNewPassAgainTips(false, "");
            }
        }
        updateBtnStatus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item; only the home arrow closes the screen.
        return true;
    }

    private void updateBtnStatus() {
        // Only non-emptiness of the active channel's code is checked here; the 6-character rule is
        // applied on click.
        boolean verifyCorrect = isPhoneVerify() ? !TextUtils.isEmpty(editAuthCodeP.getText().toString().trim()) : !TextUtils.isEmpty(editAuthCodeM.getText().toString().trim());
        if (newPassCorrect && newPassAgainCorrect && verifyCorrect) {
            confirmBtn.setBackground(getDrawable(R.drawable.ic_gradient_round_btn));
            confirmBtnCorrect = true;
        } else {
            confirmBtn.setBackground(getDrawable(R.drawable.ic_gradient_round_disable_btn));
            confirmBtnCorrect = false;
        }
    }

    /**
     * 设置验证码按钮的样式
     * @param enable   true: 可点击; false: 置灰不可点击
     * @param isPhone  true: 手机验证码按钮; false: 邮箱验证码按钮
     */
    private void enableCodeBtn(boolean enable, boolean isPhone) {
        // Enabling cancels that channel's running countdown and restores the send_code text, which
        // is how onFinish and failed sends reset the button. Disabling changes only clickability
        // and colour, not the text.
        if (enable) {
            if (isPhone) {
                cancelPhoneTime();
                sendCodeBtnP.setClickable(true);
                sendCodeBtnP.setTextColor(getResources().getColor(R.color.mainColor));
                sendCodeBtnP.setText(R.string.send_code);
            } else {
                cancelMailTime();
                sendCodeBtnM.setClickable(true);
                sendCodeBtnM.setTextColor(getResources().getColor(R.color.mainColor));
                sendCodeBtnM.setText(R.string.send_code);
            }
        } else {
            if (isPhone) {
                sendCodeBtnP.setClickable(false);
                sendCodeBtnP.setTextColor(getResources().getColor(R.color.versionTitle));
            } else {
                sendCodeBtnM.setClickable(false);
                sendCodeBtnM.setTextColor(getResources().getColor(R.color.versionTitle));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels both timers so no later tick or onFinish touches this activity's views after it
        // is destroyed.
        cancelPhoneTime();
        cancelMailTime();
        super.onDestroy();
    }

    private void cancelPhoneTime() {
        // Nulling the field lets a new timer be created and makes repeated calls do nothing.
        if (phoneCount != null) {
            phoneCount.cancel();
            phoneCount = null;
        }
    }

    private void cancelMailTime() {
        if (mailCount != null) {
            mailCount.cancel();
            mailCount = null;
        }
    }

    private void showDlg(ResetPassPromptType showType) {
        ResetPassDialog dlg;
        // Any type other than RESET_SUCCESS shows the sms_limit text.
        if (showType == ResetPassPromptType.RESET_SUCCESS) {
            dlg = new ResetPassDialog(ResetPasswordActivity.this, R.string.reset_pass_ok);
        } else {
            dlg = new ResetPassDialog(ResetPasswordActivity.this, R.string.sms_limit);
        }
        Window dialogWindow = dlg.getWindow();
        if (dialogWindow != null) {
            DisplayMetrics d = getResources().getDisplayMetrics(); // 获取屏幕尺寸
            WindowManager.LayoutParams p = dialogWindow.getAttributes();
            // 85% of the screen width, truncated by the int cast: 1080 px gives 918 px.
            p.width = (int) (d.widthPixels * 0.85);
            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setAttributes(p);
        }

        // The dialog is shown only while the activity is not finishing; a BadTokenException is
        // logged rather than thrown.
        if (!isFinishing()) {
            try {
                dlg.show();
            } catch (WindowManager.BadTokenException e) {
                LogUtil.e(getString(R.string.bind_dlg_error, e.getMessage()));
            }
        }
        // The listener is attached whether or not show succeeded; dismissing either dialog type
        // clears the stored password and url and opens LoginActivity with ChangePass "1", then
        // closes this screen.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // 关闭对话框后清除密码并返回登录界面
                PreferenceUtil.clearPasswordAndUrl();
                Intent intent = new Intent();
                intent.putExtra("ChangePass", "1");
                intent.setClass(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /*
     * 60S倒计时
     */
    private class PhoneTimeCount extends CountDownTimer {
        private PhoneTimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) { // 按钮上实时显示还剩时间
            // Integer division: 59999 ms gives 59 and 999 ms gives 0, so the last second keeps the
            // previous text until onFinish.
            long second = millisUntilFinished / 1000; // 毫秒->秒
            if (second > 0.1) { // 剩余0秒时不显示
                String msg = getString(R.string.send_code_time, second);
                sendCodeBtnP.setText(msg);
            }
        }

        @Override
        public void onFinish() { // 计时完毕时触发
            // Re-enables through enableCodeBtn, which cancels this finished timer and nulls
            // phoneCount.
            enableCodeBtn(true, true);
        }
    }

    private class MailTimeCount extends CountDownTimer {
        private MailTimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) { // 按钮上实时显示还剩时间
            // Same arithmetic as the phone timer, written to the mail button.
            long second = millisUntilFinished / 1000; // 毫秒->秒
            if (second > 0.1) { // 剩余0秒时不显示
                String msg = getString(R.string.send_code_time, second);
                sendCodeBtnM.setText(msg);
            }
        }

        @Override
        public void onFinish() { // 计时完毕时触发
            // Re-enables the mail button and nulls mailCount through cancelMailTime.
            enableCodeBtn(true, false);
        }
    }

    private class HandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            confirmBtn.stopLoading();
            // Every reply from HttpClient lands here; the loading spinner on the confirm button is
            // stopped first, for any message, so a send-code reply also stops it. Only
            // MSG_RESET_PASSWORD is handled; other messages are swallowed and still return true.
            if (msg.what == HttpClient.MSG_RESET_PASSWORD) {
                Bundle data = msg.getData();
                // When "type" is absent it stays "", so neither type branch below applies.
                int code = data.getInt("code");
                String content = data.getString("content");
                String type = "";
                if (data.containsKey("type")) {
                    type = data.getString("type");
                }
                if(code == 200) {
                    if("SEND_SMS".equals(type)) {
                        // isPhone tells which channel's code was sent; clearing that code field
                        // fires its text watcher, which disables confirm if that channel is
                        // active.
                        boolean isPhone = data.getBoolean("isPhone");
                        if (isPhone) {
                            editAuthCodeP.setText("");
                            TopPromptUtil.showSuccess(ResetPasswordActivity.this, R.string.sms_password_ok);
                            LogUtil.d(getString(R.string.sms_password_ok));
                        }else {
                            editAuthCodeM.setText("");
                            TopPromptUtil.showSuccess(ResetPasswordActivity.this, R.string.email_password_ok);
                            LogUtil.d(getString(R.string.email_password_ok));
                        }

                        if (isPhone) {
                            // A successful send resets the failure count; any running countdown is
                            // cancelled before a new 60 s timer with 1 s ticks starts, so two
                            // sends never leave two timers running.
                            resetPhoneTimes = 0;
                            // 取消之前的倒计时后重新计时
                            cancelPhoneTime();
                            phoneCount = new PhoneTimeCount(WAIT_TIMES * 1000L, 1000);
                            phoneCount.start();
                        } else {
                            resetMailTimes = 0;
                            cancelMailTime();
                            mailCount = new MailTimeCount(WAIT_TIMES * 1000L, 1000);
                            mailCount.start();
                        }
                    } else if ("RESET_PASSWORD".equals(type)) {
                        LogUtil.d(getString(R.string.reset_pass_ok_log));
                        // Success leads to the dialog, whose dismissal returns to login.
                        showDlg(ResetPassPromptType.RESET_SUCCESS);
                    }
                } else {
                    // A failed send re-enables that channel's button at once, with no countdown,
                    // so the user can retry.
                    if(type.equals("SEND_SMS")) {
                        boolean isPhone = data.getBoolean("isPhone");
                        enableCodeBtn(true, isPhone);
                    }
                    // Transport and parse failures map to fixed messages and are not counted as
                    // failed resets.
                    if (code == AuthStatus.UNKNOWNHOST.getValue()) {
                        TopPromptUtil.showError(ResetPasswordActivity.this, R.string.error_3018_cannot_resolve);
                    } else if (code == AuthStatus.CONNECTERROR.getValue()){
                        TopPromptUtil.showError(ResetPasswordActivity.this, R.string.error_3020_cannot_connect);
                    } else if (code == AuthStatus.TIMEOUT.getValue()) {
                        TopPromptUtil.showError(ResetPasswordActivity.this, R.string.error_3001_conn_timeout);
                    } else if (code == AuthStatus.JSONERROR.getValue()) {
                        TopPromptUtil.showError(ResetPasswordActivity.this, R.string.error_3008_parse_json);
                    } else if (code == AuthStatus.UNKNOWNERROR.getValue()) {
                        String unknownError = getResources().getString(R.string.error_3007_unknow_error);
                        // The unknown-error text is formatted with the numeric code and the server
                        // content.
                        TopPromptUtil.showError(ResetPasswordActivity.this, String.format(unknownError, code, content));
                    } else {
                        // 特殊返回码，带结果返回上一个界面
                        if (content != null && !content.isEmpty()) {
                            // Content holding any of these five codes ends the screen with
                            // RESULT_OK and hands the content back to the caller; "3012" opens the
                            // sms-limit dialog, which leads to login on dismiss; other content is
                            // shown as-is.
                            if (content.contains("1043") || content.contains("1055") ||
                                    content.contains("1048") || content.contains("1059") ||
                                    content.contains("1060")) {
                                Intent intent = new Intent();
                                intent.putExtra("content", content);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else if(content.contains("3012")){
                                showDlg(ResetPassPromptType.SMS_lIMIT);
                            } else {
                                TopPromptUtil.showError(ResetPasswordActivity.this, content);
                            }
                        } else {
                            String msgContent = getApplicationContext().getResources().getString(R.string.error_3007_unknow_error);
                            TopPromptUtil.showError(ResetPasswordActivity.this, String.format(msgContent, code, ""));
                        }
                        // Only failures reaching this branch count: a rejected phone reset raises
                        // resetPhoneTimes from 0 to 1, and that value goes with the next phone
                        // reset request.
                        if (type.equals("RESET_PASSWORD")) {
                            boolean isPhone = data.getBoolean("isPhone");
                            if (isPhone) {
                                resetPhoneTimes++;
                            } else {
                                resetMailTimes++;
                            }
                        }
                    }
                }
            }
            // Returning true marks every message as handled by this callback.
            return true;
        }
    }
}
