/*
 * Runs the sign-in screen. It fills the form from saved preference values, picks one of the four
 * layouts that ChangeLoginUICtls knows, checks the customer ID and credentials, and passes them to
 * HttpClient.validateUser with this instance as the callback. Results come back through the
 * callbacks it implements (doWithAuthResult, showDlg, showPrivacy, doWithClientVersionLow and
 * doWithChangePassword); all but showPrivacy do their UI work inside runOnUiThread. Those
 * callbacks store the new token and open the main screen, route to OTP, SMS, binding or privacy
 * screens, switch layout, or show an error. m_UIStyle, m_ManualAuth, changePass and the buttons'
 * loading state (set by EnableBtn) are shared by the click handlers, text watchers and callbacks.
 * A browser redirect that arrives through onNewIntent continues third-party sign-in.
 */
package com.dalraria;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.dalraria.entity.SMSDlgParam;
import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.AuthStep;
import com.dalraria.enums.LoginUIStyle;
import com.dalraria.interfaces.DoWithAuthResult;
import com.dalraria.interfaces.DoWithPrivacyVersion;
import com.dalraria.interfaces.DoWithUpgradeResult;
import com.dalraria.param.ValidateUserParam;
import com.dalraria.upgrade.BaseUpgradeDialog;
import com.dalraria.upgrade.UpgradeDialogFactory;
import com.dalraria.util.DeviceUtil;
import com.dalraria.util.HttpClient;
import com.dalraria.util.LogUtil;
import com.dalraria.util.OAuthUtil;
import com.dalraria.util.PackageUtil;
import com.dalraria.util.PreferenceUtil;
import com.dalraria.util.ToolUtil;
import com.dalraria.util.TopPromptUtil;
import com.dalraria.view.LoadingButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements the three callback interfaces so that one instance both starts a request and receives
 * its outcome; login passes this in three argument positions of validateUser.
 */
public class LoginActivity extends BaseActivity implements DoWithAuthResult, DoWithPrivacyVersion, DoWithUpgradeResult {
    private TextView textCustomerId;
    private EditText editPassword;
    private ImageButton btnBack;
    private EditText editUsername;
    private LoadingButton btnContinue;
    private ImageButton btnSwitch;
    private ImageView viewKey;
    private TextView textBrowser;
    private ImageView viewCustomerId;
    private EditText editCustomerId;
    private LoadingButton btnLogin;
    /**
     * SMS verification dialog currently on screen, or null. onResume rebuilds it from its
     * parameters, and each dismiss listener nulls it only if it still refers to the dialog being
     * dismissed.
     */
    private SmsAuthDialog dlg;
    /**
     * Parameters of the last SMS dialog, read back from it so that onResume can build an equal
     * dialog.
     */
    private SMSDlgParam param;
    private VersionLowDialog lowDialog;
    /**
     * Delay in milliseconds (30 seconds) before continueLoginOperation's slow-network warning
     * appears, unless a callback cancels it first.
     */
    private final int LOGIN_TIMEOUT_WARNING = 30000;
    /**
     * Delay in milliseconds (5 seconds) that doWithAuthResult waits before stopping the spinners
     * after a result of 0 or OPEN_BROWSER, so the buttons stay busy while the next screen or the
     * browser opens.
     */
    private final int BTN_ENABLE_TIMER= 5000;
    /**
     * Created anew by each continueLoginOperation. doWithAuthResult, showPrivacy, showDlg and
     * onDestroy remove its callbacks and null it, so the warning appears only if none of them runs
     * within LOGIN_TIMEOUT_WARNING.
     */
    private Handler timerOutWarningHandler;
    /**
     * True from the moment an SMS dialog is shown until one reports isClosedNormal(). While it is
     * true, onResume recreates the dialog.
     */
    private Boolean smsAuthDlgShow = false;
    /**
     * Becomes true when the password field differs from the saved password, or after the watchers
     * clear it. It goes to validateUser and is reset only after a successful token login.
     */
    private boolean changePass = false;
    /**
     * Latches to true once the password field has been empty, so the customer-ID and username
     * watchers wipe a saved password at most once. Nothing in this class sets it back to false.
     */
    private boolean emptyPass = false;
    private TextView forgetPass;
    /**
     * Holds the delayed EnableBtn(true) posted by doWithAuthResult. onDestroy removes it so it
     * cannot touch the views after the activity is gone.
     */
    private final Handler btnEnableHandle = new Handler();

    /**
     * Must be true for parseAuth2ReturnUrl to act on a redirect. That method clears it, so a
     * second delivery of the same redirect is ignored; this class never sets it to true itself.
     */
    public static volatile boolean m_ReceiveBrowserReturn;
    private HttpClient httpClient;
    private String mDes;
    private String mNewVersion;
    private String downloadUrl;
    /**
     * Static handle to the live instance. It is set only on the path that shows the form, not on
     * first run or brought-to-front exits, and onDestroy clears it.
     */
    public static LoginActivity loginActivity;
    /**
     * Selects which controls ChangeLoginUICtls shows, which button EnableBtn spins, and which
     * checks login applies. It is volatile because callbacks and click handlers both write it.
     */
    private volatile LoginUIStyle m_UIStyle;
    /**
     * True when the user started the request by tapping a button, or when the IsManual extra says
     * so. Every call to doWithAuthResult resets it to false, and it is passed to validateUser and
     * to the privacy screen.
     */
    private boolean m_ManualAuth = false;
    /**
     * Read from preferences in onCreate. SetUIStyle and autoLogin use it to choose between the
     * customer-ID-first flow and saved username/password login.
     */
    private boolean m_OuterAuth;
    /**
     * Whether the forgot-password link may appear in the two username layouts. The constructor
     * seeds it from preferences, and doWithChangePassword and CHANGE_LOGIN_UI results overwrite
     * it.
     */
    private boolean showForgetPassword;

