/*
 * Runs the main connection screen. The power button, or the base class through btnPowerClick,
 * starts and stops a connection, and every status change goes through changeUIStatus.
 * changeUIStatus sets the button text, the "Connecting" animation, the timeout timers, the
 * chronometer and the traffic counters. doWithConnResult handles the server's connect reply: it
 * writes cpeagent.conf and checks whether the cached filter is current. It then either asks
 * httpClient for a new filter, handled in doWithFilterResult, or binds the service directly.
 * SelfHandler receives status, traffic, token and heartbeat messages from other components.
 * screenAdaptation scales every view against a 375 x 812 reference size.
 */
package com.dalraria;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dalraria.entity.FilterConfig;
import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.ConnStatus;
import com.dalraria.enums.MessageValue;
import com.dalraria.enums.NetworkType;
import com.dalraria.interfaces.DoWithUpgradeDialogResult;
import com.dalraria.param.ValidateUserParam;
import com.dalraria.upgrade.BaseUpgradeDialog;
import com.dalraria.upgrade.UpgradeDialogFactory;
import com.dalraria.util.BarUtils;
import com.dalraria.util.LogUtil;
import com.dalraria.util.NetworkUtil;
import com.dalraria.util.PreferenceUtil;
import com.dalraria.util.ToolUtil;
import com.dalraria.util.TopPromptUtil;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The type Main activity.
 */
public class AppexMainActivity extends BaseMainActivity {

    /**
     * Delay in milliseconds between frames of the "Connecting" dot animation, and also the delay
     * before its first frame after entering CONNECTING.
     */
    private static final int CON_LOADING_TIME = 300;
    /**
     * After 60000 ms (60 s) in CONNECTING, the timeout runnable shows a timeout error and forces
     * DISCONNECTION, unless a later status change cancels it first.
     */
    private static final int AGENT_WAIT_TIMEOUT = 60000;
    //Notify user to check if network is slow by long waiting
    private static final int CON_TIMEOUT_WARNING = 40000;
    /**
     * Frame counter for the dot animation, where connCount % 4 picks 0 to 3 dots. Entering
     * CONNECTING resets it to 1, so the first frame after the reset shows one dot.
     */
    private int connCount = 0;
    /**
     * Heartbeat interval from the last successful connect reply, served through getHeartInterval.
     * It stays null until a reply with code 0 has complete fields.
     */
    private Integer heartInterval;
    /**
     * Heartbeat URL from the same connect reply, served through getHeartUrl. It is null before the
     * first complete successful reply.
     */
    private String heartUrl;
    /**
     * Handed out through getHandler so other components can post status and traffic messages.
     * SelfHandler keeps only a weak reference to this activity.
     */
    private final Handler handler = new SelfHandler(this);
    private DrawerLayout drawer;
    private Chronometer chronometer;
    private Button btnPower;
    private TextView tvDownValue;
    private TextView tvDownType;
    private TextView tvUpValue;
    private TextView tvUpType;
    private TextView wifiText;
    private TextView mobileText;
    /**
     * Running total of downByte values received while the cached network type is Wi-Fi. It is
     * reset to 0 when the connection is established and shown through wifiText.
     */
    private double wifiBytesValue;
    /**
     * Running total of downByte values received while on mobile data. It is reset together with
     * wifiBytesValue when the connection is established.
     */
    private double mobileBytesValue;
    /**
     * Runs only the dot animation, so removeCallbacks(runnable) can stop it without touching other
     * delayed work.
     */
    private Handler conWaitHandler;
    /**
     * Holds the 3 s delayed steps of CONNECTION and DISCONNECTING. DISCONNECTION clears all of
     * them so a stale step cannot overwrite the reset screen.
     */
    private Handler postDelayedHandler;
    /**
     * The runnable reposts itself every 300 ms and never stops on its own. It runs until
     * DISCONNECTION, DISCONNECTING or the delayed CONNECTION step removes it, so it must be
     * removed before it is posted again.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Example: connCount 5 gives index 1 and the text "Connecting.", then connCount 6
            // gives "Connecting..". The click handler still recognises every frame because it uses
            // contains on the connecting string.
            int index = connCount % 4;
            switch (index) {
                case 0:
                    btnPower.setText("Connecting");
                    break;
                case 1:
                    btnPower.setText("Connecting.");
                    break;
                case 2:
                    btnPower.setText("Connecting..");
                    break;
                case 3:
                    btnPower.setText("Connecting...");
                    break;
            }
            connCount++;
            //Execute again in 300 ms
            conWaitHandler.postDelayed(this, CON_LOADING_TIME);
        }
    };

    /**
     * These getters and setters let the static SelfHandler reach the traffic views and byte totals
     * through its weak reference.
     */
    public TextView getTvDownValue() {
        return tvDownValue;
    }

    public TextView getTvUpValue() {
        return tvUpValue;
    }

    public TextView getTvDownType() {
        return tvDownType;
    }

    public TextView getTvUpType() {
        return tvUpType;
    }

    public TextView getWifiText() {
        return wifiText;
    }

    public TextView getMobileText() {
        return mobileText;
    }

    public double getWifiBytesValue() {
        return wifiBytesValue;
    }

    /**
     * Called by SelfHandler with the old total plus the new downByte value, so the field works as
     * an accumulator rather than a snapshot.
     */
    public void setWifiBytesValue(double wifiBytesValue) {
        this.wifiBytesValue = wifiBytesValue;
    }

    public double getMobileBytesValue() {
        return mobileBytesValue;
    }

    public void setMobileBytesValue(double mobileBytesValue) {
        this.mobileBytesValue = mobileBytesValue;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main_usa;
    }

    @Override
    protected boolean isAppex() {
        return true;
    }

    /**
     * Init ui views.
     */
    @Override
    protected void initView() {
        //Instantiate
        drawer = findViewById(R.id.drawer_layout);
        // navigationView is inherited from the base class and is used again by the menu,
        // upgrade-dialog and layout code.
        navigationView = findViewById(R.id.nav_view);

        chronometer = findViewById(R.id.usa_tv_con_time);
        btnPower = findViewById(R.id.usa_btn_connect);
        // Sets the idle look: the connect text, color -1 (which as an ARGB int is opaque white)
        // and the green background. The click handler reads this text to decide what a tap means.
        switchPowerStatus(R.string.usa_connect, -1, R.drawable.selector_btn_green_corner_10);

        tvDownValue = findViewById(R.id.usa_tv_down_value);
        tvDownType = findViewById(R.id.usa_tv_down_type);
        tvUpValue = findViewById(R.id.usa_tv_up_value);
        tvUpType = findViewById(R.id.usa_tv_up_type);

        wifiText = findViewById(R.id.usa_tv_wifi);
        mobileText = findViewById(R.id.usa_tv_mobile);

        // Both Handlers are created with the no-argument constructor, so they run on the Looper of
        // the thread that calls initView.
        postDelayedHandler = new Handler();
        conWaitHandler = new Handler();
    }

