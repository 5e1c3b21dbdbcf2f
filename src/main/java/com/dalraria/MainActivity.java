/*
 * Drives the main connection screen: it maps each connection state onto the power button, status
 * circle, timer and traffic counters, and reacts to the results of connect, filter and disconnect
 * requests. A successful connect result writes the agent config file. It then binds the service
 * directly when the stored filter hash and version still match; otherwise it downloads the filter
 * first and binds from the filter callback. Failures switch to DISCONNECTION and call reConnect,
 * unless isReConnecting is already set, in which case an error prompt is shown instead. Background
 * code reports state changes, traffic figures and server notices through SelfHandler, and
 * state-driven view changes go through changeUIStatus.
 */
package com.dalraria;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.dalraria.util.LogUtil;
import com.dalraria.util.NetworkUtil;
import com.dalraria.util.PreferenceUtil;
import com.dalraria.util.ToolUtil;
import com.dalraria.util.TopPromptUtil;
import com.dalraria.view.ArcImageView;
import com.dalraria.view.CircleView;
import com.dalraria.view.CustomStatusView;
import com.google.android.material.navigation.NavigationView;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 主界面
 *
 * @Filename MainActivity.java
 */

public class MainActivity extends BaseMainActivity {

    /**
     * Animated image whose animator is switched off whenever the screen enters DISCONNECTION.
     */
    private ArcImageView waveViewByBezier;
    private TextView downBandText;
    private TextView upBandText;
    private TextView wifiText;
    private TextView mobileText;
    /**
     * Running total of downloaded bytes while the cached network type is Wi-Fi. Each FLOWS message
     * adds its "downByte" value, and the total is reset to 0 when the connected runnable runs,
     * three seconds after a connection succeeds.
     */
    private double wifiBytesValue;
    /**
     * Same running total as wifiBytesValue, but counted only while the cached network type is
     * MOBILE.
     */
    private double mobileBytesValue;
    private CircleView circle;
    private CustomStatusView customStatusView;
    private ImageButton btnPower;
    private Button btnStop;
    private Chronometer chronometer;
    private TextView connStatText;
    private DrawerLayout drawer;
    private ImageView imgDown;
    private ImageView imgUp;
    /**
     * Carries the delayed steps of changeUIStatus: the 3 s success animation and the 3 s
     * disconnecting wait. The DISCONNECTION branch removes all of its callbacks, so a pending step
     * cannot switch the screen back after the user has disconnected.
     */
    private Handler postDelayedHandler;
    /**
     * Holds the 40 s slow-network warning posted on CONNECTING; it is cancelled and nulled at the
     * start of every changeUIStatus call.
     */
    private Handler timerOutWarningHandler;

    /**
     * Alpha out of 255 used to dim the flow arrows while not connected; the connected runnable
     * restores them to 255.
     */
    private static final int IMG_FLOW_ALPHA = 45;
    private static final int AGENT_WAIT_TIMEOUT = 60 * 1000; //1分钟内连不上提示超时
    private static final int CON_TIMEOUT_WARNING = 40 * 1000; //40s内连不上提示网速慢
    /**
     * Heartbeat settings from the last connect result that passed the null checks; both stay null
     * until then and are exposed through getHeartInterval and getHeartUrl.
     */
    private Integer heartInterval;
    private String heartUrl;
    /**
     * The only handler that SelfHandler messages arrive on; it is handed out through getHandler.
     */
    private final Handler handler = new SelfHandler(this);


    /**
     * Fills the view fields that initListener, changeUIStatus and screenAdaptation dereference, so
     * it has to run before any of them. postDelayedHandler is created on the calling thread's
     * looper.
     */
    @Override
    protected void initView() {
        btnPower = findViewById(R.id.btnCtl);
        circle = findViewById(R.id.circle);
        connStatText = findViewById(R.id.connstat);
        downBandText = findViewById(R.id.textdown);
        upBandText = findViewById(R.id.textup);
        wifiText = findViewById(R.id.text_wifi);
        mobileText = findViewById(R.id.text_mobile);
        chronometer = findViewById(R.id.timer);
        imgDown = findViewById(R.id.image_flow_down);
        imgUp = findViewById(R.id.image_flow_up);
        btnStop = findViewById(R.id.btnstop);
        customStatusView = findViewById(R.id.custom_status_view);
        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        postDelayedHandler = new Handler();
        waveViewByBezier = findViewById(R.id.imgreen);
    }