    public LoginActivity ()
    {
        // Runs at construction, before onCreate, so ChangeLoginUICtls already has a value the
        // first time it applies the layout.
        showForgetPassword = PreferenceUtil.IsEnableForgetPassword();

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Intent flags decide whether this launch should build the screen at all.
        int flag = getIntent().getFlags();

        // A launch that only brought an existing task to the front closes this new instance at
        // once, before any view or preference work.
        if ((flag & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        // Stays true only if neither InvalidToken nor ChangePass is present. Only then are the
        // bundled asset files copied into internal storage further down.
        boolean sign = true;

        // The saved AUTHURL and TOKEN are read before clearPasswordAndUrl runs, so the sign-out
        // request still has them.
        boolean needSignOut = getIntent().hasExtra("NeedSignOut");
        // sign out from the server with the saved token
        if(needSignOut) {
            Map<String, String> data = PreferenceUtil.loadFromPreference();
            String authUrl = "";
            if(data.containsKey("AUTHURL") ) {
                authUrl = data.get("AUTHURL");
            }
            String token = "";
            if( data.containsKey("TOKEN")) {
                token = data.get("TOKEN");
            }
            // Only a stored null stops this step. An absent key leaves an empty string and carries
            // on, and the return leaves onCreate before any view is wired.
            if(authUrl == null || token == null) {
                return;
            }

            // The last path segment is replaced to form the sign-out URL; for example "a/b/auth"
            // becomes "a/b/signout". Without any slash the value is used unchanged.
            int i = authUrl.lastIndexOf("/");
            if( i != -1 ){
                authUrl = authUrl.substring(0, i);
                authUrl += "/signout";
            }
            PreferenceUtil.clearPasswordAndUrl();
            HttpClient client = new HttpClient(this);
            client.logout(authUrl, token);
        }

        // Start login page from 'handle auth fail'
        if(getIntent().hasExtra("InvalidToken")) {
            TopPromptUtil.showError(this, R.string.error_3023_login_again);
            sign = false;
        }

        // Skip asset initialization
        if(getIntent().hasExtra("ChangePass")) {
            sign = false;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();

        // logo: half the screen width, 235:39 aspect ratio
        ImageView logo = findViewById(R.id.imageView);
        if (null != logo) {
            ViewGroup.LayoutParams params = logo.getLayoutParams();
            // On a 1080-pixel-wide screen this gives width 540 and height 540*39/235 = 89 after
            // integer division.
            params.width = dm.widthPixels / 2;
            params.height = ( params.width * 39 ) / (235);
            logo.requestLayout();
        }
        httpClient = new HttpClient(this);
        // On first run the privacy screen opens instead and this activity finishes, so none of the
        // form setup below happens.
        if(PreferenceUtil.IsFirstRunning()) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), PrivacyActivity.class);
            startActivity(intent);
            finish();
        }

        else
        {

            CustomApplication.initBugly(getApplicationContext());
            editCustomerId = findViewById(R.id.customer);
            Drawable drawable = null;
            if (BuildConfig.SUPPORT_APPEX) {
                drawable = getResources().getDrawable(R.drawable.ic_customer_us);
            } else {
                drawable = getResources().getDrawable(R.drawable.ic_customer);
            }
            // setCompoundDrawables draws nothing unless the drawable has bounds, hence the
            // explicit bounds from its minimum size.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            editCustomerId.setCompoundDrawables(drawable, null, null, null);
            editUsername = findViewById(R.id.username);
            editPassword = findViewById(R.id.password);
            btnLogin = findViewById(R.id.login);
            btnContinue = findViewById(R.id.btnContinue);
            btnBack = findViewById(R.id.btnBack);
            viewCustomerId = findViewById(R.id.imageCustomer);
            if (BuildConfig.SUPPORT_APPEX) {
                viewCustomerId.setImageResource(R.drawable.ic_customer_us);
            } else {
                viewCustomerId.setImageResource(R.drawable.ic_customer);
            }
            textCustomerId = findViewById(R.id.customerReadonly);
            btnSwitch = findViewById(R.id.btnSwitch);
            viewKey = findViewById(R.id.imagekey);
            textBrowser = findViewById(R.id.textBrowser);
            forgetPass = findViewById(R.id.forgetPassword);

            // On screens 480 pixels tall or less, the padding and margins of the three inputs are
            // trimmed so the form fits.
            if(dm.heightPixels<=480)
            {
                editCustomerId.setPadding(0,0,0,5);
                editPassword.setPadding(0,0,0,5);
                editUsername.setPadding(0,0,0,5);
                LinearLayout.LayoutParams customer = (LinearLayout.LayoutParams)editCustomerId.getLayoutParams();
                customer.setMargins(0,0,0,0);
                LinearLayout.LayoutParams pwd = (LinearLayout.LayoutParams)editPassword.getLayoutParams();
                pwd.setMargins(0,0,0,5);
                LinearLayout.LayoutParams user = (LinearLayout.LayoutParams)editUsername.getLayoutParams();
                user.setMargins(0,0,0,0);
            }

            // Inputs and buttons take three quarters of the screen width, applied through their
            // existing layout params and then requestLayout.
            editCustomerId.getLayoutParams().width = (dm.widthPixels*3/4);
            editPassword.getLayoutParams().width = (dm.widthPixels*3/4);
            editUsername.getLayoutParams().width = (dm.widthPixels*3/4);
            btnLogin.getLayoutParams().width = ( dm.widthPixels * 3 ) / 4;
            // Button height keeps a 310:47 ratio. For a 1080-pixel screen the width is 810 and the
            // height is 810*47/310 = 122.
            btnLogin.getLayoutParams().height = (btnLogin.getLayoutParams().width * 47 / (310));
            btnContinue.getLayoutParams().width = ( dm.widthPixels * 3 ) / 4;
            // The continue button's height is computed from the login button's width, which has
            // the same value set just above.
            btnContinue.getLayoutParams().height = (btnLogin.getLayoutParams().width * 47 / (310));
            editCustomerId.requestLayout();
            editPassword.requestLayout();
            editUsername.requestLayout();
            btnLogin.requestLayout();
            btnContinue.requestLayout();


            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // EnableBtn(false) starts the spinner, so a second tap during a request
                    // returns here instead of sending another one.
                    if(btnLogin.isLoading())
                    {
                        return ;
                    }
                    // Start validation of customer id
                    EnableBtn(false);
                    String customerIdInput = editCustomerId.getText().toString().trim();
                    String passwordInput = editPassword.getText().toString().trim();
                    String usernameInput = editUsername.getText().toString().trim();
                    // The stored token goes along with the typed values. An empty string is used
                    // when none was saved.
                    String token = PreferenceUtil.getValue("TOKEN", "");
                    Map<String, String> data = new HashMap<>();
                    data.put("USERNAME", usernameInput);
                    data.put("CUSTOMERID", customerIdInput);
                    // Username and customer ID are saved before validation. The text watchers
                    // compare against these saved values to decide when to clear a saved password.
                    PreferenceUtil.saveToPreference(data);

                    //Manual login
                    m_ManualAuth = true;
                    // A null authUrl is passed for manual sign-in; only autoLogin passes a stored
                    // URL.
                    login(customerIdInput, passwordInput, usernameInput, null, token);
                }
            });

            btnContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(btnContinue.isLoading())
                    {
                        return ;
                    }

                    EnableBtn(false);
                    String customerIdInput = editCustomerId.getText().toString().trim();
                    String passwordInput = editPassword.getText().toString().trim();
                    String usernameInput = editUsername.getText().toString().trim();
                    String token = PreferenceUtil.getValue("TOKEN", "");
                    //update UI
                    textCustomerId.setText(customerIdInput);
                    // The continue path does not save anything first. It copies the customer ID
                    // into the read-only label that the username layouts show.
                    m_ManualAuth = true;
                    // hide keyboard if showing after click the button
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        View focusView = getCurrentFocus();
                        if (focusView != null) {
                            inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                        }
                    }

                    // Same validation path as the login button. In CUSTOMER_UI the username and
                    // password checks in login are skipped.
                    login(customerIdInput, passwordInput, usernameInput, null, token);
                }
            });

            btnSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Switching layouts is refused while either button spins, so m_UIStyle cannot
                    // change under a running request.
                    boolean isLoading = btnContinue.isLoading() || btnLogin.isLoading();
                    if (isLoading) {
                        return;
                    }
                    // Toggles between the two mixed layouts. The switch icon shows the key variant
                    // in MIX_USER_NAME_UI and the pc variant in MIX_THIRD_PART_UI.
                    if (m_UIStyle == LoginUIStyle.MIX_THIRD_PART_UI) {

                        m_UIStyle = LoginUIStyle.MIX_USER_NAME_UI;
                        ChangeLoginUICtls();
                        ChangeSwitchBtnIcon(true, false);
                    } else {
                        m_UIStyle = LoginUIStyle.MIX_THIRD_PART_UI;
                        ChangeLoginUICtls();
                        ChangeSwitchBtnIcon(false, false);
                    }
                }
            });

            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isLoading = btnContinue.isLoading() || btnLogin.isLoading();
                    if (isLoading) {
                        return;
                    }
                    // Clearing the fields fires their watchers; the password watcher sees an empty
                    // field and sets emptyPass.
                    editUsername.setText("");
                    editPassword.setText("");
                    m_UIStyle = LoginUIStyle.CUSTOMER_UI;
                    ChangeLoginUICtls();
                }
            });

            forgetPass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Only the login button's loading state is checked here, because the link is
                    // visible only in layouts where that button is the active one.
                    if (btnLogin.isLoading()) {
                        return;
                    }
                    Intent intent = new Intent();
                    // The read-only label holds the customer ID that the user continued with.
                    intent.putExtra("customerId", textCustomerId.getText());
                    intent.setClass(getApplicationContext(),VerificationInfoActivity.class);
                    startActivity(intent);
                }
            });

            //show version number
            TextView textVersion = findViewById(R.id.version);
            if (null != textVersion) {
                String version = getAppVersionName();
                textVersion.setText(getString(R.string.version_value, version));
            }
            LogUtil.clearLog();
            LogUtil.init(getApplicationContext());
            if( PreferenceUtil.IsAcceptPolicy())
            {
                LogUtil.i(getString(R.string.accept_policy));
            }
            // The saved values are loaded and written into the fields before any watcher is
            // attached below, so filling the form here does not trip the password-clearing logic.
            Map<String, String> data = PreferenceUtil.loadFromPreference();
            String username = "";
            if( data.containsKey("USERNAME") ) {
                    username = data.get("USERNAME");
            }

            String password = "";
            if( data.containsKey("PASSWORD") ) {
                    password = data.get("PASSWORD");
            }


            String customerId = "";
            if( data.containsKey("CUSTOMERID") ) {
                customerId = data.get("CUSTOMERID");
            }

            m_OuterAuth = PreferenceUtil.IsOuterAuth();
            editCustomerId.setText(customerId);
            editUsername.setText(username);
            editPassword.setText(password);
            textCustomerId.setText(customerId);

            editCustomerId.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Ignored while the login button spins, so field changes during a request do
                    // not clear the password or mark it changed.
                    if ( btnLogin.isLoading() ) {
                        return;
                    }
                    String oldPass = PreferenceUtil.getValue("PASSWORD", "");
                    String customerIdOld = PreferenceUtil.getValue("CUSTOMERID", "");
                    String userNameOld = PreferenceUtil.getValue("USERNAME", "");
                    // Example: with a saved password and emptyPass still false, typing a different
                    // customer ID wipes the password field once and marks the password as changed.
                    if(!oldPass.isEmpty() && !emptyPass)
                    {
                        if(!customerIdOld.equals(editCustomerId.getText().toString())||!userNameOld.equals(editUsername.getText().toString()))
                        {
                            editPassword.setText("");
                            emptyPass = true;
                            changePass = true;
                        }
                    }
                }
            });

            editUsername.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Enter can insert a line break into this single-line field. setText re-enters
                    // the watcher with the cleaned text, which no longer contains "\n".
                    String inputUsername = editUsername.getText().toString();
                    if (inputUsername.contains("\n")) {
                        inputUsername = inputUsername.replace("\n", "");
                        editUsername.setText(inputUsername);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if ( btnLogin.isLoading() ) {
                        return;
                    }
                    String oldPass = PreferenceUtil.getValue("PASSWORD", "");
                    String customerIdOld = PreferenceUtil.getValue("CUSTOMERID", "");
                    String userNameOld = PreferenceUtil.getValue("USERNAME", "");
                    if(!oldPass.isEmpty() && !emptyPass)
                    {
                        if(!customerIdOld.equals(editCustomerId.getText().toString())||!userNameOld.equals(editUsername.getText().toString()))
                        {
                            editPassword.setText("");
                            changePass = true;
                            emptyPass = true;
                        }
                    }
                }
            });

            editPassword.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    String inputPass = editPassword.getText().toString();
                    if(inputPass.contains("\n"))
                    {
                        inputPass = inputPass.replace("\n","");
                        editPassword.setText(inputPass);
                    }
                    // Any moment the field is empty (including setText("") from other watchers or
                    // from error handling) latches emptyPass.
                    if(editPassword.getText().toString().isEmpty()){
                        emptyPass =true;
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if ( btnLogin.isLoading() ) {
                        return;
                    }
                    String oldPass = PreferenceUtil.getValue("PASSWORD", "");
                    String inputPassword = editPassword.getText().toString();

                    // Any difference from the saved password, including typing it back after
                    // clearing, makes login send changePass as true.
                    if(!oldPass.equals(inputPassword))
                    {
                        changePass = true;
                    }

                }
            });


            // The static handle is published only after every view and listener above is ready.
            loginActivity = this; 

            // Each asset is copied from the APK into the files directory, and a directory named
            // "0" is created there.
            if (sign)
            {
                initAssets("dp");
                initAssets("engine.conf");
                initAssets("dispatch");
                createPcapPath();
            }

            // Extras from the privacy screen restore whether the interrupted attempt was manual
            // and which layout was showing. Without UIStyle, the layout is derived from the saved
            // customer ID.
            if(getIntent().hasExtra("IsManual"))
            {
                m_ManualAuth = getIntent().getBooleanExtra("IsManual",false);
            }

            if(getIntent().hasExtra("UIStyle"))
            {
                m_UIStyle = LoginUIStyle.fromValue(getIntent().getIntExtra("UIStyle",0));
            }
            else
            {
                SetUIStyle(customerId);
            }

            // Returned values fill a field only when it is still empty, so saved preferences take
            // precedence over extras.
            if(getIntent().hasExtra("username")) {
                String returnName = getIntent().getStringExtra("username");
                if(editUsername.getText().toString().length() == 0)
                {
                    editUsername.setText(returnName);
                }
            }
            if(getIntent().hasExtra("customerId")) {
                String returnCustomerId = getIntent().getStringExtra("customerId");
                if(editCustomerId.getText().toString().length() == 0)
                {
                    editCustomerId.setText(returnCustomerId);
                    textCustomerId.setText(returnCustomerId);
                }
            }

            // The layout is applied after m_UIStyle and all the field values are settled.
            ChangeLoginUICtls();

            // When the privacy screen sent back a password and nothing was saved, that password is
            // placed in the field and autoLogin is told to use the field's value.
            boolean isReturnLogin = getIntent().hasExtra("privacyReturn");
            if(getIntent().hasExtra("password") && editPassword.getText().toString().length() == 0) {
                String returnPass = getIntent().getStringExtra("password");
                editPassword.setText(returnPass);
                autoLogin(true, isReturnLogin);
            }
            else
            {
                autoLogin(false, isReturnLogin);
            }
        }
    }

    /**
     * Checks the input in order and stops at the first failure, showing a prompt and calling
     * EnableBtn(true). Username and password checks apply only to the two username layouts.
     * Anything that passes goes to validateUser.
     */
    private void login(String customerId, String password, String user, String authUrl, String token)
    {
        if ("".equals(customerId)) {
            TopPromptUtil.showError(this, R.string.error_3035_empty_customer_id);
            EnableBtn(true);
            return;
        }

        if((m_UIStyle == LoginUIStyle.USERNAME_ONLY_UI || m_UIStyle == LoginUIStyle.MIX_USER_NAME_UI)  && ("".equals(password) || "".equals(user)))
        {
            TopPromptUtil.showError(this, R.string.need_info);
            EnableBtn(true);
            return ;
        }


        // Capping the length at 10 characters before Long.parseLong keeps the largest value,
        // 9999999999, inside long range.
        if(customerId.length()>10)
        {
            TopPromptUtil.showError(this,R.string.error_3004_invalid_customer);
            EnableBtn(true);
            return ;
        }

        // A leading zero is rejected. For example, "0123" fails here even though it is numeric.
        if(customerId.startsWith("0"))
        {
            TopPromptUtil.showError(this,R.string.error_3004_invalid_customer);
            EnableBtn(true);
            return ;
        }

        if(!ToolUtil.isInteger(customerId))
        {
            TopPromptUtil.showError(this,R.string.error_3004_invalid_customer);
            EnableBtn(true);
            return ;
        }

        // Example: "2147483648" passes the length, zero and integer checks but is rejected here;
        // "2147483647" is accepted.
        if(Long.parseLong(customerId)>2147483647L)
        {
            //must below 2147483647, int max
            TopPromptUtil.showError(this,R.string.error_3004_invalid_customer);
            EnableBtn(true);
            return ;
        }

        // The limit counts Java chars. A 65-character username in a username layout is rejected.
        if((m_UIStyle == LoginUIStyle.USERNAME_ONLY_UI || m_UIStyle == LoginUIStyle.MIX_USER_NAME_UI) && user.length() > 64){
            //username must be at most 64 characters
            TopPromptUtil.showError(this, R.string.error_3005_invalid_username);
            EnableBtn(true);
            return ;
        }

        if((m_UIStyle == LoginUIStyle.USERNAME_ONLY_UI || m_UIStyle == LoginUIStyle.MIX_USER_NAME_UI) && password.length() > 64){
            TopPromptUtil.showError(this, R.string.error_3006_invalid_password);
            EnableBtn(true);
            return ;
        }

        // The three this arguments route the auth, privacy and upgrade callbacks back here, and
        // changePass reports whether the password differs from the saved one.
        httpClient.validateUser(
                customerId, password, user, authUrl,token,this,
                "","",changePass,m_UIStyle,m_ManualAuth,this,
                null,this);
    }

    // change forgetPassword ui
    @Override
    public void doWithChangePassword(boolean configChange) {
        // The flag changes right away, but the link is shown or hidden without checking m_UIStyle;
        // the next ChangeLoginUICtls applies the layout rules again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(configChange){
                    showForgetPassword = true;
                }
                else {
                    showForgetPassword = false;
                }
                if(showForgetPassword){
                    forgetPass.setVisibility(View.VISIBLE);
                }
                else{
                    forgetPass.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Central handler for every validation outcome. On the UI thread it stops the slow-network
     * timer, clears m_ManualAuth and schedules the buttons to re-enable. Then, by result code, it
     * completes the login, routes to OTP or SMS verification, switches layout, or shows the prompt
     * that matches the step that failed.
     */
    @Override
    public void doWithAuthResult(final AuthStep step, final int result, final String id, final String password,
                                 final String user, final String token, final String retValue, final String deviceSn){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A result has arrived, so the pending slow-network warning is cancelled.
                if(timerOutWarningHandler != null) {
                    timerOutWarningHandler.removeCallbacksAndMessages(null);
                    timerOutWarningHandler = null;
                }
                m_ManualAuth = false;

                // Errors stop the spinners at once. For 0 and OPEN_BROWSER the stop is delayed by
                // BTN_ENABLE_TIMER, although the OTP, SMS and parse-error branches below call
                // EnableBtn(true) themselves.
                if((result != AuthStatus.OPEN_BROWSER.getValue() && result != 0)){
                    EnableBtn(true);
                }
                else{
                    btnEnableHandle.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EnableBtn(true);
                        }
                    },BTN_ENABLE_TIMER);
                }

                if( 0 == result ) {
                    // Extract information from JSON.
                    JSONObject jsonResult;
                    try {
                        // JSONTokener.nextValue returns a JSONArray or a plain value for
                        // non-object text, so the cast can throw ClassCastException, which the
                        // catch below handles like a JSON error.
                        jsonResult = (JSONObject) new JSONTokener(retValue).nextValue();
                        // The keys are tested in a fixed order: an auth header means finished,
                        // then otpMiddleToken, then phoneNumber or middleToken. A reply with
                        // several of them takes the first match.
                        if( jsonResult.has( "X-LW-AUTH-HEADER" ) ) {

                            //Success!!!
                            if(m_UIStyle == LoginUIStyle.CUSTOMER_UI || m_UIStyle == LoginUIStyle.MIX_THIRD_PART_UI )
                            {
                                String thirdPartyUser = "";
                                if(jsonResult.has("accountName"))
                                {
                                    thirdPartyUser = jsonResult.getString("accountName");
                                }
                                if(!thirdPartyUser.isEmpty())
                                {
                                    PreferenceUtil.setValue("THIRD_PARTY_USER", thirdPartyUser);
                                    LogUtil.i( getString(R.string.user_login, thirdPartyUser));
                                }


                            }
                            else
                            {
                                LogUtil.i( getString(R.string.user_login, user) );
                            }
                            // Save in preference for next time.
                            Map<String, String> data = new HashMap<>();
                            // A reply without allowChangePass is stored as "1", the same as true.
                            if(jsonResult.has("allowChangePass"))
                            {
                                boolean isChanged = jsonResult.getBoolean("allowChangePass");
                                if(isChanged)
                                {
                                    data.put("allowChangePass", "1");
                                }
                                else
                                {
                                    data.put("allowChangePass", "0");
                                }
                            }
                            else
                            {
                                data.put("allowChangePass", "1");
                            }
                            data.put("USERNAME", user);
                            // An empty or null password is saved as "*****". On the next launch
                            // autoLogin sees a non-empty password, so the outer-auth branch logs
                            // in automatically.
                            if(password!= null && !password.isEmpty())
                            {
                                data.put("PASSWORD", password);
                            }
                            else
                            {
                                data.put("PASSWORD", "*****");
                            }

                            data.put("CUSTOMERID", id);
                            // The parameter named token is what gets stored under AUTHURL. The
                            // server's auth header becomes TOKEN just below.
                            data.put("AUTHURL", token);
                            data.put("TOKEN", jsonResult.getString("X-LW-AUTH-HEADER"));
                            data.put("SN",deviceSn);
                            // Stored as "0" after a username-layout login and "1" after any other
                            // layout.
                            data.put("OUTERAUTH",(m_UIStyle == LoginUIStyle.USERNAME_ONLY_UI || m_UIStyle == LoginUIStyle.MIX_USER_NAME_UI) ? "0":"1");
                            PreferenceUtil.saveToPreference(data);

                            Intent intent = new Intent();
                            if (BuildConfig.SUPPORT_APPEX) {
                                intent.setClass(getApplicationContext(), AppexMainActivity.class);
                            } else {
                                intent.setClass(getApplicationContext(), MainActivity.class);
                            }

                            // The changed-password state is cleared and the OAuth cache is emptied
                            // before the main screen replaces this one.
                            changePass = false;
                            TopPromptUtil.closePrompt();
                            OAuthUtil.clearCache();
                            startActivity( intent );
                            LoginActivity.this.finish();
                        } else if(jsonResult.has("otpMiddleToken")) {

                            // OTP path: the middle token and identity values go to the OTP screen,
                            // and the buttons re-enable at once because this screen stays in the
                            // back stack.
                            PreferenceUtil.setValue("OTPTOKEN", "1");
                            EnableBtn(true);
                            String otpMidToken = jsonResult.getString("otpMiddleToken");
                            String otpkey = "";
                            if( jsonResult.has("otpKey") ) {
                                otpkey = jsonResult.getString("otpKey");
                            }


                            String newUser = "";
                            if(jsonResult.has("accountName"))
                            {
                                newUser = jsonResult.getString("accountName");
                            }
                            Intent intent = new Intent();
                            intent.putExtra("otpMiddleToken", otpMidToken);
                            intent.putExtra("user", newUser);
                            intent.putExtra("password", password);
                            // The same parameter that was stored as AUTHURL in the success branch
                            // is passed here as "url".
                            intent.putExtra("url", token);
                            intent.putExtra("customerId", id);

                            // For third-party sign-in the account name and OUTERAUTH are saved
                            // now, because this path does not reach the success branch in this
                            // call.
                            if (step == AuthStep.OAUTH2)
                            {
                                if(jsonResult.has("accountName")) {
                                    String thirdPartyUser= jsonResult.getString("accountName");
                                    if(!thirdPartyUser.isEmpty())
                                    {
                                        PreferenceUtil.setValue("THIRD_PARTY_USER", thirdPartyUser);
                                    }

                                }
                                PreferenceUtil.setValue("OUTERAUTH","1");
                                intent.putExtra("identityProvider",HttpClient.getIdentityProvider());
                            }

                            // With an otpKey the OtpActivity screen opens, otherwise
                            // OtpCodeVerify. Both use request code 10001, which onActivityResult
                            // handles.
                            if( !otpkey.isEmpty() ) {
                                intent.putExtra("otpkey", otpkey);
                                intent.setClass(getApplicationContext(), OtpActivity.class);
                                startActivityForResult(intent,10001);
                            }
                            else{
                                intent.putExtra("hiddenLostPhone", false);
                                intent.setClass(getApplicationContext(), OtpCodeVerify.class);
                                startActivityForResult(intent,10001);
                            }

                        } else if( jsonResult.has("phoneNumber")
                                || jsonResult.has("middleToken") ) {
                            // SMS path: the dialog gets whichever of phoneNumber and middleToken
                            // the reply has; missing ones become empty strings.
                            EnableBtn(true);
                            String phoneNumber = "";
                            String middleToken = "";
                            if( jsonResult.has("phoneNumber") ) {
                                phoneNumber = jsonResult.getString("phoneNumber");
                            }
                            if( jsonResult.has("middleToken") ) {
                                middleToken = jsonResult.getString("middleToken");
                            }
                            dlg = new SmsAuthDialog(LoginActivity.this, phoneNumber, id,user,token, password,middleToken,true);
                            // If the window token is already invalid, the error is logged, but
                            // smsAuthDlgShow is still set and the listeners are still attached.
                            try{
                                dlg.show();
                            }
                            catch(WindowManager.BadTokenException exception)
                            {
                                LogUtil.e(getString(R.string.sms_auth) + exception.getMessage());
                            }
                            smsAuthDlgShow = true;
                            // The dialog is 80% of the screen width and centred; on a 1080-pixel
                            // screen that is 864 pixels.
                            Window dialogWindow = dlg.getWindow();
                            if(dialogWindow != null) {
                                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                                DisplayMetrics d = getResources().getDisplayMetrics();
                                lp.width = (int) (d.widthPixels * 0.8);
                                dialogWindow.setAttributes(lp);
                                dialogWindow.setGravity(Gravity.CENTER);
                            }
                            // Cancelling the SMS dialog goes straight to the main screen and
                            // finishes the login screen.
                            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    Intent intent = new Intent();
                                    if (BuildConfig.SUPPORT_APPEX) {
                                        intent.setClass(getApplicationContext(), AppexMainActivity.class);
                                    } else {
                                        intent.setClass(getApplicationContext(), MainActivity.class);
                                    }
                                    startActivity( intent );
                                    LoginActivity.this.finish();
                                }
                            });
                            // On dismiss the dialog's parameters are kept, the show flag is
                            // cleared only after a normal close, and the device-binding prompt
                            // opens if the dialog asks for it.
                            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    SmsAuthDialog dialog = (SmsAuthDialog)dialogInterface;
                                    param = dialog.getParam();
                                    if( param.isClosedNormal() ) {
                                        smsAuthDlgShow = false;
                                    }

                                    if(dialog.isShowDeviceBindDlg())
                                    {
                                        String tmpUser = HttpClient.getTmpUser();
                                        String tmpDeviceSn = DeviceUtil.getSn(LoginActivity.this);
                                        showBindingDlg(tmpUser,tmpDeviceSn);
                                    }
                                    // The dismiss callback can arrive after onResume has put a
                                    // newer dialog in dlg; the identity check keeps the newer one.
                                    if (dlg == dialog) {
                                        dlg = null;
                                    }
                                }
                            });
                        } else {
                            // A reply that is valid JSON but has none of the expected keys is
                            // logged in full and reported as a parse error.
                            EnableBtn(true);
                            LogUtil.e(getString(R.string.authentication_result) + retValue);
                            TopPromptUtil.showError(LoginActivity.this, R.string.error_3008_parse_json);
                        }
                    } catch (JSONException | ClassCastException exception) {
                        EnableBtn(true);
                        LogUtil.e(getString(R.string.authentication_result)+retValue + " " + exception.getMessage());
                        TopPromptUtil.showError(LoginActivity.this, R.string.error_3008_parse_json);
                    }

                } else if (result == AuthStatus.UNKNOWNHOST.getValue()) {

                    // Network failures map to a distinct prompt for each step: CUSTOMERID, USER or
                    // OAUTH2. Any other step shows nothing.
                    if(AuthStep.CUSTOMERID.equals(step))
                    {
                        TopPromptUtil.showError(LoginActivity.this, R.string.error_3017_cannot_resolve);;
                    }
                    else if(AuthStep.USER.equals(step))
                    {
                        TopPromptUtil.showError(LoginActivity.this, R.string.error_3018_cannot_resolve);
                    }
                    else if(AuthStep.OAUTH2.equals(step))
                    {
                        String msg = getApplicationContext().getString(R.string.error_3031_can_not_get_domain);
                        TopPromptUtil.showError(LoginActivity.this, msg);
                    }
                } else if (result == AuthStatus.CONNECTERROR.getValue()) {

                    if(AuthStep.CUSTOMERID.equals(step))
                    {
                        TopPromptUtil.showError(LoginActivity.this, R.string.error_3019_cannot_connect);
                    }
                    else if(AuthStep.USER.equals(step))
                    {
                        TopPromptUtil.showError(LoginActivity.this, R.string.error_3020_cannot_connect);
                    }
                    else if(AuthStep.OAUTH2.equals(step))
                    {
                        String msg = getApplicationContext().getString(R.string.error_3033_connect_fail);
                        TopPromptUtil.showError(LoginActivity.this, msg);
                    }

                } else if (result == AuthStatus.JSONERROR.getValue()) {

                    if(AuthStep.CUSTOMERID.equals(step))
                    {
                        TopPromptUtil.showError(LoginActivity.this, R.string.error_3022_parse_json);
                    }
                    else if(AuthStep.USER.equals(step))
                    {
                        TopPromptUtil.showError(LoginActivity.this, R.string.error_3008_parse_json);
                    }
                    else if(AuthStep.OAUTH2.equals(step))
                    {
                        String msg = getApplicationContext().getString(R.string.error_3034_json_error);
                        TopPromptUtil.showError(LoginActivity.this, msg);
                    }

                }else if(result == AuthStatus.CHANGE_LOGIN_UI.getValue()){
                    // Example: "ORCH_ENABLE" selects USERNAME_ONLY_UI with the forgot link, and
                    // "MIXED" alone selects MIX_THIRD_PART_UI without it. ORCH is tested first;
                    // text with neither keeps the layout and only refreshes it.
                    if(retValue.contains("ORCH"))
                    {
                        if(retValue.contains("ENABLE"))
                        {
                            showForgetPassword = true;
                        }
                        else
                        {
                            showForgetPassword = false;
                        }
                        m_UIStyle = LoginUIStyle.USERNAME_ONLY_UI;
                    }

                    else if(retValue.contains("MIXED"))
                    {
                        if(retValue.contains("ENABLE"))
                        {
                                showForgetPassword = true;
                        }
                        else
                        {
                            showForgetPassword =false;
                        }
                        m_UIStyle = LoginUIStyle.MIX_THIRD_PART_UI;
                    }

                    ChangeLoginUICtls();
                }else if(result == AuthStatus.OPEN_BROWSER.getValue()){
                    // A browser hand-off is reported as success, and the spinner keeps running for
                    // BTN_ENABLE_TIMER.
                    TopPromptUtil.showSuccess(LoginActivity.this, R.string.open_browser_prompt);
                }else if(result == AuthStatus.INVALID_CODE_LENGTH.getValue()){
                    String msg = getApplicationContext().getString(R.string.invalid_code_length, retValue);
                    TopPromptUtil.showError(LoginActivity.this, msg);
                }else if(result == AuthStatus.OAUTH2_FAILED.getValue()){
                    String msg = getApplicationContext().getString(R.string.error_3030_oauth_failed, retValue);
                    TopPromptUtil.showError(LoginActivity.this, msg);
                }
                else if(result == AuthStatus.NO_RESULT_RETURN_BROWSER.getValue()){
                    TopPromptUtil.showError(LoginActivity.this, R.string.error_3029_auth_code_empty);
                }
                else if(result == AuthStatus.INVALID_CODE_CHALLENGE.getValue()){
                    TopPromptUtil.showError(LoginActivity.this, R.string.error_3028_invalid_code_challenge);
                }
                else if(result == AuthStatus.INVALID_STATE_PARAM.getValue()){
                    TopPromptUtil.showError(LoginActivity.this, R.string.error_3038_invalid_state_param);
                }
                else if(result == AuthStatus.ORCH_CONFIG_CHAGNE.getValue()){
                    // A server-side configuration change sends the user back to the customer-ID
                    // step before the error is shown.
                    m_UIStyle = LoginUIStyle.CUSTOMER_UI;
                    ChangeLoginUICtls();
                    TopPromptUtil.showError(LoginActivity.this, R.string.error_3039_orch_config_change);
                }
                else if(result == AuthStatus.MISSING_PARAM.getValue()){
                    TopPromptUtil.showError(LoginActivity.this, R.string.error_3037_oath_missing_param);
                }
                else if( result == AuthStatus.TIMEOUT.getValue()) {

                    if(AuthStep.CUSTOMERID.equals(step)) {
                        TopPromptUtil.showError(LoginActivity.this, R.string.error_3021_conn_timeout);
                    }
                    else if(AuthStep.USER.equals(step))
                    {
                        TopPromptUtil.showError(LoginActivity.this, R.string.error_3001_conn_timeout);
                    }
                    else if(AuthStep.OAUTH2.equals(step))
                    {
                        String msg = getApplicationContext().getString(R.string.error_3032_connect_timeout);
                        TopPromptUtil.showError(LoginActivity.this, msg);
                    }

                } else if ( result == AuthStatus.CHECK_VERSION_FAILED.getValue() ) {
                    // The server's text is shown as it is, without a localised wrapper.
                    TopPromptUtil.showError(LoginActivity.this, retValue);
                }else {

                    // Every other result is first logged with its step; the CUSTOMERID step logs
                    // at error level and the others at debug level.
                    if(AuthStep.CUSTOMERID.equals(step)) {
                        LogUtil.e(getString(R.string.customer_auth_result, result, user,id));
                    }
                    else if(AuthStep.USER.equals(step))
                    {
                        LogUtil.d(getString(R.string.user_auth_result, result, user,id));
                        LogUtil.d(retValue);
                    }
                    else if(AuthStep.OAUTH2.equals(step))
                    {
                        LogUtil.d(retValue);
                    }

                    // UNKNOWNERROR shows the formatted message, and the block below still runs for
                    // it, which can raise a second prompt.
                    if( result == AuthStatus.UNKNOWNERROR.getValue()) {
                        int resId = R.string.error_3007_unknow_error;
                        String msg  = LoginActivity.this.getResources().getString(resId);
                        TopPromptUtil.showError(LoginActivity.this,
                                String.format(msg, result, retValue));
                    }
                    // CLIENT_VERSION_LOW gets no prompt in this method.
                    if (result != AuthStatus.CLIENT_VERSION_LOW.getValue()) {
                        // Example: result 5 with an empty retValue formats the unknown-error
                        // message with 5 and "".
                        if (retValue == null || retValue.length() == 0) {
                            int resId = R.string.error_3007_unknow_error;
                            String msg = LoginActivity.this.getResources().getString(resId);
                            TopPromptUtil.showError(LoginActivity.this, String.format(msg, result, ""));
                        }
                        //catch 401 error, password, binding
                        else if (retValue.contains("401")) {
                            // "password" is tested before "binding", so text containing both is
                            // treated as a password error. That clears the saved password and URL
                            // and empties the field.
                            boolean isPasswordErr = retValue.contains("password");
                            boolean isBindingErr = retValue.contains("binding");

                            if (isPasswordErr) {
                                PreferenceUtil.clearPasswordAndUrl();
                                editPassword.setText("");
                                TopPromptUtil.showError(LoginActivity.this, R.string.error_3027_orch_change_pass_sure);

                            } else if (isBindingErr) {
                                String tmpUser = HttpClient.getTmpUser();
                                String tmpDeviceSn = DeviceUtil.getSn(LoginActivity.this);
                                showBindingDlg(tmpUser, tmpDeviceSn);
                            } else {
                                PreferenceUtil.clearPasswordAndUrl();
                                editPassword.setText("");
                                TopPromptUtil.showError(LoginActivity.this, R.string.error_3023_login_again);
                            }

                        } else if (retValue.contains("1108")) {
                            PreferenceUtil.clearPasswordAndUrl();
                            editPassword.setText("");
                            TopPromptUtil.showError(LoginActivity.this, retValue);
                        }
                        else if (retValue.contains("1112")) {
                            PreferenceUtil.clearPasswordAndUrl();
                            editPassword.setText("");
                            TopPromptUtil.showError(LoginActivity.this, retValue);
                        } else {
                            TopPromptUtil.showError(LoginActivity.this, retValue);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void doWithClientVersionLow(final String content) {
        // Shows the version-low dialog. Only when the user leaves it through its exit path does it
        // go on to an upgrade dialog, or to a too-low-version prompt when showDlg has not supplied
        // version details.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lowDialog = new VersionLowDialog(LoginActivity.this,content);
                try {
                    lowDialog.show();
                }
                catch(WindowManager.BadTokenException exception)
                {
                    LogUtil.e( getString(R.string.prompt_dlg_error) + exception.getMessage());
                }
                lowDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        // Dismissals that are not the exit action, or that happen while the
                        // activity is finishing, do nothing further.
                        if( ! ((VersionLowDialog)(dialog)).isExit() ) {
                            return;
                        }

                        if( isFinishing() ) {
                            return ;
                        }

                        try {
                            // mNewVersion, mDes and downloadUrl are filled only by showDlg. If
                            // that never ran, the too-low prompt is shown instead.
                            if(mNewVersion != null) {
                                LogUtil.d("low version upgrade task info: mDes "+ mDes + " mNewVersion:"+mNewVersion+" downloadUrl:" + downloadUrl);
                                BaseUpgradeDialog checkDialog = UpgradeDialogFactory.get(LoginActivity.this,
                                        true,true,mDes, mNewVersion, downloadUrl,null);
                                if (!isFinishing()) {
                                    try {
                                        checkDialog.show();
                                    }
                                    catch(WindowManager.BadTokenException exception)
                                    {
                                        LogUtil.e( getString(R.string.auto_upgrade, exception.getMessage()));
                                    }
                                }
                                return ;
                            }
                            TopPromptUtil.showError(LoginActivity.this, R.string.too_low_version);

                        }
                        catch(WindowManager.BadTokenException exception)
                        {
                            LogUtil.e( getString(R.string.auto_upgrade, exception.getMessage()));
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds credentials from saved preferences and starts login when enough is present. It
     * chooses between a return from the privacy screen, saved username login, and outer-auth
     * login; each path starts a spinner first so the buttons ignore taps.
     */
    private void autoLogin(boolean goWithPass, boolean isReturnLogin) {
        Map<String, String> data = PreferenceUtil.loadFromPreference();
        String username = "";
        if( data.containsKey("USERNAME") ) {
            username = data.get("USERNAME");
        }
        String password = "";
        if( data.containsKey("PASSWORD") ) {
            password = data.get("PASSWORD");
        }
        // goWithPass means the field was just filled from the privacy screen's extra, so the
        // field's value replaces the saved password.
        password = goWithPass ? editPassword.getText().toString() : password;

        String customerId = "";
        if( data.containsKey("CUSTOMERID") ) {
            customerId = data.get("CUSTOMERID");
        }

        String authUrl = "";
        if( data.containsKey("AUTHURL") ) {
            authUrl = data.get("AUTHURL");
        }

        String token = "";
        if( data.containsKey("TOKEN") )
        {
            token = data.get("TOKEN");
        }

        // After a privacy return, empty saved values fall back to what the form shows. Login needs
        // only a customer ID; its own checks deal with the rest.
        if(isReturnLogin) {
            if( customerId.isEmpty()) {
                customerId = editCustomerId.getText().toString();
            }

            if( username.isEmpty()) {
                username = editUsername.getText().toString();
            }

            if(!customerId.isEmpty())
            {
                EnableBtn(false);
                login(customerId, password, username, authUrl, token);
            }
        } else if (!m_OuterAuth && !"".equals(customerId) && !"".equals(password) && !"".equals(username)){
            // Saved credentials: log in automatically
            btnLogin.startLoading();
            login(customerId, password, username, authUrl, token);
        } else if (m_OuterAuth && !"".equals(password) && !"".equals(customerId)){
            // For outer auth the username may be empty; a saved "*****" placeholder is enough to
            // satisfy the password test.
            btnContinue.startLoading();
            login(customerId, password, username, authUrl, token);
        }
    }

    private void createPcapPath(){
        // Creates a directory named "0" in the files directory if it is absent. The result of
        // mkdir is not checked, and any exception is only logged.
        File path = new File(getFilesDir().getAbsolutePath()+"/0");
        try{
            if(!path.exists()){
                path.mkdir();
            }
        }
        catch(Exception e){
            LogUtil.e(getString(R.string.capture_path_exception) + e.getMessage());
        }
    }

    /**
     * Copies the bundled asset of the same name into the files directory. The executable bit is
     * set only when the file is newly created.
     */
    private void initAssets(String name) {
        File file = new File(getFilesDir().getAbsolutePath()+"/"+name);
        try {
            if (!file.exists()) {
                boolean succ = file.createNewFile();
                if(succ)
                {
                    if (!file.setExecutable(true)) {
                        LogUtil.e(getString(R.string.fail_init_asset)+name);
                    }
                }

            }

            // FileOutputStream truncates an existing file, so each launch overwrites the copy with
            // the asset's current contents.
            OutputStream fileOutputStream = new FileOutputStream(file);
            InputStream fileStream = LoginActivity.this.getAssets().open(name);
            byte[] buffer = new byte[1000000];
            int len = fileStream.read(buffer);
            // read returns -1 at end of stream, which ends the loop; each chunk of up to 1,000,000
            // bytes is written as read.
            while (len > 0) {
                fileOutputStream.write(buffer, 0, len);
                len = fileStream.read(buffer);
            }
            fileOutputStream.flush();
            fileStream.close();
            fileOutputStream.close();
            // "dp" and "engine.conf" each log a line; "dispatch" matches neither test and logs
            // nothing.
            if(name.contains("dp")) {
                LogUtil.i(getString(R.string.dp_init));
            }
            else if(name.contains("engine")){
                LogUtil.i(getString(R.string.dp_config_init));
            }
        } catch (Exception e) {
            LogUtil.e(getString(R.string.init_asset_exception) + e.getMessage());
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Clears the visibility flag inherited from BaseActivity; onResume sets it again.
        isActivityVisible = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // An intent delivered to the existing instance, such as the browser redirect, is checked
        // for an OAuth return.
        super.onNewIntent(intent);
        if( intent != null ) {
            parseAuth2ReturnUrl(intent);
        }
    }
    @Override
    protected void onDestroy()
    {
        // The static handle, the version dialog and both handlers' pending callbacks are cleared
        // so that nothing posted earlier runs against destroyed views.
        loginActivity = null;
        if(lowDialog != null) {
            lowDialog.dismiss();
            lowDialog = null;
        }
        if(timerOutWarningHandler != null) {
            timerOutWarningHandler.removeCallbacksAndMessages(null);
            timerOutWarningHandler = null;
        }
        btnEnableHandle.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        isActivityVisible = true;
        // If an SMS dialog was open and not closed normally, it is replaced by a fresh one built
        // from its current parameters.
        if( smsAuthDlgShow && null != dlg ){
            param = dlg.getParam();
            // The old dialog is dismissed before the new one is created; its dismiss listener may
            // run later.
            dlg.dismiss();

            dlg = new SmsAuthDialog(LoginActivity.this, param);
            dlg.show();
            Window dialogWindow = dlg.getWindow();
            if(dialogWindow != null) {
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                DisplayMetrics d = getResources().getDisplayMetrics();// 获取屏幕宽度
                lp.width = (int) (d.widthPixels * 0.8); // 宽度设置为屏幕的0.8
                dialogWindow.setAttributes(lp);
                dialogWindow.setGravity(Gravity.CENTER);
            }


            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    Intent intent = new Intent();

                    if (BuildConfig.SUPPORT_APPEX) {
                        intent.setClass(getApplicationContext(), AppexMainActivity.class);
                    } else {
                        intent.setClass(getApplicationContext(), MainActivity.class);
                    }

                    startActivity( intent );
                    LoginActivity.this.finish();
                }
            });
            // The replacement dialog's dismiss listener keeps the parameters and clears the flag
            // after a normal close; it does not check for the device-binding prompt.
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    SmsAuthDialog dialog = (SmsAuthDialog)dialogInterface;

                    param = dialog.getParam();
                    if( param.isClosedNormal() ) {
                        smsAuthDlgShow = false;
                    }
                    // Because the old dialog's listener can fire after dlg already holds the
                    // replacement, each listener nulls dlg only for its own dialog.
                    if (dlg == dialog) {
                        dlg = null;
                    }
                }
            });
        }
    }

    private String getAppVersionName() {
        return PackageUtil.getAppVersionName(getApplicationContext());
    }

    /**
     * Stops the slow-network timer and hands off to the privacy screen with everything needed to
     * resume: credentials, UI style and the manual flag. The extra keys are the ones onCreate
     * reads back.
     */
    @Override
    public void showPrivacy(String lastUpdateTime, String version,
                            final String password,final String customerId,String user) {
        if(timerOutWarningHandler != null) {
            timerOutWarningHandler.removeCallbacksAndMessages(null);
            timerOutWarningHandler = null;
        }
        //show privacy info!
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), PrivacyActivity.class);
        intent.putExtra("updateDate", lastUpdateTime);
        intent.putExtra("originalVersion",version);
        intent.putExtra("password",password);
        intent.putExtra("UIStyle", m_UIStyle.getValue());
        intent.putExtra("IsManual",m_ManualAuth);
        intent.putExtra("customerId",customerId);
        intent.putExtra("username",user);

        try{
            // The calling thread is paused for 2 seconds before the switch; an interrupt just cuts
            // the pause short.
            Thread.sleep(2000);
        }
        catch(InterruptedException e)
        {

        }
        startActivity( intent );
        // This instance finishes; the privacy screen is expected to start a new login screen with
        // these extras.
        LoginActivity.this.finish();
    }

    /**
     * Accepts a redirect only if it carries a URI, m_ReceiveBrowserReturn is set, and the scheme
     * matches this build's scheme. It then sends the full URI to the server for the typed or saved
     * customer ID.
     */
    private void parseAuth2ReturnUrl(Intent intent) {
        LogUtil.d("Received result from browser");
        if (intent != null) {
                if(intent.getData()!= null) {
                    if(m_ReceiveBrowserReturn) {
                        m_ReceiveBrowserReturn = false;
                        Uri uri = intent.getData();
                        String scheme = uri.getScheme();
                        // Builds with SUPPORT_APPEX expect a fixed scheme; others expect the
                        // application ID as the scheme.
                        String appScheme = BuildConfig.SUPPORT_APPEX ? "com.dalraria" : BuildConfig.APPLICATION_ID;
                        if (scheme != null && scheme.equals(appScheme)) {
                            // The typed customer ID wins; the saved one covers a form that was
                            // rebuilt empty.
                            String customerId = editCustomerId.getText().toString().trim();
                            if(customerId.isEmpty())
                            {
                                customerId = PreferenceUtil.getValue("CUSTOMERID", "");
                            }
                            EnableBtn(false);
                            // The outcome arrives through doWithAuthResult, which re-enables the
                            // buttons.
                            httpClient.OuterAuthNotifyOrch(customerId, uri.toString(), this);
                        }
                    }
                }
        }
    }

    /**
     * Sets each control's visibility to match m_UIStyle. INVISIBLE keeps a control's space in the
     * layout, while GONE removes it, so the hidden credential fields collapse only in
     * MIX_THIRD_PART_UI.
     */
    private void ChangeLoginUICtls() {
        if(m_UIStyle == LoginUIStyle.CUSTOMER_UI) {
            editPassword.setVisibility(View.INVISIBLE);
            editUsername.setVisibility(View.INVISIBLE);
            btnLogin.setVisibility(View.INVISIBLE);
            btnBack.setVisibility(View.INVISIBLE);
            viewCustomerId.setVisibility(View.INVISIBLE);
            textCustomerId.setVisibility(View.INVISIBLE);
            btnSwitch.setVisibility(View.INVISIBLE);
            viewKey.setVisibility(View.INVISIBLE);
            textBrowser.setVisibility(View.INVISIBLE);

            editCustomerId.setVisibility(View.VISIBLE);
            btnContinue.setVisibility(View.VISIBLE);
            forgetPass.setVisibility(View.INVISIBLE);
        } else if(m_UIStyle == LoginUIStyle.USERNAME_ONLY_UI) {
            // Username-only layout: credentials, login and back are shown with the read-only
            // customer ID; the switch is hidden and the key hint and browser text are removed.
            btnLogin.setText(R.string.log_in);

            editPassword.setVisibility(View.VISIBLE);
            editUsername.setVisibility(View.VISIBLE);
            btnLogin.setVisibility(View.VISIBLE);
            btnBack.setVisibility(View.VISIBLE);
            viewCustomerId.setVisibility(View.VISIBLE);
            textCustomerId.setVisibility(View.VISIBLE);
            btnSwitch.setVisibility(View.INVISIBLE);
            viewKey.setVisibility(View.GONE);
            textBrowser.setVisibility(View.GONE);

            editCustomerId.setVisibility(View.INVISIBLE);
            btnContinue.setVisibility(View.INVISIBLE);
            if(showForgetPassword){
                forgetPass.setVisibility(View.VISIBLE);
            }
            else{
                forgetPass.setVisibility(View.INVISIBLE);
            }
        }
        else if(m_UIStyle == LoginUIStyle.MIX_THIRD_PART_UI)
        {
            // Third-party layout: the login button is labelled for single sign-on, the credential
            // fields and forgot link are removed, and the switch, key and browser hint are shown.
            btnLogin.setText(R.string.sso);
            editPassword.setVisibility(View.GONE);
            editUsername.setVisibility(View.GONE);
            btnLogin.setVisibility(View.VISIBLE);
            btnBack.setVisibility(View.VISIBLE);
            viewCustomerId.setVisibility(View.VISIBLE);
            textCustomerId.setVisibility(View.VISIBLE);
            btnSwitch.setVisibility(View.VISIBLE);
            viewKey.setVisibility(View.VISIBLE);
            textBrowser.setVisibility(View.VISIBLE);

            editCustomerId.setVisibility(View.INVISIBLE);
            btnContinue.setVisibility(View.INVISIBLE);
            forgetPass.setVisibility(View.GONE);
        }
        else if(m_UIStyle == LoginUIStyle.MIX_USER_NAME_UI)
        {
            // Mixed username layout: the same as username-only, except that the switch is visible
            // so the user can return to single sign-on.
            btnLogin.setText(R.string.log_in);
            editPassword.setVisibility(View.VISIBLE);
            editUsername.setVisibility(View.VISIBLE);
            btnLogin.setVisibility(View.VISIBLE);
            btnBack.setVisibility(View.VISIBLE);
            viewCustomerId.setVisibility(View.VISIBLE);
            textCustomerId.setVisibility(View.VISIBLE);
            btnSwitch.setVisibility(View.VISIBLE);
            viewKey.setVisibility(View.GONE);
            textBrowser.setVisibility(View.GONE);

            editCustomerId.setVisibility(View.INVISIBLE);
            btnContinue.setVisibility(View.INVISIBLE);
            if(showForgetPassword){
                forgetPass.setVisibility(View.VISIBLE);
            }
            else{
                forgetPass.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Outer auth always starts at the customer-ID step; otherwise a saved customer ID skips
     * straight to username entry.
     */
    void SetUIStyle(String customerId) {
        if(m_OuterAuth) {
            m_UIStyle = LoginUIStyle.CUSTOMER_UI;
        } else {
            if(customerId!=null&&!customerId.isEmpty()) {
                m_UIStyle = LoginUIStyle.USERNAME_ONLY_UI;
            }
            else {
                m_UIStyle = LoginUIStyle.CUSTOMER_UI;
            }
        }
    }
    /**
     * normal picks the key icon, otherwise the pc icon; grey picks the variant shown while a
     * request runs.
     */
    void ChangeSwitchBtnIcon(boolean normal, boolean grey) {
        if (normal) {
            if (grey) {
                btnSwitch.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_switch_key_grey, null));
            }
            else {
                btnSwitch.setImageDrawable(ResourcesCompat.getDrawable( this.getResources(), R.drawable.ic_switch_key, null));
            }
        } else {
            if (grey) {
                btnSwitch.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_switch_pc_grey, null));
            }
            else {
                btnSwitch.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_switch_pc, null));
            }
        }
    }

    /**
     * false starts the spinner of the active button (continue in CUSTOMER_UI, login otherwise) and
     * greys the switch in the mixed layouts. true stops both spinners and restores the switch
     * icon.
     */
    void EnableBtn(boolean enable) {
        if(enable) {
            btnContinue.stopLoading();
            btnLogin.stopLoading();

            if (m_UIStyle == LoginUIStyle.MIX_THIRD_PART_UI) {
                ChangeSwitchBtnIcon(false, false);
            }
            else if (m_UIStyle == LoginUIStyle.MIX_USER_NAME_UI) {
                ChangeSwitchBtnIcon(true, false);
            }
        } else {
            if (m_UIStyle == LoginUIStyle.CUSTOMER_UI) {
                btnContinue.startLoading();
            }
            else {
                btnLogin.startLoading();

                if (m_UIStyle == LoginUIStyle.MIX_THIRD_PART_UI) {
                    ChangeSwitchBtnIcon(false, true);
                }
                else if (m_UIStyle == LoginUIStyle.MIX_USER_NAME_UI) {
                    ChangeSwitchBtnIcon(true, true);
                }
            }
        }
    }

    /**
     * Shows the device-binding prompt at 85% of screen width, unless the activity is finishing. If
     * the user chose to copy, the username and device serial go to the clipboard when the prompt
     * closes.
     */
    private void showBindingDlg(final String username,final String deviceId)
    {
        final BindPromptDialog dialog = new BindPromptDialog(this, username);
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            DisplayMetrics d = getResources().getDisplayMetrics();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = (int) (d.widthPixels * 0.85); // width is 85% of the screen

            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setAttributes(lp);
        }

        if(!isFinishing()) {
            try {
                dialog.show();
            } catch(WindowManager.BadTokenException exception)
            {
                LogUtil.e(getString(R.string.bind_dlg_error,exception.getMessage()));
            }
        }

        // The listener is attached after show; the dismissal it reacts to happens later, so it
        // still fires.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if( ((BindPromptDialog)dialogInterface).copyItem) {
                    ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if( clip != null ) {
                        // Example: user "amy" and device "SN1" put "amy\nSN1\n" on the clipboard.
                        String copyItem = username + "\n" + deviceId + "\n";
                        ClipData data = ClipData.newPlainText("Label", copyItem);
                        clip.setPrimaryClip(data);
                    }
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10001 is the request code used for both OTP screens. Returning RESULT_OK with a
        // "content" extra clears the saved password and URL and shows that text.
        if(requestCode == 10001)
        {
            if(resultCode == RESULT_OK&&data!=null&&data.hasExtra("content")) {
                PreferenceUtil.clearPasswordAndUrl();
                editPassword.setText("");
                TopPromptUtil.showError( this,data.getStringExtra("content"));
            }
        }

    }


    /**
     * Receives version-check data in the middle of a login. The version info is stored for
     * doWithClientVersionLow, the sidebar dot preference is set, and login either continues or
     * stops behind an upgrade dialog.
     */
    @Override
    public void showDlg(final boolean forceUpdate, final String des, final String newVersion, final String url, final boolean isMan,
                        final ValidateUserParam param) {
        mDes = des;
        mNewVersion = newVersion;
        downloadUrl = url;
        LogUtil.d("checked upgrade task info: mDes "+ mDes + " mNewVersion:"+mNewVersion+" downloadUrl:" + downloadUrl);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    Map<String, Boolean> dot = BaseUpgradeDialog.GetVersionCheckParam(newVersion,forceUpdate);
                    // Keys missing from the map count as false.
                    boolean isShowYellow = dot.containsKey("ShowYellowDot")? dot.get("ShowYellowDot").booleanValue():false;
                    boolean isShowUpdate = dot.containsKey("PopupDlg")? dot.get("PopupDlg").booleanValue():false;

                    // No yellow dot means no dialog: the dot preference is set to "0" and login
                    // continues at once.
                    if(isShowYellow)
                    {
                        PreferenceUtil.setValue("SHOW_YELLOW_DOTS_IN_SIDEBAR","1");
                        if(isShowUpdate) {
                            if(timerOutWarningHandler!=null) {
                                timerOutWarningHandler.removeCallbacksAndMessages(null);
                                timerOutWarningHandler=null;
                            }
                            // When the upgrade dialog appears, the request stops here and the
                            // buttons re-enable; login continues only if showing the dialog
                            // throws.
                            EnableBtn(true);
                            BaseUpgradeDialog dialog = UpgradeDialogFactory.get(LoginActivity.this,
                                    true, forceUpdate, des, newVersion, url,null);
                            if (!isFinishing()) {
                                try {
                                    dialog.show();
                                } catch(WindowManager.BadTokenException exception)
                                {
                                    LogUtil.e( getString(R.string.auto_upgrade, exception.getMessage()));
                                    // If the dialog cannot be shown, the spinner restarts and
                                    // login resumes with the saved parameters.
                                    EnableBtn(false);
                                    continueLoginOperation(param);
                                }
                            }
                        }
                        else{
                            continueLoginOperation(param);
                        }
                    }
                    else{
                        PreferenceUtil.setValue("SHOW_YELLOW_DOTS_IN_SIDEBAR","0");
                        continueLoginOperation(param);
                    }
            }

        });
    }

    /**
     * Arms a fresh slow-network warning and resumes validation with every field of the saved
     * parameter object; doWithAuthResult cancels the warning when the answer arrives.
     */
    private void continueLoginOperation(ValidateUserParam param)
    {
        timerOutWarningHandler = new Handler();
        timerOutWarningHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TopPromptUtil.showWarn(LoginActivity.this,R.string.network_slow);
            }
        },LOGIN_TIMEOUT_WARNING);

        httpClient.continueValidateUser(param.getAuthUrl(),param.getUIStyle(),param.getCustomerId(),param.isManualLogin(),param.getActivity(),
              param.getId(),param.getToken(),param.isChangePass(),param.getPassword(),param.getUsername(),param.getVerificationCode(),param.getOtpMiddleToken(),param.getMapParam());
    }

}