    /**
     * Init views event listener.
     */
    @Override
    protected void initListener() {
        //Add the listen
        navigationView.setNavigationItemSelectedListener(this);

        btnPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's current text is the state the click handler switches on: the
                // connect text starts a connection, and stop or connecting text opens a
                // confirmation dialog. Any change to those string resources or to
                // switchPowerStatus calls changes this dispatch.
                String txtPower = btnPower.getText().toString();
                Resources res = getResources();
                if (txtPower.equals(res.getString(R.string.usa_connect))) {
                    startPower();
                } else if (txtPower.equals(res.getString(R.string.usa_stop))) {
                    // The stop dialog opens only once connStatus is already CONNECTION, so a tap
                    // during the 3 s delay before Stop appears does nothing on this branch.
                    if (connStatus == ConnStatus.CONNECTION) {
                        createDlg(false);
                    }
                } else if (txtPower.contains(res.getString(R.string.usa_connecting))) {
                    // contains is used because the animation appends zero to three dots to the
                    // connecting text. The dialog passes true here and false from the stop branch.
                    if (connStatus == ConnStatus.CONNECTING) {
                        createDlg(true);
                    }
                }
            }
        });
        //Timer listens on event switching status
        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override

            public void onChronometerTick(Chronometer timer) {
                // Elapsed milliseconds since the base, split into zero-padded hours, minutes and
                // seconds. Example: 3725000 ms gives h 1, m 125000/60000 = 2 and s 5000/1000 = 5,
                // shown as "01:02:05".
                long time = SystemClock.elapsedRealtime() - timer.getBase();
                int h = (int) (time / 3600000);
                int m = (int) (time - h * 3600000) / 60000;
                int s = (int) (time - h * 3600000 - m * 60000) / 1000;
                String hh = h < 10 ? "0" + h : h + "";
                String mm = m < 10 ? "0" + m : m + "";
                String ss = s < 10 ? "0" + s : s + "";
                timer.setText(hh + ":" + mm + ":" + ss);
            }
        });
    }

    @Override
    protected void initDrawerMenu() {
        //Open the drawer menu
        ImageButton btnMenu = findViewById(R.id.usa_btn_menu);
        // Toggles the start-side drawer: opens it when closed and closes it when open.
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.openDrawer(GravityCompat.START);
                } else {
                    drawer.closeDrawer(GravityCompat.START);
                }
            }
        });
    }

    @Override
    protected void btnPowerClick() {
        // Goes through the same text-based dispatch as a real tap, so the result depends on what
        // the button shows at that moment.
        btnPower.performClick();
    }

    @Override
    protected void navigationMenuClear() {
        // The stored flag is "1" when a newer version was reported by showDlg; a missing value
        // counts as "0". The matching drawer menu is inflated after clearing the old one so items
        // are not duplicated.
        boolean isShowDot = "1".equals(PreferenceUtil.getValue("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0"));
        if (isShowDot) {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.menu_main_drawer_newversion);
        } else {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.menu_main_drawer);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. Otherwise the first press only warns and sets
        // exitFlag, and a later press disconnects and then finishes the activity. exitFlag is not
        // cleared in this method.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (!exitFlag) {
                TopPromptUtil.showWarn(this,R.string.show_exit);
                exitFlag = true;
            } else {
                this.setConnStatus(ConnStatus.DISCONNECTION, true);
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void changeUIStatus(final ConnStatus status) {
        // Every status change cancels the pending 60 s timeout and 40 s warning. This is how
        // reaching CONNECTION, or any other transition, keeps them from firing later.
        if (timerOutHandler != null) {
            timerOutHandler.removeCallbacksAndMessages(null);
            timerOutHandler = null;
        }
        if (timerOutWarningHandler != null) {
            timerOutWarningHandler.removeCallbacksAndMessages(null);
            timerOutWarningHandler = null;
        }
        if (ConnStatus.DISCONNECTION.equals(status)) {
            connStatus = status;
            switchPowerStatus(R.string.usa_connect, -1, R.drawable.selector_btn_green_corner_10);
            chronometer.setText(R.string.usa_time_zero);
            chronometer.stop();
            tvDownValue.setText(R.string.usa_zero_k_value);
            tvDownType.setText(R.string.usa_zero_k_type);
            tvUpValue.setText(R.string.usa_zero_k_value);
            tvUpType.setText(R.string.usa_zero_k_type);

            wifiText.setText(R.string.zero_m);
            mobileText.setText(R.string.zero_m);
            // Leaving the connection unbinds the service that conn bound in doWithConnResult or
            // doWithFilterResult.
            this.conn.unbindFromService();
            // Drops any pending 3 s CONNECTION or DISCONNECTING step, so that step cannot switch
            // the button back to Stop or loop into another DISCONNECTION.
            postDelayedHandler.removeCallbacksAndMessages(null);
            //When connecting, the runnable will not be removed.
            //Once disconnected, connCount = 1. Reapply this timer, connCount will multiply and unexpected occur.
            conWaitHandler.removeCallbacks(runnable);
        } else if (ConnStatus.CONNECTING.equals(status)) {
            connStatus = status;
            tvDownValue.setText(R.string.usa_zero_k_value);
            tvDownType.setText(R.string.usa_zero_k_type);
            tvUpValue.setText(R.string.usa_zero_k_value);
            tvUpType.setText(R.string.usa_zero_k_type);

            wifiText.setText(R.string.zero_m);
            mobileText.setText(R.string.zero_m);

            // The connecting text is set before the animation starts. The first animated frame
            // comes 300 ms later with connCount 1, giving one dot.
            switchPowerStatus(R.string.usa_connecting, -1, R.drawable.selector_btn_green_corner_10);
            connCount = 1;
            conWaitHandler.postDelayed(runnable, CON_LOADING_TIME);

            // The chronometer is zeroed and stopped here; it only starts in the delayed CONNECTION
            // step.
            chronometer.setText(R.string.usa_time_zero);
            chronometer.stop();

            //Timeout control
            timerOutHandler = new Handler();
            timerOutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TopPromptUtil.showError(AppexMainActivity.this,R.string.error_3010_conn_timeout_agent);
                    setConnStatus(ConnStatus.DISCONNECTION, true);
                }
            }, AGENT_WAIT_TIMEOUT);
            //Warn that the network may be slow after a long wait
            timerOutWarningHandler = new Handler();
            timerOutWarningHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TopPromptUtil.showWarn(AppexMainActivity.this,R.string.network_slow);
                }
            }, CON_TIMEOUT_WARNING);
        } else if (ConnStatus.CONNECTION.equals(status) && !connStatus.equals(status)) {
            //Only when the connection status is changed would the following UI operation be executed.
            TopPromptUtil.closePrompt();
            tvDownValue.setText(R.string.usa_zero_k_value);
            tvDownType.setText(R.string.usa_zero_k_type);
            tvUpValue.setText(R.string.usa_zero_k_value);
            tvUpType.setText(R.string.usa_zero_k_type);

            wifiText.setText(R.string.zero_m);
            mobileText.setText(R.string.zero_m);

            // For 3 s the button keeps animating and connStatus keeps its previous value. Until
            // the runnable sets CONNECTION, SelfHandler ignores traffic messages and a tap is
            // handled as a tap during connecting.
            postDelayedHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switchPowerStatus(R.string.usa_stop, Color.BLACK, R.drawable.selector_btn_gray_corner_10);
                    conWaitHandler.removeCallbacks(runnable);
                    tvDownValue.setText(R.string.usa_zero_value0);
                    tvUpValue.setText(R.string.usa_zero_value0);
                    chronometer.setBase(SystemClock.elapsedRealtime());
                    chronometer.setVisibility(View.VISIBLE);
                    chronometer.start();
                    connStatus = ConnStatus.CONNECTION;
                    // Both byte totals restart at zero for each new connection, so the Wi-Fi and
                    // mobile figures cover only the current session.
                    wifiBytesValue = 0D;
                    mobileBytesValue = 0D;

                    wifiText.setText(R.string.mb0);
                    mobileText.setText(R.string.mb0);
                }
            }, 3000);
            // If a forced-upgrade dialog is pending, the connection is dropped at once. That
            // DISCONNECTION also clears the 3 s runnable just posted, so the Stop state never
            // appears.
            if (hasForceUpgradeDlg) {
                this.setConnStatus(ConnStatus.DISCONNECTION, false);
            }
        } else if (ConnStatus.DISCONNECTING.equals(status)) {
            // The disconnecting text is recognised by none of the click handler's branches, so
            // taps do nothing during this phase. After 3 s the runnable completes the move to
            // DISCONNECTION whatever else happened.
            switchPowerStatus(R.string.usa_disconnecting, Color.BLACK, R.drawable.selector_btn_gray_corner_10);
            conWaitHandler.removeCallbacks(runnable);
            connStatus = status;
            postDelayedHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppexMainActivity.this.setConnStatus(ConnStatus.DISCONNECTION, true);
                }
            }, 3000);
        }
    }

    /**
     * resText must be a string resource, because the click handler compares the button's text with
     * resource strings. resColor is a color value, not a resource id; -1 is opaque white.
     */
    private void switchPowerStatus(int resText, int resColor, int resBg) {
        btnPower.setText(resText);
        btnPower.setTextColor(resColor);
        btnPower.setBackgroundResource(resBg);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Handle navigation view item clicks here.
        int id = menuItem.getItemId();

        // Each known menu item starts its screen with the application context, and sign-out opens
        // a confirmation dialog. The drawer closes and true is returned for every item, known or
        // not.
        if (id == R.id.nav_about) {
            //About page
            Intent intent = new Intent();
            intent.setClass(this.getApplicationContext(), AboutActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_log) {//Log
            Intent intent = new Intent();
            intent.setClass(this.getApplicationContext(), LogActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_setting) {//Setting
            Intent intent = new Intent();
            intent.setClass(this.getApplicationContext(), SettingTotalActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_signout) {
            createLogoutDlg();
        }

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void doWithLogoutResult(boolean tokenInvalid) {
        // Opens the login screen and finishes this one. The "InvalidToken" extra is added as the
        // string "1" only when tokenInvalid is true, while "NeedSignOut" is always true.
        Intent intent = new Intent();
        intent.setClass(this.getApplicationContext(), LoginActivity.class);
        if (tokenInvalid) {
            intent.putExtra("InvalidToken", "1");
        }
        intent.putExtra("NeedSignOut", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void showDlg(final boolean forceUpgrade, final String des, final String newVersion, final String downloadUrl, final boolean cloudState, ValidateUserParam paramData) {
        // The work is posted to the UI thread because it changes menus and shows a dialog. A
        // missing key in the version-check map counts as false.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, Boolean> map = BaseUpgradeDialog.GetVersionCheckParam(newVersion, forceUpgrade);
                boolean isShowDot = map.containsKey("ShowYellowDot") ? map.get("ShowYellowDot") : false;
                boolean isUpgrade = map.containsKey("PopupDlg") ? map.get("PopupDlg") : false;

                // The yellow-dot flag is saved as "1" or "0" here, and navigationMenuClear later
                // reads it to pick the matching menu.
                if (isShowDot) {
                    PreferenceUtil.setValue("SHOW_YELLOW_DOTS_IN_SIDEBAR", "1");
                    navigationView.getMenu().clear();
                    navigationView.inflateMenu(R.menu.menu_main_drawer_newversion);

                    // The upgrade popup is only reached when the yellow dot is also set. When it
                    // is shown, the connection is stopped first through
                    // disconnectedDueForcedUpgrade.
                    if (isUpgrade) {
                        //run upgrade and not connect after this
                        disconnectedDueForcedUpgrade(forceUpgrade);
                        // Any dialog already showing is dismissed so that only one upgrade dialog
                        // is on screen.
                        if (upgradeDlg != null && upgradeDlg.isShowing()) {
                            upgradeDlg.dismiss();
                        }
                        upgradeDlg = UpgradeDialogFactory.get(AppexMainActivity.this, false, forceUpgrade, des,
                                newVersion, downloadUrl, new DoWithUpgradeDialogResult() {
                                    @Override
                                    public void cancelContinueRequestInter() { //user refuses to upgrade
                                        //Disconnect first, then log out to the login page
                                        setConnStatus(ConnStatus.DISCONNECTION, false);
                                        // If the user turns down the upgrade, the connection is
                                        // dropped first and then logoutForTokenInvalid(true) is
                                        // called.
                                        logoutForTokenInvalid(true);
                                    }
                                });
                        // The dialog is skipped while the activity is finishing, and a
                        // BadTokenException from a dead window is only logged.
                        if (!isFinishing()) {
                            try {
                                upgradeDlg.show();
                            } catch (WindowManager.BadTokenException e) {
                                LogUtil.e(getString(R.string.auto_upgrade, e.getMessage()));
                            }
                        }
                    }
                } else {
                    PreferenceUtil.setValue("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0");
                    navigationView.getMenu().clear();
                    navigationView.inflateMenu(R.menu.menu_main_drawer);
                }
            }
        });
    }

    @Override
    public void doWithConnResult(final int code, final Integer cusId, final String comm, final Integer cpeId, final Integer orchid, final String content, final String filterUrl, final String heart_beat_url, final Integer heartbeatInterval, final String siteTemplate, final Integer mobileVersion, final String SN, final JSONArray bakComm, boolean cloudState) {
        // Handles the connect reply on the UI thread. Code 0 goes on to the config and filter
        // checks, and every failure path sets DISCONNECTION. A failure then calls reConnect when
        // isReConnecting is false and shows an error when it is true.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (code == 0) {
                    // A reply that arrives after the user cancelled is dropped without changing
                    // state.
                    if (isCancelConnection) {
                        return;
                    }
                    LogUtil.n(getString(R.string.connect_event));
                    String user;
                    // The name written to the connection log comes from the third-party user entry
                    // when outer auth is on, and from the username entry otherwise. Both default
                    // to "".
                    if (PreferenceUtil.IsOuterAuth()) {
                        user = PreferenceUtil.getValue("THIRD_PARTY_USER", "");
                    } else {
                        user = PreferenceUtil.getValue("USERNAME", "");
                    }
                    String savedCusId = PreferenceUtil.getValue("CUSTOMERID", "");

                    LogUtil.i(getString(R.string.conn_info, user, savedCusId, SN.toUpperCase()));

                    // If any of the four ids is missing, the reply is treated like a parse error:
                    // disconnect, then reconnect or show error 3008.
                    if (cusId == null || comm == null || cpeId == null || orchid == null) {
                        setConnStatus(ConnStatus.DISCONNECTION, false);
                        if (isReConnecting) {
                            TopPromptUtil.showError(AppexMainActivity.this,R.string.error_3008_parse_json);
                        } else {
                            reConnect();
                        }
                    } else {
                        // The heartbeat values are stored only for a complete reply, so the
                        // getters keep the previous connection's values otherwise.
                        heartInterval = heartbeatInterval;
                        heartUrl = heart_beat_url;
                        //Cache the returned cpeId
                        PreferenceUtil.setValue("CPEID", "" + String.valueOf(cpeId));

                        //Write the configuration file used by the agent
                        try {
                            // FileWriter without the append flag replaces the file, so each
                            // connect writes a fresh config in getFilesDir. It holds one key=value
                            // entry per line, ending with the platform line separator.
                            FileWriter configWrite = new FileWriter(getFilesDir().getAbsolutePath() + "/cpeagent.conf");
                            String line = System.getProperty("line.separator");
                            configWrite.write("orchid=" + String.valueOf(orchid) + line);
                            configWrite.write("cpeid=" + String.valueOf(cpeId) + line);
                            configWrite.write("customerid=" + String.valueOf(cusId) + line);
                            configWrite.write("commaddr=" + comm + line);
                            // Each backup address gets its own bakcommaddr line. Example: a
                            // two-element array writes two such lines after commaddr. A null or
                            // empty array writes none.
                            if(bakComm!=null&&bakComm.length()>0){
                                for (int i = 0; i < bakComm.length(); i++) {
                                    configWrite.write("bakcommaddr=" + bakComm.get(i).toString() + line);
                                }
                            }
                            configWrite.flush();
                            configWrite.close();

                            //Compare the filter hash
                            LogUtil.i(getString(R.string.check_filter));
                            // Despite the names, both values are SHA-256 strings. MD5SALT holds
                            // the hash of the last downloaded filter text, so they match only when
                            // the current raw JSON equals that text.
                            String filterMd5 = ToolUtil.sha256(filterConfig.getRawJson());
                            String saltMd5 = PreferenceUtil.getValue("MD5SALT", "");
                            //The filter version is built from siteTemplate and mobileTrafficVersion
                            String newversion = null;
                            // Example: siteTemplate "t1" with mobileVersion 7 gives "/t1/7". When
                            // either is null, the version is parsed from filterUrl and may be
                            // null.
                            if ((siteTemplate != null) && (mobileVersion != null)) {
                                newversion = "/" + siteTemplate + "/" + String.valueOf(mobileVersion);
                            } else {
                                //Otherwise parse the version from filterUrl
                                newversion = parseVersionUrl(filterUrl);
                            }
                            String oldVersion = PreferenceUtil.getValue("FILTERVERSION", "");
                            // A new filter is fetched when the current hash is empty or differs
                            // from the saved one, or when the version is null, empty or differs
                            // from FILTERVERSION. Only when all of these match is the service
                            // bound without a download.
                            if (filterMd5.isEmpty() || !filterMd5.equals(saltMd5) || newversion == null || newversion.isEmpty() || !newversion.equals(oldVersion)) {
                                LogUtil.i(getString(R.string.loading_filter));
                                // This activity is passed as the callback target, and the
                                // connection continues only after the filter result is handled.
                                httpClient.GetAndUpdateFilterConfig(newversion, filterUrl, AppexMainActivity.this);
                            } else {
                                LogUtil.i(getString(R.string.filter_no_change));
                                //Bind Cpeagent and VPN
                                if(!isCancelConnection){
                                    conn.bindToService();
                                }else{
                                    return;
                                }
                            }
                        } catch (IOException | JSONException | ClassCastException e) {
                            setConnStatus(ConnStatus.DISCONNECTION, false);
                            if (isReConnecting) {
                                LogUtil.e(e.getMessage());
                                LogUtil.e(String.valueOf(bakComm));
                                TopPromptUtil.showError(AppexMainActivity.this,R.string.write_config);
                            } else {
                                reConnect();
                            }
                        }
                    }
                } else if (code == AuthStatus.UNKNOWNHOST.getValue()) {
                    setConnStatus(ConnStatus.DISCONNECTION, false);
                    if (isReConnecting) {
                        TopPromptUtil.showError(AppexMainActivity.this,R.string.error_3018_cannot_resolve);
                    } else {
                        reConnect();
                    }
                } else if (code == AuthStatus.CONNECTERROR.getValue()) {
                    setConnStatus(ConnStatus.DISCONNECTION, false);
                    if (isReConnecting) {
                        TopPromptUtil.showError(AppexMainActivity.this,R.string.error_3020_cannot_connect);
                    } else {
                        reConnect();
                    }
                } else if (code == AuthStatus.JSONERROR.getValue()) {
                    setConnStatus(ConnStatus.DISCONNECTION, false);
                    if (isReConnecting) {
                        TopPromptUtil.showError(AppexMainActivity.this,R.string.error_3008_parse_json);
                    } else {
                        reConnect();
                    }
                } else if (code == AuthStatus.TIMEOUT.getValue()) {
                    setConnStatus(ConnStatus.DISCONNECTION, false);
                    if (isReConnecting) {
                        TopPromptUtil.showError(AppexMainActivity.this,R.string.error_3001_conn_timeout);
                    } else {
                        reConnect();
                    }
                } else {
                    setConnStatus(ConnStatus.DISCONNECTION, false);
                    // With no content, the generic message is filled with the numeric code and an
                    // empty detail.
                    if (content == null || content.length() == 0) {
                        if (isReConnecting) {
                            String template = getResources().getString(R.string.error_3007_unknow_error);
                            String message = String.format(template, code, "");
                            TopPromptUtil.showError(AppexMainActivity.this,message);
                        } else {
                            reConnect();
                        }
                    } else {
                        // A content string containing "401" skips the reconnect or error pattern.
                        // It leads to logout, or to the change-password dialog when the text also
                        // contains "password".
                        if (content.contains("401")) {
                            if (!content.contains("password")) {
                                //invalid token, turn to login page
                                logoutForTokenInvalid();
                            } else {
                                createChangePassDlg();
                            }
                        } else {
                            if (isReConnecting) {
                                TopPromptUtil.showError(AppexMainActivity.this,content);
                            } else {
                                reConnect();
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void doWithFilterResult(final String versionNow, final int code, final String result, final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A filter that arrives after cancellation is ignored, so the service is not
                // bound.
                if (isCancelConnection) {
                    return;
                }

                // Success requires HTTP 200, a non-null body and a successful parse. Any other
                // outcome disconnects and then reconnects or shows error 3003.
                if (code == 200 && result != null) {
                    if (filterConfig.parseJsonToObj(result)) {
                        //cache the version and hash of the downloaded filter
                        PreferenceUtil.setValue("FILTERVERSION", versionNow);
                        PreferenceUtil.setValue("MD5SALT", ToolUtil.sha256(result));
                        //write result into file
                        saveFilterConfig(filterConfig.getRawJson());
                        //Turn on the VPN
                        conn.bindToService();
                    } else {
                        setConnStatus(ConnStatus.DISCONNECTION, false);
                        if (isReConnecting) {
                            String content = getResources().getString(R.string.unrecog_response);
                            String errorContent = getResources().getString(R.string.error_3003_wrong_filter, content);
                            TopPromptUtil.showError(AppexMainActivity.this,errorContent);
                        } else {
                            reConnect();
                        }
                    }
                } else {
                    setConnStatus(ConnStatus.DISCONNECTION, false);
                    if (isReConnecting) {
                        // For a non-200 answer, the HTTP code itself is the detail in the 3003
                        // message. Example: 404 gives the detail "404".
                        String content = String.format("%d", code);
                        String errorContent = getResources().getString(R.string.error_3003_wrong_filter, content);
                        TopPromptUtil.showError(AppexMainActivity.this,errorContent);
                    } else {
                        reConnect();
                    }
                }
            }
        });
    }

    @Override
    public void doWithDisconnectResult(int code, final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(error)) {
                    return;
                }
                if (error.contains("401")) {
                    if (!error.contains("password")) {
                        //invalid token, turn to login page
                        logoutForTokenInvalid();
                    } else {
                        createChangePassDlg();
                    }
                }
            }
        });
    }

    @Override
    public String getHeartUrl() {
        return this.heartUrl;
    }

    @Override
    public Integer getHeartInterval() {
        return this.heartInterval;
    }

    /**
     * Get current connection status
     *
     * @return current connection status
     */
    public ConnStatus getConnStatus() {
        return this.connStatus;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public FilterConfig getFilterConfig() {
        return this.filterConfig;
    }

    /**
     * Static, and holds the activity only through a WeakReference, so queued messages do not keep
     * a destroyed activity in memory. Messages handled after the activity is collected are
     * dropped.
     */
    private static class SelfHandler extends Handler {
        private final WeakReference<AppexMainActivity> mActivity;

        private SelfHandler(AppexMainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final AppexMainActivity activity = mActivity.get();
            if (activity != null) {
                // A msg.what below 8192 is treated as a ConnStatus code and applied through
                // setConnStatus. Every other kind is matched against MessageValue values.
                if (msg.what < 8192) {//connection status change
                    ConnStatus newStatus = ConnStatus.fromInt(msg.what);
                    activity.setConnStatus(newStatus, true);
                } else if (MessageValue.FLOWS.getValue().equals(msg.what) && ConnStatus.CONNECTION.equals(activity.getConnStatus())) {
                    // Bundle.getDouble returns 0.0 for a missing key, so a message without speeds
                    // shows zero.
                    Double downSpeed = msg.getData().getDouble("down");
                    Double upSpeed = msg.getData().getDouble("up");
                    // transbpsArr returns the number and its unit as separate strings, shown in
                    // the value and type views.
                    String[] downSpeedArr = ToolUtil.transbpsArr(downSpeed);
                    String[] upSpeedArr = ToolUtil.transbpsArr(upSpeed);
                    activity.getTvDownValue().setText(downSpeedArr[0]);
                    activity.getTvDownType().setText(downSpeedArr[1]);
                    activity.getTvUpValue().setText(upSpeedArr[0]);
                    activity.getTvUpType().setText(upSpeedArr[1]);

                    // The "status" field: 1 raises the all-connections-down warning and flag. A
                    // negative value logs the value and disconnects. Any other value clears the
                    // flag and closes the prompt if the flag was set.
                    long connectionCount = msg.getData().getLong("status");
                    if (connectionCount == 1) {
                        activity.setAllConnectionDown(true);
                        TopPromptUtil.showWarn(activity,R.string.error_3011_all_connection_down);
                    } else if (connectionCount < 0) {
                        LogUtil.i(activity.getString(R.string.dp_abnormal, connectionCount));
                        activity.setConnStatus(ConnStatus.DISCONNECTION, true);
                        activity.setAllConnectionDown(false);
                    } else {
                        if (activity.getAllConnectionDown()) {
                            LogUtil.n(activity.getString(R.string.network_restore));
                            activity.setAllConnectionDown(false);
                            TopPromptUtil.closePrompt();
                        }
                    }

                    // downByte is added to the Wi-Fi or mobile total according to the cached
                    // network type. Any other type is not counted in either total.
                    NetworkType type = NetworkUtil.getCachedNetworkType(activity.getApplicationContext());
                    if (NetworkType.WIFI.equals(type)) {//wifi
                        activity.setWifiBytesValue(activity.getWifiBytesValue() + msg.getData().getDouble("downByte"));
                        activity.getWifiText().setText(ToolUtil.transBytes(activity.getWifiBytesValue()));
                    } else if (NetworkType.MOBILE.equals(type)) {//Mobile
                        activity.setMobileBytesValue(activity.getMobileBytesValue() + msg.getData().getDouble("downByte"));
                        activity.getMobileText().setText(ToolUtil.transBytes(activity.getMobileBytesValue()));
                    }
                    //If the VPN is gone while connected, disconnect
                    if (!NetworkUtil.isHasVPN() && activity.getConnStatus().equals(ConnStatus.CONNECTION)) {
                        activity.setConnStatus(ConnStatus.DISCONNECTION, true);
                    }
                } else if (MessageValue.ALL_DNS_FAIL.getValue().equals(msg.what)) {
                    TopPromptUtil.showWarn(activity,R.string.error_3025_all_dns_bad);
                } else if (MessageValue.INVALID_TOKEN.getValue().equals(msg.what)) {
                    activity.setConnStatus(ConnStatus.DISCONNECTION, false);
                    activity.logoutForTokenInvalid();
                } else if (MessageValue.INVALID_TOKEN_CHANGE_PASSWORD.getValue().equals(msg.what)) {
                    activity.setConnStatus(ConnStatus.DISCONNECTION, false);
                    activity.createChangePassDlg();
                } else if (MessageValue.HEART_BEAT_DISCONNECT.getValue().equals(msg.what)) {
                    //Notice the user and disconnect.
                    if (TextUtils.isEmpty(msg.obj.toString())) {
                        TopPromptUtil.showError(activity,R.string.disconnect_orch_notify_is_empty);
                    } else {
                        TopPromptUtil.showError(activity,R.string.disconnect_orch_notify);
                    }
                    //Disconnected
                    activity.setConnStatus(ConnStatus.DISCONNECTION, true);
                } else if (MessageValue.HEART_BEAT_RECONNECT.getValue().equals(msg.what)) {
                    if (TextUtils.isEmpty(msg.obj.toString())) {
                        TopPromptUtil.showWarn(activity,R.string.reconnect_orch_notify_is_empty);
                    } else {
                        TopPromptUtil.showWarn(activity,R.string.reconnect_orch_notify);
                    }
                    activity.setConnStatus(ConnStatus.DISCONNECTION, true);
                    //Reconnect in one second
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.isReConnecting = true;
                            activity.startConnect();
                        }
                    },1000);
                }
            }

        }
    }

    /**
     * Written by SelfHandler when the status field reports that all connections are down or back,
     * and read to decide whether a restore notice is due.
     */
    public void setAllConnectionDown(Boolean allConnectionDown) {
        this.isAllConnectionDown = allConnectionDown;
    }

    public boolean getAllConnectionDown() {
        return this.isAllConnectionDown;
    }


    @Override
    protected void screenAdaptation() {
        //This is used to get the width, height and DPI of mobile
        int statusBarHeight = BarUtils.getStatusBarHeight();
        int navBarHeight = BarUtils.getNavBarHeight();
        System.out.println("home device statusBarHeight:" + statusBarHeight + " navBarHeight:" + navBarHeight);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int appexWidth = metrics.widthPixels;
        int appexHeight = metrics.heightPixels;
        // screenHeight adds the status bar height to heightPixels and drives most vertical sizes
        // below. The drawer header uses heightPixels alone.
        int screenHeight  = metrics.heightPixels + statusBarHeight;
        System.out.println("home device  widths:" + appexWidth + " heights:" + appexHeight);
        //Navigation layout start
        View nav_view = this.navigationView.getHeaderView(0);
        LinearLayout imageViewLL = nav_view.findViewById(R.id.imageViewLL);
        ImageView cusResImg = nav_view.findViewById(R.id.cusResImg);
        LinearLayout.LayoutParams ll_LayoutParams = (LinearLayout.LayoutParams) imageViewLL.getLayoutParams();
        // Example: heightPixels 1624 gives h = 102312, a header width of 4*102312/812 = 504 and a
        // height of 126. The top margin is 192 plus the status bar and the bottom margin is 216.
        int h = 63 * appexHeight;
        ll_LayoutParams.width = 4 * h / 812;
        ll_LayoutParams.height = h / 812;
        ll_LayoutParams.topMargin = 96 * appexHeight / 812 + statusBarHeight;
        ll_LayoutParams.bottomMargin = 108 * appexHeight / 812;
        imageViewLL.setLayoutParams(ll_LayoutParams);

        LinearLayout.LayoutParams ivLayoutParams = (LinearLayout.LayoutParams) cusResImg.getLayoutParams();
        ivLayoutParams.bottomMargin = ivLayoutParams.topMargin = 8 * appexHeight / 812;
        ivLayoutParams.leftMargin = 26 * appexHeight / 812;
        ivLayoutParams.rightMargin = 17 * appexHeight / 812;
        cusResImg.setLayoutParams(ivLayoutParams);
        //Navigation layout end

        //Top layout
        LinearLayout usa_ll_menu = findViewById(R.id.usa_ll_menu);
        ImageButton usa_btn_menu = findViewById(R.id.usa_btn_menu);
        LinearLayout.LayoutParams usa_ll_menu_LayoutParams = (LinearLayout.LayoutParams) usa_ll_menu.getLayoutParams();
        // Example: screenHeight 2400 gives a bar height of 96*2400/812 = 283, since 230400/812 =
        // 283.7 truncates.
        usa_ll_menu_LayoutParams.height = 96 * screenHeight / 812;
        usa_ll_menu_LayoutParams.gravity = Gravity.CENTER_VERTICAL;
        usa_ll_menu.setLayoutParams(usa_ll_menu_LayoutParams);

        int ibLeftMargin = 18 * appexWidth / 375;
        LinearLayout.LayoutParams usa_btn_menu_LayoutParams = (LinearLayout.LayoutParams) usa_btn_menu.getLayoutParams();
        usa_btn_menu_LayoutParams.height = 54 * screenHeight / 812;
        usa_btn_menu_LayoutParams.width = 44 * appexWidth / 375;
        usa_btn_menu_LayoutParams.gravity = Gravity.CENTER_VERTICAL;
        usa_btn_menu_LayoutParams.leftMargin = ibLeftMargin;
        usa_btn_menu.setLayoutParams(usa_btn_menu_LayoutParams);
        //Top layout end

        //Connection layout start
        ConstraintLayout usa_cl_con = findViewById(R.id.usa_cl_con);
        TextView usa_tv_con_time_tips = findViewById(R.id.usa_tv_con_time_tips);
        LinearLayout usa_ll_con_time = findViewById(R.id.usa_ll_con_time);
        ImageView usa_iv_con_time = findViewById(R.id.usa_iv_con_time);
        LinearLayout.LayoutParams usa_cl_con_LayoutParams = (LinearLayout.LayoutParams) usa_cl_con.getLayoutParams();
        // This width is reused for the traffic and the Wi-Fi/mobile cards so all three line up.
        // Example: widthPixels 1080 gives 304*1080/375 = 875.
        int usa_cl_con_width = 304 * appexWidth / 375;
        usa_cl_con_LayoutParams.width = usa_cl_con_width;
        usa_cl_con_LayoutParams.height = 240 * screenHeight / 812;
        usa_cl_con_LayoutParams.topMargin = 40 * screenHeight / 812;

        usa_cl_con.setLayoutParams(usa_cl_con_LayoutParams);

        ConstraintLayout.LayoutParams usa_tv_con_time_tips_LayoutParams = (ConstraintLayout.LayoutParams) usa_tv_con_time_tips.getLayoutParams();
        int usa_tv_con_time_tips_topMargin = 25 * screenHeight / 812;
        usa_tv_con_time_tips_LayoutParams.topMargin = usa_tv_con_time_tips_topMargin;
        usa_tv_con_time_tips.setLayoutParams(usa_tv_con_time_tips_LayoutParams);

        ConstraintLayout.LayoutParams usa_ll_con_time_LayoutParams = (ConstraintLayout.LayoutParams) usa_ll_con_time.getLayoutParams();
        int usa_ll_con_time_topMargin =  16 * screenHeight / 812;
        usa_ll_con_time_LayoutParams.topMargin = usa_ll_con_time_topMargin;
        usa_ll_con_time.setLayoutParams(usa_ll_con_time_LayoutParams);

        LinearLayout.LayoutParams usa_iv_con_time_LayoutParams = (LinearLayout.LayoutParams) usa_iv_con_time.getLayoutParams();
        int icon_wh = 17 * appexWidth / 375;
        usa_iv_con_time_LayoutParams.width = icon_wh;
        usa_iv_con_time_LayoutParams.height = icon_wh;
        usa_iv_con_time.setLayoutParams(usa_iv_con_time_LayoutParams);

        LinearLayout.LayoutParams chronometer_LayoutParams = (LinearLayout.LayoutParams) chronometer.getLayoutParams();
        int chronometer_leftMargin =  7 * appexWidth / 375;
        chronometer_LayoutParams.leftMargin = chronometer_leftMargin;
        chronometer.setLayoutParams(chronometer_LayoutParams);

        ConstraintLayout.LayoutParams btn_LayoutParams = (ConstraintLayout.LayoutParams) btnPower.getLayoutParams();
        int btnWidth = 240 * appexWidth / 375;
        btn_LayoutParams.width = btnWidth;
        btn_LayoutParams.height = 64 * screenHeight / 812;
        btn_LayoutParams.bottomMargin = 30 * screenHeight / 812;
        btnPower.setLayoutParams(btn_LayoutParams);
        //Connection layout end

        //upload and download start
        ConstraintLayout usa_cl_down_up = findViewById(R.id.usa_cl_down_up);
        ConstraintLayout usa_cl_down = findViewById(R.id.usa_cl_down);
        ConstraintLayout usa_cl_up = findViewById(R.id.usa_cl_up);
        ImageView usa_iv_down = findViewById(R.id.usa_iv_down);
        ImageView usa_iv_up = findViewById(R.id.usa_iv_up);
        TextView usa_tv_rx_down = findViewById(R.id.usa_tv_rx_down);
        TextView usa_tv_tx_up = findViewById(R.id.usa_tv_tx_up);
        LinearLayout.LayoutParams usa_cl_down_up_LayoutParams = (LinearLayout.LayoutParams) usa_cl_down_up.getLayoutParams();
        usa_cl_down_up_LayoutParams.width = usa_cl_con_width;
        usa_cl_down_up_LayoutParams.height = 144 * screenHeight / 812;
        usa_cl_down_up_LayoutParams.topMargin = 24 * screenHeight / 812;
        usa_cl_down_up.setLayoutParams(usa_cl_down_up_LayoutParams);

        ConstraintLayout.LayoutParams usa_cl_down_LayoutParams = (ConstraintLayout.LayoutParams) usa_cl_down.getLayoutParams();
        // Both inner cards use the same 144/812 ratio of screenHeight as the outer card's height,
        // so each one is square to that height.
        usa_cl_down_LayoutParams.width = 144 * screenHeight / 812;
        usa_cl_down.setLayoutParams(usa_cl_down_LayoutParams);
        ConstraintLayout.LayoutParams usa_cl_up_LayoutParams = (ConstraintLayout.LayoutParams) usa_cl_up.getLayoutParams();
        usa_cl_up_LayoutParams.width = 144 * screenHeight / 812;
        usa_cl_up.setLayoutParams(usa_cl_up_LayoutParams);

        ConstraintLayout.LayoutParams usa_iv_down_LayoutParams = (ConstraintLayout.LayoutParams) usa_iv_down.getLayoutParams();
        int usa_iv_wh = 18 * appexWidth / 375;
        usa_iv_down_LayoutParams.width = usa_iv_wh;
        usa_iv_down_LayoutParams.height = usa_iv_wh;
        // The connection-time icon size is reused as the left margin of both arrow icons.
        usa_iv_down_LayoutParams.leftMargin = icon_wh;
        usa_iv_down.setLayoutParams(usa_iv_down_LayoutParams);
        ConstraintLayout.LayoutParams usa_iv_up_LayoutParams = (ConstraintLayout.LayoutParams) usa_iv_up.getLayoutParams();
        usa_iv_up_LayoutParams.width = usa_iv_wh;
        usa_iv_up_LayoutParams.height = usa_iv_wh;
        usa_iv_up_LayoutParams.leftMargin = icon_wh;
        usa_iv_up.setLayoutParams(usa_iv_up_LayoutParams);

        ConstraintLayout.LayoutParams usa_tv_rx_down_LayoutParams = (ConstraintLayout.LayoutParams) usa_tv_rx_down.getLayoutParams();
        int usa_tv_rx_down_leftMargin = 43 * appexWidth / 375;
        usa_tv_rx_down_LayoutParams.leftMargin = usa_tv_rx_down_leftMargin;
        // The 16/812 connection-time margin is reused here and as the bottom margin of both unit
        // labels, keeping those gaps equal.
        usa_tv_rx_down_LayoutParams.topMargin = usa_ll_con_time_topMargin;
        usa_tv_rx_down.setLayoutParams(usa_tv_rx_down_LayoutParams);
        ConstraintLayout.LayoutParams usa_tv_tx_up_LayoutParams = (ConstraintLayout.LayoutParams) usa_tv_tx_up.getLayoutParams();
        usa_tv_tx_up_LayoutParams.leftMargin = usa_tv_rx_down_leftMargin;
        usa_tv_tx_up_LayoutParams.topMargin = 16 * appexWidth / 375;
        usa_tv_tx_up.setLayoutParams(usa_tv_tx_up_LayoutParams);

        ConstraintLayout.LayoutParams tvUpTypeLayoutParams = (ConstraintLayout.LayoutParams) tvUpType.getLayoutParams();
        int leftMargin =  15 * appexWidth / 375;
        tvUpTypeLayoutParams.leftMargin = leftMargin;
        tvUpTypeLayoutParams.bottomMargin = usa_ll_con_time_topMargin;
        tvUpType.setLayoutParams(tvUpTypeLayoutParams);
        ConstraintLayout.LayoutParams tvDownTypeLayoutParams = (ConstraintLayout.LayoutParams) tvDownType.getLayoutParams();
        tvDownTypeLayoutParams.leftMargin = leftMargin;
        tvDownTypeLayoutParams.bottomMargin = usa_ll_con_time_topMargin;
        tvDownType.setLayoutParams(tvDownTypeLayoutParams);

        ConstraintLayout.LayoutParams tvUpLayoutParams = (ConstraintLayout.LayoutParams) tvUpValue.getLayoutParams();
        int bottomMargin =  8 * screenHeight / 812;
        tvUpLayoutParams.bottomMargin = bottomMargin;
        tvUpValue.setLayoutParams(tvUpLayoutParams);
        ConstraintLayout.LayoutParams tvDownLayoutParams = (ConstraintLayout.LayoutParams) tvDownValue.getLayoutParams();
        tvDownLayoutParams.bottomMargin = bottomMargin;
        tvDownValue.setLayoutParams(tvDownLayoutParams);
        //upload and download end

        //wifi Mobile Start
        ConstraintLayout usa_cl_wifi_mobile = findViewById(R.id.usa_cl_wifi_mobile);
        TextView usa_tv_wifi_mobile_title = findViewById(R.id.usa_tv_wifi_mobile_title);
        LinearLayout usa_ll_wifi_mobile = findViewById(R.id.usa_ll_wifi_mobile);
        ImageView usa_iv_wifi = findViewById(R.id.usa_iv_wifi);
        ImageView usa_iv_mobile = findViewById(R.id.usa_iv_mobile);
        LinearLayout.LayoutParams usa_cl_wifi_mobile_LayoutParams = (LinearLayout.LayoutParams) usa_cl_wifi_mobile.getLayoutParams();
        usa_cl_wifi_mobile_LayoutParams.width = usa_cl_con_width;
        usa_cl_wifi_mobile_LayoutParams.height = 144 * screenHeight / 812;
        // Uses the same top margin as the traffic card, so the two cards are spaced the same way.
        usa_cl_wifi_mobile_LayoutParams.topMargin = usa_cl_down_up_LayoutParams.topMargin;
        usa_cl_wifi_mobile.setLayoutParams(usa_cl_wifi_mobile_LayoutParams);

        ConstraintLayout.LayoutParams usa_tv_wifi_mobile_title_LayoutParams = (ConstraintLayout.LayoutParams) usa_tv_wifi_mobile_title.getLayoutParams();
        usa_tv_wifi_mobile_title_LayoutParams.topMargin = usa_tv_con_time_tips_topMargin;
        usa_tv_wifi_mobile_title.setLayoutParams(usa_tv_wifi_mobile_title_LayoutParams);

        ConstraintLayout.LayoutParams usa_ll_wifi_mobile_LayoutParams = (ConstraintLayout.LayoutParams) usa_ll_wifi_mobile.getLayoutParams();
        usa_ll_wifi_mobile_LayoutParams.bottomMargin = 20 * screenHeight / 812;
        usa_ll_wifi_mobile.setLayoutParams(usa_ll_wifi_mobile_LayoutParams);

        LinearLayout.LayoutParams usa_iv_wifi_LayoutParams = (LinearLayout.LayoutParams) usa_iv_wifi.getLayoutParams();
        int usa_iv_mwifi_wh = 26 * appexWidth / 375;
        usa_iv_wifi_LayoutParams.width = usa_iv_mwifi_wh;
        usa_iv_wifi_LayoutParams.height = usa_iv_mwifi_wh;
        usa_iv_wifi.setLayoutParams(usa_iv_wifi_LayoutParams);
        LinearLayout.LayoutParams usa_iv_mobile_LayoutParams = (LinearLayout.LayoutParams) usa_iv_mobile.getLayoutParams();
        usa_iv_mobile_LayoutParams.width = usa_iv_mwifi_wh;
        usa_iv_mobile_LayoutParams.height =usa_iv_mwifi_wh;
        usa_iv_mobile.setLayoutParams(usa_iv_mobile_LayoutParams);

        // On screens 480 px tall or less, text is shrunk by a few pixels and the drawer header is
        // removed.
        if (metrics.heightPixels <= 480) {
            // getTextSize returns pixels, so each size is set back with COMPLEX_UNIT_PX to
            // subtract whole pixels without a unit mismatch.
            usa_tv_con_time_tips.setTextSize(TypedValue.COMPLEX_UNIT_PX, usa_tv_con_time_tips.getTextSize()-2);
            chronometer.setTextSize(TypedValue.COMPLEX_UNIT_PX, chronometer.getTextSize()-1);
            btnPower.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnPower.getTextSize()-3);
            usa_tv_rx_down.setTextSize(TypedValue.COMPLEX_UNIT_PX, usa_tv_rx_down.getTextSize()-2);
            usa_tv_tx_up.setTextSize(TypedValue.COMPLEX_UNIT_PX, usa_tv_tx_up.getTextSize()-2);
            tvDownType.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvDownType.getTextSize()-2);
            tvUpType.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvUpType.getTextSize()-2);
            tvDownValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvDownValue.getTextSize()-2);
            tvUpValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvUpValue.getTextSize()-3);
            usa_tv_wifi_mobile_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, usa_tv_wifi_mobile_title.getTextSize()-2);
            wifiText.setTextSize(TypedValue.COMPLEX_UNIT_PX, wifiText.getTextSize()-1);
            mobileText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mobileText.getTextSize()-1);
            // The drawer header is removed only after its layout params were set above, and
            // requestLayout makes the menu lay out again without it.
            View headerView = this.navigationView.getHeaderView(0);
            this.navigationView.removeHeaderView(headerView);
            this.navigationView.requestLayout();
        }
    }

}