    @Override
    protected void initListener() {

        //左侧显示的MENU
        navigationView.setNavigationItemSelectedListener(this);

        // A tap on the status view acts only while CONNECTING, opening createDlg(true); in every
        // other state it is ignored.
        customStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connStatus == ConnStatus.CONNECTING) {
                    createDlg(true);
                }
            }
        });
        btnPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPower();
            }
        });
        // The stop button acts only when connStatus is CONNECTION. That value is set only by the
        // delayed success runnable, which is also when the button becomes visible.
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (connStatus == ConnStatus.CONNECTION) {
                    createDlg(false);
                }
            }
        });

        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer timer) {
                // Elapsed time since the base is split into hours, minutes and seconds. For
                // example, 3,725,000 ms gives h = 1, m = 125,000 / 60,000 = 2 and s = 5,000 /
                // 1,000 = 5, which is shown as "01:02:05".
                long time = SystemClock.elapsedRealtime() - timer.getBase();
                int h = (int) (time / 3600000);
                int m = (int) (time - h * 3600000) / 60000;
                int s = (int) (time - h * 3600000 - m * 60000) / 1000;
                // Only values below 10 get a leading zero, so hours above 99 are printed with all
                // their digits.
                String t = (h < 10 ? "0" + h : h) + ":"
                        + (m < 10 ? "0" + m : m) + ":"
                        + (s < 10 ? "0" + s : s);
                timer.setText(t);
            }
        });
    }

    @Override
    protected void initDrawerMenu() {
        // The menu button toggles the start-side drawer: it opens the drawer when it is closed and
        // closes it otherwise.
        ImageButton imgBtnMenu = findViewById(R.id.btn_menu);
        imgBtnMenu.setOnClickListener(new View.OnClickListener() {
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
        // Goes through performClick so that the same listener as a real tap runs, which calls
        // startPower.
        btnPower.performClick();
    }

    @Override
    protected void navigationMenuClear() {
        // Chooses the drawer menu from the flag that showDlg stores. Only "1" selects the
        // new-version menu; any other value, including the default "0", selects the normal one.
        if ("1".equals(PreferenceUtil.getValue("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0"))){
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.menu_main_drawer_newversion);
        }else {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.menu_main_drawer);
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes priority, so a back press only closes it. Otherwise the first press
        // shows an exit warning and sets exitFlag, and a later press disconnects before handing
        // over to the default back handling.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (!this.exitFlag) {
                TopPromptUtil.showWarn(this, R.string.show_exit);
                exitFlag = true;
            } else {
                setConnStatus(ConnStatus.DISCONNECTION, true);
                super.onBackPressed();
            }
        }
    }

    /**
     * Applies one connection state to the screen. It cancels both connection timers, makes the
     * shared views visible, then runs the branch for the given state. A CONNECTION request is
     * ignored when connStatus already equals CONNECTION.
     */
    @Override
    protected void changeUIStatus(ConnStatus status) {
        // Cancelling first stops a timeout armed by an earlier CONNECTING from firing after the
        // state has moved on. It also covers a repeated CONNECTING call, which starts fresh 40 s
        // and 60 s timers.
        if (timerOutHandler != null) {
            timerOutHandler.removeCallbacksAndMessages(null);
            timerOutHandler = null;
        }

        if (timerOutWarningHandler != null) {
            timerOutWarningHandler.removeCallbacksAndMessages(null);
            timerOutWarningHandler = null;
        }

        // These views are made visible for every state, including states whose branch below does
        // nothing else.
        downBandText.setVisibility(View.VISIBLE);
        upBandText.setVisibility(View.VISIBLE);
        imgDown.setVisibility(View.VISIBLE);
        imgUp.setVisibility(View.VISIBLE);
        ImageView imageDown = findViewById(R.id.imagedown);
        imageDown.setVisibility(View.VISIBLE);
        ImageView imageUp = findViewById(R.id.imageup);
        imageUp.setVisibility(View.VISIBLE);
        ImageView greyLine = findViewById(R.id.greyline);
        greyLine.setVisibility(View.VISIBLE);

        TextView runModeText = findViewById(R.id.run_mode);
        runModeText.setVisibility(View.INVISIBLE);

        ImageView imageWifi = findViewById(R.id.image_wifi);
        ImageView image4G = findViewById(R.id.image_4g);
        imageWifi.setVisibility(View.VISIBLE);
        image4G.setVisibility(View.VISIBLE);
        wifiText.setVisibility(View.VISIBLE);
        mobileText.setVisibility(View.VISIBLE);

        // 根据不同状态将UI变化统一到此方法
        if (ConnStatus.DISCONNECTION.equals(status)) {
            // connStatus is written at once here, unlike CONNECTION, which is written later. The
            // service is unbound, and the cleared postDelayedHandler drops any pending success or
            // disconnecting step.
            connStatus = status;
            btnPower.setVisibility(View.VISIBLE);
            connStatText.setText(R.string.click_conn);
            circle.setVisibility(View.VISIBLE);
            chronometer.setVisibility(View.INVISIBLE);
            btnStop.setVisibility(View.INVISIBLE);
            downBandText.setText(R.string.zero_k);
            upBandText.setText(R.string.zero_k);
            wifiText.setText(R.string.zero_m);
            mobileText.setText(R.string.zero_m);

            imgDown.setImageAlpha(IMG_FLOW_ALPHA);
            imgUp.setImageAlpha(IMG_FLOW_ALPHA);
            chronometer.stop();
            customStatusView.setVisibility(View.INVISIBLE);
            conn.unbindFromService();
            waveViewByBezier.setEnableAnimator(false);

            postDelayedHandler.removeCallbacksAndMessages(null);

        } else if (ConnStatus.CONNECTING.equals(status)) {
            // The power button, circle, timer and stop button are hidden, and the loading
            // animation runs until a later state replaces it. Counters show zero and the flow
            // arrows stay dimmed.
            connStatus = status;
            btnPower.setVisibility(View.INVISIBLE);
            connStatText.setText(R.string.connecting);
            circle.setVisibility(View.INVISIBLE);
            chronometer.setVisibility(View.INVISIBLE);
            btnStop.setVisibility(View.INVISIBLE);
            downBandText.setText(R.string.zero_k);
            upBandText.setText(R.string.zero_k);
            wifiText.setText(R.string.zero_m);
            mobileText.setText(R.string.zero_m);

            imgDown.setImageAlpha(IMG_FLOW_ALPHA);
            imgUp.setImageAlpha(IMG_FLOW_ALPHA);
            customStatusView.setVisibility(View.VISIBLE);
            customStatusView.loadLoading();
            chronometer.stop();

            timerOutHandler = new Handler();
            // If no other state change cancels this timer first, it shows the timeout error after
            // 60 s and switches to DISCONNECTION.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    TopPromptUtil.showError(MainActivity.this, R.string.error_3010_conn_timeout_agent);
                    setConnStatus(ConnStatus.DISCONNECTION, true);
                }
            };
            // 1分钟内连不上提示超时
            timerOutHandler.postDelayed(runnable, AGENT_WAIT_TIMEOUT);

            timerOutWarningHandler = new Handler();
            Runnable runnable2 = new Runnable() {
                @Override
                public void run() {
                    TopPromptUtil.showWarn(MainActivity.this, R.string.network_slow);
                }
            };

            // 40s内连不上提示网速慢
            timerOutWarningHandler.postDelayed(runnable2,CON_TIMEOUT_WARNING);
        } else if (ConnStatus.CONNECTION.equals(status) && !this.connStatus.equals(status)) {
            // Runs only when connStatus differs from CONNECTION. connStatus stays at its old value
            // during the 3 s success animation, so FLOWS messages and the stop button stay
            // inactive until the runnable below sets it.
            TopPromptUtil.closePrompt();
            btnPower.setVisibility(View.INVISIBLE);
            connStatText.setText(R.string.connected);
            circle.setVisibility(View.VISIBLE);
            downBandText.setText(R.string.zero_k);
            upBandText.setText(R.string.zero_k);
            wifiText.setText(R.string.zero_m);
            mobileText.setText(R.string.zero_m);
            customStatusView.loadSuccess();
            // After 3 s the timer starts from zero, the arrows return to full alpha, both byte
            // totals are reset and the counters show their initial rates.
            postDelayedHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    customStatusView.setVisibility(View.INVISIBLE);
                    chronometer.setBase(SystemClock.elapsedRealtime());
                    chronometer.setVisibility(View.VISIBLE);
                    chronometer.start();
                    btnStop.setVisibility(View.VISIBLE);
                    imgDown.setImageAlpha(255);
                    imgUp.setImageAlpha(255);
                    connStatus = ConnStatus.CONNECTION;


                    wifiBytesValue = 0;
                    mobileBytesValue = 0;
                    downBandText.setText(R.string.kbps0);
                    upBandText.setText(R.string.kbps0);
                    wifiText.setText(R.string.mb0);
                    mobileText.setText(R.string.mb0);
                }
            }, 3000);

            // 强制升级弹框显示时，用户连接，先断开连接
            if (hasForceUpgradeDlg){
                setConnStatus(ConnStatus.DISCONNECTION, false);
            }

        } else if (ConnStatus.DISCONNECTING.equals(status)) {
            // The power button is hidden and the failure animation plays. Setting connStatus to
            // DISCONNECTING means neither tap listener acts during the wait.
            btnPower.setVisibility(View.INVISIBLE);
            customStatusView.setVisibility(View.VISIBLE);
            customStatusView.loadFailure();
            connStatus = status;
            // 3s后切换为已断开状态
            postDelayedHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setConnStatus(ConnStatus.DISCONNECTION, true);
                }
            }, 1000*3);
        }
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Every item is reported as handled by returning true. The about, log and settings items
        // open their screen and close the drawer; sign-out opens the logout dialog and leaves the
        // drawer as it is.
        int id = item.getItemId();
        if (id == R.id.nav_about) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), AboutActivity.class);
            startActivity(intent);
            drawer.closeDrawer(GravityCompat.START);
        } else if (id == R.id.nav_log) {

            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), LogActivity.class);
            startActivity(intent);
            drawer.closeDrawer(GravityCompat.START);

        } else if (id == R.id.nav_setting) {
            Intent intent = new Intent();

            intent.setClass(getApplicationContext(), SettingTotalActivity.class);
            startActivity(intent);
            drawer.closeDrawer(GravityCompat.START);

        } else if (id == R.id.nav_signout) {
            createLogoutDlg();
        }

        return true;
    }

    @Override
    public void doWithLogoutResult(boolean invalidToken) {
        // Opens the login screen, always with NeedSignOut set and with the "InvalidToken" extra
        // only when invalidToken is true. This screen then finishes, so back does not return to
        // it.
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), LoginActivity.class);
        if (invalidToken) {
            intent.putExtra("InvalidToken", "1");
        }
        intent.putExtra("NeedSignOut", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void showDlg(final boolean mustUpdate, final String describe, final String versionName, final String url, final boolean showDlg, final ValidateUserParam param) {
        // Wrapped in runOnUiThread because it changes views and shows a dialog, and may be called
        // from another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String,Boolean> config = BaseUpgradeDialog.GetVersionCheckParam(versionName, mustUpdate);
                // A flag missing from the version-check map keeps its default of false.
                Boolean showYellowDots = false;
                Boolean popUpDlg = false;
                if(config.containsKey("ShowYellowDot")) {
                    showYellowDots = config.get("ShowYellowDot");
                }
                if(config.containsKey("PopupDlg")) {
                    popUpDlg = config.get("PopupDlg");
                }
                // The result is stored in SHOW_YELLOW_DOTS_IN_SIDEBAR so navigationMenuClear can
                // rebuild the matching menu later, and the drawer menu is swapped right away.
                if (showYellowDots == true){
                    PreferenceUtil.setValue("SHOW_YELLOW_DOTS_IN_SIDEBAR", "1");
                    navigationView.getMenu().clear();
                    navigationView.inflateMenu(R.menu.menu_main_drawer_newversion);
                    if (popUpDlg == true) {
                        // The dialog pops up only when both flags are set. Any dialog already
                        // showing is dismissed first, so only one upgrade dialog exists at a time.
                        disconnectedDueForcedUpgrade(mustUpdate);
                        if (upgradeDlg != null && upgradeDlg.isShowing()) {
                            upgradeDlg.dismiss();
                        }
                        upgradeDlg = UpgradeDialogFactory.get(MainActivity.this, false, mustUpdate, describe, versionName, url, new DoWithUpgradeDialogResult() {
                            @Override
                            public void cancelContinueRequestInter() {
                                setConnStatus(ConnStatus.DISCONNECTION, false);
                                logoutForTokenInvalid(true);
                            }
                        });
                        // The dialog is not shown while the activity is finishing. A
                        // BadTokenException from a window that is no longer valid is logged
                        // instead of being thrown.
                        if (!isFinishing()) {
                            try {
                                upgradeDlg.show();
                            } catch (WindowManager.BadTokenException e) {
                                LogUtil.e(getString(R.string.auto_upgrade, e.getMessage()));
                            }
                        }
                    }
                }else {
                    PreferenceUtil.setValue("SHOW_YELLOW_DOTS_IN_SIDEBAR","0");
                    navigationView.getMenu().clear();
                    navigationView.inflateMenu(R.menu.menu_main_drawer);
                }
            }
        });
    }

    @Override
    public void doWithConnResult(final int resultCode, final Integer customerId, final String comm, final Integer cpeid, final Integer orchid, final String content, final String json, final String heartBeatUrl, final Integer heartBeatInterval, final String env, final Integer handlingCategoryVersion, final String sn, final JSONArray bakCommArr, final boolean pcConn) {
        // Runs on the UI thread. A resultCode of 0 takes the success path, and each known
        // AuthStatus code takes its own failure branch. Every failure switches to DISCONNECTION,
        // then either calls reConnect on a first attempt or shows an error when isReConnecting is
        // already set.
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (resultCode == 0) {
                    // 连接已取消时不再处理返回结果
                    if(isCancelConnection){
                        return;
                    }
                    LogUtil.n(getString(R.string.connect_event));
                    // With outer authentication the logged name is the third-party user; otherwise
                    // it is the stored USERNAME.
                    final String userName = PreferenceUtil.IsOuterAuth() ? PreferenceUtil.getValue("THIRD_PARTY_USER", "") : PreferenceUtil.getValue("USERNAME", "");
                    final String custId = PreferenceUtil.getValue("CUSTOMERID", "");
                    LogUtil.i(getString(R.string.conn_info, userName, custId, sn.toUpperCase()));

                    // All four ids must be present before anything is written. If any is null, the
                    // reply is treated as a JSON parse failure.
                    if (null != customerId && null != comm && null != cpeid && null != orchid) {
                        heartInterval = heartBeatInterval;
                        heartUrl = heartBeatUrl;
                        PreferenceUtil.setValue("CPEID", cpeid + "");
                        try {
                            // FileWriter without an append flag truncates the file, so
                            // cpeagent.conf always holds only this reply's key=value lines.
                            FileWriter fw = new FileWriter(getFilesDir().getAbsolutePath() + "/cpeagent.conf");
                            String lineToAppend = System.getProperty("line.separator");

                            String codeOrchid = "orchid=" + orchid + lineToAppend;
                            fw.write(codeOrchid);

                            String codeCpeId = "cpeid=" + cpeid + lineToAppend;
                            fw.write(codeCpeId);

                            String codeCustomerId = "customerid=" + customerId + lineToAppend;
                            fw.write(codeCustomerId);

                            String codeComm = "commaddr=" + comm + lineToAppend;
                            fw.write(codeComm);

                            // 坏地址队列 使用
                            if(null != bakCommArr){
                                if(bakCommArr.length() > 0){
                                    // Each backup address gets its own bakcommaddr line, in array
                                    // order. An element of an unexpected type raises
                                    // JSONException, which is caught below.
                                    for (int i = 0;i< bakCommArr.length();i++){
                                        String codeBakComm = "bakcommaddr=" + bakCommArr.get(i).toString() + lineToAppend;
                                        fw.write(codeBakComm);
                                    }
                                }
                            }

                            // The writer is flushed and closed before the filter check.
                            fw.flush();
                            fw.close();

                            LogUtil.i(getString(R.string.check_filter));
                            // The SHA-256 of the current filter JSON is compared with the hash
                            // stored under MD5SALT, which doWithFilterResult saves as the SHA-256
                            // of the downloaded filter.
                            final String currentVersion = ToolUtil.sha256(filterConfig.getRawJson());
                            final String md5Salt = PreferenceUtil.getValue("MD5SALT", "");

                            String version;
                            //env和handlingCategoryVersion存在时拼出可以访问到filter文件的path
                            if(null != env && null != handlingCategoryVersion){
                                // For example, env "prod" with handlingCategoryVersion 12 gives
                                // "/prod/12". Without both values the path comes from
                                // parseVersionUrl applied to the reply JSON.
                                version = "/" + env + "/" + handlingCategoryVersion;
                            }else {
                                version = parseVersionUrl(json);
                            }

                            String savedVersion = PreferenceUtil.getValue("FILTERVERSION", "");


                            // Download is skipped only if the hash is non-empty and matches, and
                            // the version is non-null, non-empty and equal to the saved
                            // FILTERVERSION. Any mismatch or missing value fetches the filter
                            // again.
                            if (!currentVersion.isEmpty() && currentVersion.equals(md5Salt) && version != null && !version.isEmpty() && version.equals(savedVersion)) {
                                LogUtil.i(getString(R.string.filter_no_change));
                                // 连接已取消时不再绑定服务
                                if(isCancelConnection){
                                    return;
                                }
                                conn.bindToService();
                            } else {
                                LogUtil.i(getString(R.string.loading_filter));
                                // The filter reply comes back through doWithFilterResult, which
                                // binds the service itself; this path does not bind here.
                                httpClient.GetAndUpdateFilterConfig(version, json, MainActivity.this);
                            }
                        } catch (IOException | JSONException | ClassCastException e) {
                            // A write, JSON or cast failure disconnects. A first attempt goes to
                            // reConnect; during a reconnect the message and backup list are logged
                            // and an error is shown.
                            setConnStatus(ConnStatus.DISCONNECTION, false);
                            if (isReConnecting){
                                LogUtil.e(e.getMessage());
                                LogUtil.e(String.valueOf(bakCommArr));
                                TopPromptUtil.showError(MainActivity.this, R.string.write_config);
                            } else {
                                reConnect();
                            }
                        }
                    } else {
                        setConnStatus(ConnStatus.DISCONNECTION, false);
                        if (isReConnecting){
                            TopPromptUtil.showError(MainActivity.this, R.string.error_3008_parse_json);
                        } else {
                            reConnect();
                        }
                    }
                } else if (resultCode == AuthStatus.UNKNOWNHOST.getValue()) {
                    // Unknown host, connect error, JSON error and timeout each disconnect and
                    // retry on a first attempt, and show their own error during a reconnect.
                    setConnStatus(ConnStatus.DISCONNECTION, false);
                    if (isReConnecting){
                        TopPromptUtil.showError(MainActivity.this, R.string.error_3018_cannot_resolve);
                    } else {
                        reConnect();
                    }
                } else if (resultCode == AuthStatus.CONNECTERROR.getValue()) {
                    setConnStatus(ConnStatus.DISCONNECTION, false);
                    if (isReConnecting) {
                        TopPromptUtil.showError(MainActivity.this, R.string.error_3020_cannot_connect);
                    } else {
                        reConnect();
                    }
                } else if (resultCode == AuthStatus.JSONERROR.getValue()) {
                    setConnStatus(ConnStatus.DISCONNECTION, false);
                    if (isReConnecting) {
                        TopPromptUtil.showError(MainActivity.this, R.string.error_3008_parse_json);
                    } else {
                        reConnect();
                    }
                } else if (resultCode == AuthStatus.TIMEOUT.getValue()) {
                    setConnStatus(ConnStatus.DISCONNECTION, false);
                    if (isReConnecting) {
                        TopPromptUtil.showError(MainActivity.this, R.string.error_3001_conn_timeout);
                    } else {
                        reConnect();
                    }
                } else {
                    // For any other code, empty content gets the generic error with the result
                    // code. Content containing "401" opens the change-password dialog when it also
                    // contains "password", and otherwise logs out for an invalid token. Any other
                    // content is shown as the error text itself.
                    setConnStatus(ConnStatus.DISCONNECTION, false);
                    if (content == null || content.length() == 0) {
                        if (isReConnecting) {
                            String msg = getResources().getString(R.string.error_3007_unknow_error);
                            TopPromptUtil.showError(MainActivity.this, String.format(msg, resultCode, ""));
                        } else {
                            reConnect();
                        }
                    } else if (content.contains("401")) {
                        if (content.contains("password")) {
                            createChangePassDlg();
                        } else {
                            logoutForTokenInvalid();
                        }
                    } else {
                        if (isReConnecting) {
                            TopPromptUtil.showError(MainActivity.this, content);
                        } else {
                            reConnect();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void doWithFilterResult(final String versionNew, final int filterResultCode, final String content, final String version) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A cancelled connection drops the filter reply, so no preference is written and
                // the service is not bound.
                if(isCancelConnection){
                    return;
                }
                if (content != null && content.length() > 0) {
                    if (filterResultCode == 200) {
                        // The version and hash are saved only after a 200 reply whose content
                        // parses. The next connect can then skip the download when both still
                        // match.
                        if (filterConfig.parseJsonToObj(content)) {
                            PreferenceUtil.setValue("FILTERVERSION", versionNew);
                            PreferenceUtil.setValue("MD5SALT", ToolUtil.sha256(content));
                            saveFilterConfig(filterConfig.getRawJson());
                            conn.bindToService();
                        } else {
                            setConnStatus(ConnStatus.DISCONNECTION, false);
                            if (isReConnecting){
                                String msg = getResources().getString(R.string.unrecog_response);
                                msg = getResources().getString(R.string.error_3003_wrong_filter, msg);
                                TopPromptUtil.showError(MainActivity.this, msg);
                            } else {
                                reConnect();
                            }
                        }
                    } else if (content.contains("401")) {
                        // Here a 401 goes straight to the password dialog or the invalid-token
                        // logout, without a DISCONNECTION call in this branch.
                        if (content.contains("password")) {
                            createChangePassDlg();
                        } else {
                            logoutForTokenInvalid();
                        }
                    } else {
                        // Other codes with content, and empty content for any code, disconnect.
                        // During a reconnect the error shows the numeric status, for example
                        // "404".
                        setConnStatus(ConnStatus.DISCONNECTION, false);
                        if (isReConnecting){
                            String error = String.format ("%d", filterResultCode);
                            error = getResources().getString(R.string.error_3003_wrong_filter, error);
                            TopPromptUtil.showError(MainActivity.this, error);
                        } else {
                            reConnect();
                        }
                    }
                } else {
                    setConnStatus(ConnStatus.DISCONNECTION, false);
                    if (isReConnecting) {
                        String error = String.format ("%d", filterResultCode);
                        error = getResources().getString(R.string.error_3003_wrong_filter, error);
                        TopPromptUtil.showError(MainActivity.this, error);
                    } else {
                        reConnect();
                    }
                }
            }
        });
    }

    @Override
    public void doWithDisconnectResult(int resultCode, String content) {
        // Only a reply containing "401" leads to action: the password dialog when it also mentions
        // "password", logout otherwise. Any other reply is ignored.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(content) && content.contains("401")) {
                    if (content.contains("password")) {
                        createChangePassDlg();
                    } else {
                        logoutForTokenInvalid();
                    }
                }
            }
        });
    }

    /**
     * These getters and setters exist so that the static SelfHandler can read and update this
     * activity's views and totals through its weak reference.
     */
    public TextView getDownBandText() {
        return downBandText;
    }

    public TextView getUpBandText() {
        return upBandText;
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
    public String getHeartUrl() {
        return heartUrl;
    }

    @Override
    public Integer getHeartInterval() {
        return heartInterval;
    }

    public ConnStatus getConnStatus() {
        return connStatus;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public FilterConfig getFilterConfig() {
        return filterConfig;
    }

    /**
     * Set when a FLOWS message reports status 1. It is cleared, and the prompt closed, once a
     * later non-negative status arrives.
     */
    public void setAllConnectionDown(Boolean allConnectionDown) {
        isAllConnectionDown = allConnectionDown;
    }

    public boolean getAllConnectionDown() {
        return isAllConnectionDown;
    }

    @Override
    protected void screenAdaptation() {
        // Sizes views from the screen in pixels. For example, at 1080x1920: spaceBottom = max(160,
        // 40) = 160, icon size = min(90, 160) = 90, arrow height = 106, arrow width = 106*76/58 =
        // 138, small icons = 53, circle radius = min(180, 320) = 180, and the power button = 120.
        DisplayMetrics metric = getResources().getDisplayMetrics();
        ImageView imageWifi = findViewById(R.id.image_wifi);
        ImageView image4G = findViewById(R.id.image_4g);

        ConstraintLayout.LayoutParams imageWifiParams = (ConstraintLayout.LayoutParams) imageWifi.getLayoutParams();
        // The 40 px floor keeps a bottom gap on very short screens, where height/12 would be
        // smaller.
        int spaceBottom = Math.max((metric.heightPixels) / 12, 40);
        imageWifiParams.setMargins(imageWifiParams.leftMargin, imageWifiParams.topMargin, imageWifiParams.rightMargin, spaceBottom);
        int size = Math.min((metric.widthPixels) / 12, (metric.heightPixels) / 12);
        imageWifiParams.width = size;
        imageWifiParams.height = imageWifiParams.width;
        imageWifi.requestLayout();

        ConstraintLayout.LayoutParams wifiTextParams = (ConstraintLayout.LayoutParams) wifiText.getLayoutParams();
        wifiTextParams.setMargins(wifiTextParams.leftMargin, wifiTextParams.topMargin, wifiTextParams.rightMargin, spaceBottom/2);
        wifiText.requestLayout();

        ConstraintLayout.LayoutParams image4GParams = (ConstraintLayout.LayoutParams) image4G.getLayoutParams();
        image4GParams.setMargins(image4GParams.leftMargin, image4GParams.topMargin, image4GParams.rightMargin, spaceBottom);
        image4GParams.width = size;
        image4GParams.height = image4GParams.width;
        image4G.requestLayout();

        ConstraintLayout.LayoutParams mobileTextParams = (ConstraintLayout.LayoutParams) mobileText.getLayoutParams();
        mobileTextParams.setMargins(mobileTextParams.leftMargin, mobileTextParams.topMargin, mobileTextParams.rightMargin, spaceBottom/2);
        mobileText.requestLayout();

        ConstraintLayout.LayoutParams downBandTextParams = (ConstraintLayout.LayoutParams) downBandText.getLayoutParams();
        downBandTextParams.setMargins(downBandTextParams.leftMargin, downBandTextParams.topMargin, downBandTextParams.rightMargin, (metric.heightPixels)/24);
        downBandText.requestLayout();

        ConstraintLayout.LayoutParams upBandTextParams = (ConstraintLayout.LayoutParams) upBandText.getLayoutParams();
        upBandTextParams.setMargins(upBandTextParams.leftMargin, (metric.heightPixels)/24, upBandTextParams.rightMargin, upBandTextParams.bottomMargin);
        upBandText.requestLayout();

        // Integer maths truncates at every step. For example, spaceBottom 160 gives 320/3 = 106,
        // not 106.7.
        int imgLength = 2 * spaceBottom / 3;
        ConstraintLayout.LayoutParams imgDownParams = (ConstraintLayout.LayoutParams) imgDown.getLayoutParams();
        imgDownParams.height = imgLength;
        imgDownParams.width = imgDownParams.height * 76 / 58;
        imgDown.requestLayout();

        ConstraintLayout.LayoutParams imgUpParams = (ConstraintLayout.LayoutParams) imgUp.getLayoutParams();
        imgUpParams.height = imgLength;
        // The up arrow copies the down arrow's computed width, so both keep the same size.
        imgUpParams.width = imgDownParams.width;
        imgUp.requestLayout();

        ImageView imageDown = findViewById(R.id.imagedown);
        ConstraintLayout.LayoutParams imageDownParams = (ConstraintLayout.LayoutParams) imageDown.getLayoutParams();
        imageDownParams.height = imgLength / 2;
        imageDownParams.width = imageDownParams.height;
        imageDown.requestLayout();

        ImageView imageUp = findViewById(R.id.imageup);
        ConstraintLayout.LayoutParams imageUpParams = (ConstraintLayout.LayoutParams) imageUp.getLayoutParams();
        imageUpParams.height = imageDownParams.height;
        imageUpParams.width = imageDownParams.width;
        imageUp.requestLayout();

        int circleradis = Math.min((metric.widthPixels) / 6, (metric.heightPixels) / 6);

        customStatusView.setProgressRadius(circleradis);
        circle.setProgressRadius(circleradis);

        ConstraintLayout.LayoutParams customStatusViewParams = (ConstraintLayout.LayoutParams) customStatusView.getLayoutParams();
        // The status view is the circle's diameter plus 2 dp. At density 3 this adds 6 px, giving
        // 366 for radius 180; circle below copies this size so the two overlap exactly.
        customStatusViewParams.width = circleradis * 2 + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metric);
        customStatusViewParams.height = customStatusViewParams.width;
        customStatusView.requestLayout();

        ConstraintLayout.LayoutParams circleParams = (ConstraintLayout.LayoutParams) circle.getLayoutParams();
        circleParams.width = customStatusViewParams.width;
        circleParams.height = customStatusViewParams.width;
        circle.requestLayout();

        ConstraintLayout.LayoutParams btnPowerParams = (ConstraintLayout.LayoutParams) btnPower.getLayoutParams();
        btnPowerParams.height = circleradis * 2 / 3;
        btnPowerParams.width = btnPowerParams.height;
        btnPower.requestLayout();

        // On screens 480 px tall or less, the text is shrunk by a few pixels and the drawer header
        // removed to save space.
        if (metric.heightPixels <= 480) {
            wifiText.setTextSize(TypedValue.COMPLEX_UNIT_PX, wifiText.getTextSize() - 2);
            mobileText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mobileText.getTextSize() - 2);
            downBandText.setTextSize(TypedValue.COMPLEX_UNIT_PX, downBandText.getTextSize() - 4);
            upBandText.setTextSize(TypedValue.COMPLEX_UNIT_PX, upBandText.getTextSize() - 4);
            View view = navigationView.getHeaderView(0);
            navigationView.removeHeaderView(view);
            navigationView.requestLayout();
        }
    }

    /**
     * Static nested class holding only a WeakReference, so queued messages do not keep the
     * activity alive. A message that arrives after the activity has been collected is dropped.
     */
    private static class SelfHandler extends Handler {

        private final WeakReference<MainActivity> mActivity;

        private SelfHandler(MainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final MainActivity activity = mActivity.get();
            if (activity != null) {
                // 小于0x2000的消息值表示连接状态
                if(msg.what < 0x2000) {
                    // The message code is turned into a ConnStatus through fromInt and applied
                    // with setConnStatus.
                    activity.setConnStatus(ConnStatus.fromInt(msg.what), true);
                } else if (MessageValue.FLOWS.getValue().equals(msg.what) && ConnStatus.CONNECTION.equals(activity.getConnStatus())) {
                    Double flowDownValue = msg.getData().getDouble("down");
                    Double flowUpValue = msg.getData().getDouble("up");
                    activity.getDownBandText().setText(ToolUtil.transbps(flowDownValue));
                    activity.getUpBandText().setText(ToolUtil.transbps(flowUpValue));

                    // A status of 1 marks all connections as down and warns. A negative status
                    // logs and disconnects. Any other value closes the warning, but only if the
                    // down flag was set.
                    long dpStatus = msg.getData().getLong("status");
                    if (dpStatus == 1){
                        activity.setAllConnectionDown(true);
                        TopPromptUtil.showWarn(activity, R.string.error_3011_all_connection_down);
                    } else if (dpStatus < 0){
                        LogUtil.i(activity.getString(R.string.dp_abnormal, dpStatus));
                        activity.setConnStatus(ConnStatus.DISCONNECTION, true);
                        activity.setAllConnectionDown(false);
                    } else {
                        if (activity.getAllConnectionDown()) {
                            LogUtil.n(activity.getString(R.string.network_restore));
                            activity.setAllConnectionDown(false);
                            TopPromptUtil.closePrompt();
                        }
                    }

                    // Downloaded bytes go to the Wi-Fi or the mobile total, based on the cached
                    // network type. Any other type adds to neither total.
                    NetworkType networkType = NetworkUtil.getCachedNetworkType(activity.getApplicationContext());
                    if (NetworkType.WIFI.equals(networkType)) {
                        activity.setWifiBytesValue(activity.getWifiBytesValue() + msg.getData().getDouble("downByte"));
                        activity.getWifiText().setText(ToolUtil.transBytes(activity.getWifiBytesValue()));
                    } else if (NetworkType.MOBILE.equals(networkType)){
                        activity.setMobileBytesValue(activity.getMobileBytesValue() + msg.getData().getDouble("downByte"));
                        activity.getMobileText().setText(ToolUtil.transBytes(activity.getMobileBytesValue()));
                    }

                    // If no VPN is detected while still CONNECTION, the screen switches to
                    // DISCONNECTION.
                    if(!NetworkUtil.isHasVPN() && activity.getConnStatus().equals(ConnStatus.CONNECTION)){
                        activity.setConnStatus(ConnStatus.DISCONNECTION, true);
                    }
                } else if (MessageValue.ALL_DNS_FAIL.getValue().equals(msg.what)) {
                    TopPromptUtil.showWarn(activity, R.string.error_3025_all_dns_bad);
                } else if (MessageValue.INVALID_TOKEN.getValue().equals(msg.what)) {
                    activity.setConnStatus(ConnStatus.DISCONNECTION,false);
                    activity.logoutForTokenInvalid();
                } else if(MessageValue.INVALID_TOKEN_CHANGE_PASSWORD.getValue().equals(msg.what)){
                    activity.setConnStatus(ConnStatus.DISCONNECTION,false);
                    activity.createChangePassDlg();
                }else if (MessageValue.HEART_BEAT_DISCONNECT.getValue().equals(msg.what)){
                    // The message object must not be null here. Empty text chooses the "notify is
                    // empty" string instead of the normal one.
                    if(TextUtils.isEmpty(msg.obj.toString())){
                        TopPromptUtil.showError(activity, R.string.disconnect_orch_notify_is_empty);
                    }else{
                        TopPromptUtil.showError(activity, R.string.disconnect_orch_notify);
                    }
                    activity.setConnStatus(ConnStatus.DISCONNECTION, true);
                }else if (MessageValue.HEART_BEAT_RECONNECT.getValue().equals(msg.what)){
                    if(TextUtils.isEmpty(msg.obj.toString())){
                        TopPromptUtil.showWarn(activity, R.string.reconnect_orch_notify_is_empty);
                    }else {
                        TopPromptUtil.showWarn(activity, R.string.reconnect_orch_notify);
                    }
                    // The reconnect notice first disconnects. After 1 s it marks isReConnecting,
                    // so a failure then shows an error rather than retrying again, and starts a
                    // new connection.
                    activity.setConnStatus(ConnStatus.DISCONNECTION, true);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.isReConnecting = true;
                            activity.startConnect();
                        }
                    }, 1000);

                }
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }
}
