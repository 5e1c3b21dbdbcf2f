/*
 * Abstract base screen for a VPN client that drives the connection lifecycle: it asks for VPN
 * permission, requests a connect from the server through httpClient, and on a disconnect from a
 * connected state posts a disconnect request before handing the new status to the subclass through
 * changeUIStatus. onCreate builds the HTTP client, the RttService binding and a local broadcast
 * receiver, runs the subclass setup hooks, loads the saved filter config, and then either shows a
 * pending OTP recovery code or starts the automatic connect. Each onResume first handles
 * logout-style extras in the Intent. Then checkService confirms that the VPN, RttService and
 * traffic are still alive. Only if checkService returns a timestamp does checkUpgrade decide
 * whether to ask for an upgrade. The token-invalid and change-password paths share
 * exitAfterInvalidToken, so whichever comes first runs only once until onDestroy resets it.
 */
package com.dalraria;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalraria.entity.FilterConfig;
import com.dalraria.enums.ConnStatus;
import com.dalraria.interfaces.DoWithConnResult;
import com.dalraria.interfaces.DoWithDisconnectResult;
import com.dalraria.interfaces.DoWithFilterResult;
import com.dalraria.interfaces.DoWithLogResult;
import com.dalraria.interfaces.DoWithUpgradeResult;
import com.dalraria.service.RttService;
import com.dalraria.service.ServiceCallback;
import com.dalraria.service.ServiceConnectionManager;
import com.dalraria.thread.LocalSocketRunable;
import com.dalraria.upgrade.BaseUpgradeDialog;
import com.dalraria.util.DeviceUtil;
import com.dalraria.util.DiagnosisUtil;
import com.dalraria.util.HttpClient;
import com.dalraria.util.LogUtil;
import com.dalraria.util.NetworkUtil;
import com.dalraria.util.PreferenceUtil;
import com.dalraria.util.StatusBarUtils;
import com.dalraria.util.TopPromptUtil;
import com.dalraria.util.UploadFileUtil;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public abstract  class BaseMainActivity extends BaseActivity  implements ServiceCallback,
        NavigationView.OnNavigationItemSelectedListener, DoWithConnResult , DoWithUpgradeResult,
        DoWithFilterResult ,DoWithDisconnectResult {

    //超时时间设置为240秒
    private static final int TIME_OUT_MILLISECOND = 4*60*1000;
    /**
     * Forwards the two diagnosis callbacks to this activity's change-password dialog and
     * token-invalid logout, so that HttpClient and DiagnosisUtil can reach them.
     */
    private class MyDiagnosisResult extends DoWithLogResult {
        @Override
        public void doCreateChangePassDlg() {
            createChangePassDlg();
        }
        @Override
        public void doLogoutForTokenInvalid() {
            logoutForTokenInvalid();
        }
    }
    /**
     * The activity holds the callback for its whole life, so the weak reference that callers get
     * it from is not cleared while the screen exists.
     */
    private final MyDiagnosisResult myDiagnosisResult = new MyDiagnosisResult();
    /**
     * Every connect, disconnect and diagnosis call passes myDiagnosisResultRef.get(), which gives
     * them the strongly held instance above.
     */
    private volatile WeakReference<MyDiagnosisResult> myDiagnosisResultRef = new WeakReference<>(myDiagnosisResult);

    /**
     * loadCustomResourse reads header view 0 of this on the UI thread, so it must be set by then;
     * onCreate runs initView before loadCustomResourse.
     */
    protected NavigationView navigationView;
    /**
     * Dismissed and cleared in onDestroy.
     */
    protected BaseUpgradeDialog upgradeDlg;
    /**
     * Kept while shown so createChangePassDlg can dismiss it; its dismiss listener sets it back to
     * null.
     */
    private ExitPromptDialog exitPromptDialog;
    /**
     * Kept while shown so createChangePassDlg can dismiss it; its dismiss listener sets it back to
     * null.
     */
    private StopPromptDialog stopPromptDialog;

    /**
     * Shared client for connectOrch and autoUpgrade; setConnStatus builds its own client for the
     * disconnect request.
     */
    protected HttpClient httpClient;
    //监听vpnService
    protected ServiceConnectionManager conn;
    //记录连接状态
    protected volatile ConnStatus connStatus;
    //主动与被动停止时的标志位
    protected boolean isCancelConnection = false;

    //设置过滤IP配置信息对象
    protected final FilterConfig filterConfig = new FilterConfig();
    //检测flow是否掉线
    protected Handler timerOutHandler;
    //没有收到服务端的检测包时,提示警告
    protected Handler timerOutWarningHandler;
    /**
     * Reset to false on every setConnStatus call.
     */
    protected boolean exitFlag = false;

    //token失效后是否已处理退出的标志位
    protected volatile boolean exitAfterInvalidToken = false;
    /**
     * Lets startPower skip the manual-connect log line for the first connect only; it turns false
     * on the first start from DISCONNECTION.
     */
    private Boolean firstAutoConnect = true;
    /**
     * Set by reConnect and cleared when startPower begins a fresh connect.
     */
    protected volatile boolean isReConnecting = false;

    //true:表示所有连接都已断开
    protected Boolean isAllConnectionDown = false;
    /**
     * Set or cleared by disconnectedDueForcedUpgrade.
     */
    protected boolean hasForceUpgradeDlg = false;

    /**
     * The steps run in a fixed order: the layout is set before initView, httpClient and connStatus
     * exist before the automatic connect at the end, and conn is created here because onDestroy
     * unbinds it without a null check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isAppex returns false unless a subclass overrides it, so only such subclasses tint the
        // status bar.
        if (isAppex()) {
            //设置statusBar颜色和icon颜色
            StatusBarUtils.setStatusBar(BaseMainActivity.this,
                    false, Color.parseColor("#FF354052"), false);
        }
        setContentView(getLayoutId());
        LogUtil.i(getString(com.dalraria.R.string.version_value, getAppVersionName()));

        //实例化http对象,与server连接
        httpClient = new HttpClient(BaseMainActivity.this);
        // Starting at DISCONNECTION makes the first startPower call go to startConnect.
        connStatus = ConnStatus.DISCONNECTION;
        conn = new ServiceConnectionManager(getApplicationContext(),RttService.class,this);

        //注册本地广播
        registerLocalReceiver();

        // 初始化View
        initView();
        // 屏幕自适应
        screenAdaptation();
        //装载自定义资源
        loadCustomResourse();
        // 设置按钮点击触发效果
        initListener();
        // 设置drawerLayout
        initDrawerMenu();

        //加载过滤信息
        loadFilterConfig();

        // 查看是否有需要保存的otp恢复码
        String recoveryCode = PreferenceUtil.getValue("OTP_RECOVERY_CODE", "");
        // When a recovery code is pending, the automatic connect is deferred: the save-code
        // dialog's dismiss listener calls btnPowerClick instead.
        if(!recoveryCode.isEmpty()) {
            showSaveCodeDlg(recoveryCode);
            // Cleared at once, so the same code is offered only on this launch.
            PreferenceUtil.setValue("OTP_RECOVERY_CODE", "");

        }else{
            // 自动连接
            btnPowerClick();
        }
    }

    /**
     * Each step can stop the rest: initIntent returns true after a logout-type extra, and a null
     * from checkService means it already forced a disconnect, so the upgrade check is skipped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Set true here and false in onStop.
        isActivityVisible = true;
        if(initIntent()) return;

        //drawLayout对show状态的处理
        navigationMenuClear();

        //检测服务是否出现故障
        final Long currentTimeStamp = checkService();
        if(currentTimeStamp == null) return;

        //检测是否需要升级
        checkUpgrade(currentTimeStamp);
    }

    /**
     * Without setIntent, getIntent in the next onResume would still return the launch intent, and
     * initIntent would miss the new extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
    }


    @Override
    protected void onStop() {
        super.onStop();
        isActivityVisible = false;
    }

    /**
     * Pending timeout callbacks are removed so they cannot fire after the screen is gone. The
     * token flag is reset so a new instance can handle logout again.
     */
    @Override
    protected void onDestroy() {
        if (timerOutHandler != null) {
            timerOutHandler.removeCallbacksAndMessages(null);
            timerOutHandler = null;
        }
        exitAfterInvalidToken = false;
        if(upgradeDlg != null) {
            upgradeDlg.dismiss();
            upgradeDlg = null;
        }

        //取消监听广播
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
        super.onDestroy();
        // Runs after super.onDestroy; conn is always non-null here because onCreate assigns it.
        conn.unbindFromService();
    }

    /**
     * 根据当前连接状态,发起连接或断开连接
     */
    protected void startPower(){
        // DISCONNECTION starts a connect. CONNECTION and CONNECTING both switch to DISCONNECTION,
        // but setConnStatus posts a server disconnect only when leaving CONNECTION, so cancelling
        // while CONNECTING changes only the UI.
        if (connStatus == ConnStatus.DISCONNECTION) {
            if(firstAutoConnect == false) {
                LogUtil.i(getString(com.dalraria.R.string.manual_connect));
            }
            // From here on, every later connect from the disconnected state logs as manual.
            firstAutoConnect = false;
            isReConnecting = false;
            startConnect();

        }else if (connStatus == ConnStatus.CONNECTION) {
            setConnStatus(ConnStatus.DISCONNECTION,true);// 初始化DISCONNECTION
            LogUtil.i(getString(com.dalraria.R.string.disconnected));

        } else if (connStatus == ConnStatus.CONNECTING) {
            setConnStatus(ConnStatus.DISCONNECTION,true);// 初始化DISCONNECTION
            LogUtil.i(getString(com.dalraria.R.string.disconnected));
        }
    }

    //请求VPN授权后发起连接
    public void startConnect() {
        isCancelConnection = false;
        Intent intent = VpnService.prepare(getApplicationContext());
        if (intent != null) {
            // The user's answer to the system VPN prompt comes back through onActivityResult with
            // request code 0.
            startActivityForResult(intent, 0);
        } else {
            onActivityResult(0, Activity.RESULT_OK, null);
        }
    }

    //重新连接
    protected void reConnect(){
        // Marks the attempt as a reconnect before going through the normal permission and connect
        // path.
        isReConnecting = true;
        LogUtil.i(getString(com.dalraria.R.string.reconnect));
        startConnect();
    }

    //修改连接状态
    protected void setConnStatus(ConnStatus status, boolean sendDisconn) {
        exitFlag = false;
        if (ConnStatus.CONNECTION.equals(connStatus) && ConnStatus.DISCONNECTION.equals(status)
                && sendDisconn) {
            // Missing keys leave the empty-string defaults.
            Map<String, String> map = PreferenceUtil.loadFromPreference();
            String customerId = "", authUrl = "", token ="";
            if (map.containsKey("CUSTOMERID")) customerId = map.get("CUSTOMERID");
            if (map.containsKey("AUTHURL")) authUrl = map.get("AUTHURL");
            if (map.containsKey("TOKEN")) token = map.get("TOKEN");
            //截取url的前半部分
            int index = authUrl.lastIndexOf("/");
            if (index != -1) authUrl = authUrl.substring(0, index) + '/' + "disconnect";

            HttpClient httpClient = new HttpClient(BaseMainActivity.this);
            int customerIdInt = Integer.parseInt(customerId);
            // This activity receives the disconnect result, and the diagnosis callback handles
            // password-change and token-invalid outcomes.
            httpClient.disconnect(authUrl, customerIdInt, token,  myDiagnosisResultRef.get(), this);
        }
        // connStatus is not assigned in this method; the check above reads the status from before
        // the call, and changeUIStatus receives the new one.
        changeUIStatus(status);
    }

    //处理开启App时,Intent携带数据情况
    private boolean initIntent(){
        //处理Intent中携带的数据
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("ForceUpgrade")) {
            setConnStatus(ConnStatus.DISCONNECTION, false);
            logoutForForceUpgrade();
            return true;

        } else if (intent != null && intent.hasExtra("InvalidToken")) {
            setConnStatus(ConnStatus.DISCONNECTION, false);
            logoutForTokenInvalid();
            return true;

        } else if (intent != null && intent.hasExtra("ChangePass")) {
            setConnStatus(ConnStatus.DISCONNECTION, false);
            logoutForChangePass();
            return true;

        } else if (intent != null && intent.hasExtra("ShowChangePassDlg")) {
            setConnStatus(ConnStatus.DISCONNECTION, false);
            createChangePassDlg();
            return true;
        }
        return false;
    }

    //检测是否需要升级
    private void checkUpgrade(final Long currentTimeStamp){
        // 检测是否需要升级
        Map<String, String> map = PreferenceUtil.loadFromPreference();
        String customerId = "", authUrl = "";
        int updateInterval = 0;
        long lastTimeStamp = 0;
        if (map.containsKey("CUSTOMERID")) customerId = map.get("CUSTOMERID");
        if (map.containsKey("AUTHURL")) authUrl = map.get("AUTHURL");
        String versionCode = getAppVersionName();
        if (map.containsKey("UPDATE_INTERVAL")) updateInterval = Integer.parseInt(map.get("UPDATE_INTERVAL"));
        if (map.containsKey("LAST_TIME_STAMP")) lastTimeStamp = Long.parseLong(map.get("LAST_TIME_STAMP"));

        // Map values can be null if they were stored as null, so they are checked before isEmpty.
        if (customerId != null && authUrl != null && versionCode != null) {
            if (!customerId.isEmpty() && !authUrl.isEmpty() && !versionCode.isEmpty()
                && (updateInterval == 0
                || currentTimeStamp - lastTimeStamp > updateInterval*60*1000)) {
                // This activity receives the upgrade result.
                httpClient.autoUpgrade(customerId, versionCode, authUrl,this ,null);
            }
        }
    }

    /**
     * 通过用户修改的账号密码 重新登录
     */
    private void logoutForChangePass(){
        LogUtil.i(getString(com.dalraria.R.string.logout_change_pass));
        PreferenceUtil.clearPasswordAndUrl();
        Intent intent = new Intent();
        intent.putExtra("ChangePass", "1");
        intent.setClass(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Runs the same steps as logoutForChangePass, including its log line and ChangePass extra.
     */
    private void logoutForForceUpgrade() {
        LogUtil.i(getString(com.dalraria.R.string.logout_change_pass));
        PreferenceUtil.clearPasswordAndUrl();
        Intent intent = new Intent();
        intent.putExtra("ChangePass", "1");
        intent.setClass(getApplicationContext(), LoginActivity.class);

        startActivity(intent);
        finish();
    }

    //检测VPN、RttService及流量是否正常,异常时断开连接并返回null
    private Long checkService() {
        long currentTimeStamp = System.currentTimeMillis();
        //检测服务是否出现故障
        if (connStatus.equals(ConnStatus.CONNECTION)){
            String connTimestamp = PreferenceUtil.getValue("CON_TIMESTAMP", "");
            boolean timeOut = false;
            if(!connTimestamp.equals("")){
                //实际时间已经大于连接时间+120s
                timeOut = currentTimeStamp - Long.parseLong(connTimestamp) > 120 * 1000;
            }

            // Grace window: with CON_TIMESTAMP 1,000 and the current time 100,000, 99,000 ms is
            // under 120,000, so the VPN and service checks are skipped right after connecting.
            if(timeOut == true) {
                boolean serviceOK = true;
                boolean existVPN = NetworkUtil.isHasVPN();
                boolean existRttService = isRttServiceRunning();
                // The VPN is checked first, so only one reason is logged even if both are missing.
                if (existVPN == false) {
                    serviceOK = false;
                    LogUtil.i(getString(R.string.disconn_no_vpn));

                } else if (existRttService == false) {
                    serviceOK = false;
                    LogUtil.i(getString(R.string.disconn_no_service));
                }

                if (serviceOK == false) {
                    setConnStatus(ConnStatus.DISCONNECTION, true);
                    LogUtil.i(getString(R.string.disconnected));
                    return null;
                }
            }

            //距上次收到流量的时间超时
            long pastTimeStamp = currentTimeStamp - LocalSocketRunable.lastTimeStamp;
            boolean time_out_2 = false;
            if(LocalSocketRunable.lastTimeStamp != 0
                    && pastTimeStamp > TIME_OUT_MILLISECOND){
                time_out_2 = true;
            }
            if(time_out_2) {
                LogUtil.i(getString(R.string.dp_flow_time_out));
                setConnStatus(ConnStatus.DISCONNECTION, true);
                LogUtil.i(getString(R.string.disconnected));
                return null;

            } else if(isAllConnectionDown) { //所有连接都断开时,提示用户
                TopPromptUtil.showWarnOnActivity(this, R.string.error_3011_all_connection_down);
            }

        }else if(connStatus.equals(ConnStatus.DISCONNECTION)) {
            // No request is posted here because the current status is not CONNECTION; this only
            // re-applies the disconnected UI.
            setConnStatus(ConnStatus.DISCONNECTION, true); // 再次初始化Dis
        }
        return currentTimeStamp;
    }

    /**
     * 点击断开后弹出的DIA
     */
    protected void createDlg(final boolean isCancel) {
        stopPromptDialog = new StopPromptDialog(this);
        Window dialogWindow = stopPromptDialog.getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            DisplayMetrics d = getResources().getDisplayMetrics();
            lp.width = (int) (d.widthPixels * 0.85);
            lp.height = lp.width * 3 / 5;
            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setAttributes(lp);
        }
        try {
            stopPromptDialog.show();

        }catch (WindowManager.BadTokenException ex){
            LogUtil.e(getString(R.string.prompt_dlg_error) + ex.getMessage());
        }

        // Acts only when the user chose stop. isCancel decides both the logged reason and
        // isCancelConnection.
        stopPromptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(((StopPromptDialog)dialog).isStop()){
                    isCancelConnection = isCancel;
                    if(isCancel == true) {
                        LogUtil.i(getString(com.dalraria.R.string.manual_cancel));
                    }else {
                        LogUtil.i(getString(com.dalraria.R.string.manual_disconnect));
                    }
                    LogUtil.i(getString(R.string.disconnecting));
                    // 设置Main状态为disconnection
                    setConnStatus(ConnStatus.DISCONNECTION, true);
                    LogUtil.i(getString(R.string.disconnected));
                    //断开连接后，确认下诊断缓存上报
                    new Thread(new Runnable(){
                        public void run(){
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                LogUtil.e( e.getMessage());
                            }
                            retryDiagnosisUpload();
                        }
                    }).start();
                }
                // Cleared so createChangePassDlg does not dismiss a dialog that is already gone.
                stopPromptDialog = null;
            }
        });
    }

    /**
     * Shares the exitAfterInvalidToken guard with logoutForTokenInvalid. It closes any open stop
     * or exit prompt before calling the overload that takes a context.
     */
    protected void createChangePassDlg() {
        if(! exitAfterInvalidToken) {
            exitAfterInvalidToken = true;
            if(stopPromptDialog!=null){
                stopPromptDialog.dismiss();
            }
            if(exitPromptDialog!=null){
                exitPromptDialog.dismiss();
            }
            createChangePassDlg(this);
        }
    }

    /**
     * Same sizing as createDlg. Confirming it disconnects and posts the disconnect request, runs
     * logout(false), then clears the stored password and URL.
     */
    protected void createLogoutDlg() {
        exitPromptDialog = new ExitPromptDialog(this);
        Window dialogWindow = exitPromptDialog.getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            DisplayMetrics d = getResources().getDisplayMetrics();
            lp.width = (int) (d.widthPixels * 0.85);
            lp.height = lp.width * 3 / 5;
            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setAttributes(lp);
        }
        try {
            exitPromptDialog.show();

        }catch (WindowManager.BadTokenException ex){
            LogUtil.e(getString(R.string.prompt_dlg_error) + ex.getMessage());
        }

        exitPromptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(((ExitPromptDialog)dialog).isExit()){
                    setConnStatus(ConnStatus.DISCONNECTION, true);
                    logout(false);
                    PreferenceUtil.clearPasswordAndUrl(false);

                }
                exitPromptDialog = null;
            }
        });
    }

    /**
     * 仅otp场景需要
     * @param code otp恢复码
     */
    private void showSaveCodeDlg(final String code) {
        OtpSaveCodeDialog saveCodeDialog = new OtpSaveCodeDialog(this, code);
        Window dialogWindow = saveCodeDialog.getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams attributes = dialogWindow.getAttributes();
            DisplayMetrics d = getResources().getDisplayMetrics();
            attributes.width = (int) (d.widthPixels * 0.85);
            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setAttributes(attributes);
        }
        if (!isFinishing()) {
            try {
                saveCodeDialog.show();

            } catch (WindowManager.BadTokenException ex) {
                LogUtil.e(getString(R.string.bind_dlg_error, ex.getMessage()));
            }
        }

        saveCodeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Copies the code only when the user picked copy; btnPowerClick runs after any
                // dismissal.
                if(((OtpSaveCodeDialog)dialog).isCopyItem()){
                    ClipboardManager clipboardManager =(ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if(clipboardManager!=null) {
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("Label", code));
                    }
                }
                btnPowerClick();
            }
        });
    }

    //处理过期的弹窗
    protected void logoutForTokenInvalid(boolean showLogPromptDlg) {
        if(! exitAfterInvalidToken) {
            exitAfterInvalidToken = true;
            if(showLogPromptDlg == true) {

                logout(false);
            }else {
                LogUtil.i(getString(R.string.logout_invalid_token));
                logout(true);
            }
            PreferenceUtil.clearPasswordAndUrl(false);
        }
    }

    protected void logoutForTokenInvalid() {
        logoutForTokenInvalid(false);
    }

    /**
     * 如果诊断信息的DIAGNOSIS_FAIL 还是为1
     * 说明诊断没有上报成功,现在再发送一下
     */
    private void retryDiagnosisUpload() {
        String diagnosisResult = PreferenceUtil.getValue("DIAGNOSIS_FAIL", "");
        if(diagnosisResult != null && diagnosisResult.equals("1")) {
            boolean isMobileUpload = PreferenceUtil.IsMobileUpload();
            DiagnosisUtil.doDiagnosis(getApplicationContext(), false, isMobileUpload, myDiagnosisResultRef.get());
        }
    }

    //处理退出场景
    protected abstract void doWithLogoutResult(boolean bind);

    //Activity 的布局
    protected abstract int getLayoutId();
    //不同的app之间各自实现
    protected abstract void initListener();
    //不同的app之间各自实现
    protected abstract void initView();
    //不同的app之间各自实现
    protected abstract void screenAdaptation();
    //不同的app之间各自实现
    protected abstract void initDrawerMenu();
    //不同的app之间各自实现
    protected abstract void btnPowerClick();
    //不同的app之间各自实现
    protected abstract void changeUIStatus(ConnStatus connStatus);
    //不同的app之间各自实现
    protected abstract void navigationMenuClear();
    //不同的app之间各自实现
    protected boolean isAppex() {return false;}

    //退出登录
    private void logout(boolean showPromptDlg) {
        doWithLogoutResult(showPromptDlg);
    }

    //APP开启连接的连接过程
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // CONNECTING posts no request, because setConnStatus only sends one when leaving
            // CONNECTION.
            setConnStatus(ConnStatus.CONNECTING, true);
            Map<String, String> map = PreferenceUtil.loadFromPreference();
            String token = "",authUrl = "";
            if (map.containsKey("TOKEN")) token = map.get("TOKEN");
            if (map.containsKey("AUTHURL")) authUrl = map.get("AUTHURL");
            // Without a token or URL, the connection cannot be authorised, so the user is told to
            // log in again and the status falls back to DISCONNECTION.
            if(authUrl==null || "".equals(token) || "".equals(authUrl)){
                TopPromptUtil.showError(this, R.string.error_3009_login_again);
                setConnStatus(ConnStatus.DISCONNECTION, true);
                return;
            }
            //截取url的前半部分
            int index = authUrl.lastIndexOf("/");
            // Replaces the last path segment, so "x/y/auth" becomes "x/y/connect".
            if (index != -1) authUrl = authUrl.substring(0, index) + '/' + "connect";

            String versionCode = getAppVersionName();
            httpClient.connectOrch(authUrl, token, versionCode, this.myDiagnosisResultRef.get(), this);
        }
    }

    //获取app的versionName
    protected String getAppVersionName() {
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(),0).versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
        }
        return versionName;
    }
    /**
     * 读取本地过滤配置文件
     */
    protected void loadFilterConfig(){
        String path = getFilesDir().getAbsolutePath() + "/filterConfig.conf";
        File filterFile = new File(path);
        StringBuilder builder = new StringBuilder();
        if(!filterFile.exists()) return;

        //读取字符串中json对象
        try{
            try (Scanner in = new Scanner(filterFile)) {
                while(in.hasNextLine()) builder.append(in.nextLine());
            }
        }catch (FileNotFoundException e){

        }
        //解析为对象
        if(builder.length() > 0) {
            this.filterConfig.parseJsonToObj(builder.toString());
        }
    }
    /**
     * 将RTT返回的过滤内容保存至本地
     */
    protected void saveFilterConfig(String filterJson){
        String path = getFilesDir().getAbsolutePath()   + "/filterConfig.conf";
        File filterFile = new File(path);
        try {
            if (filterFile.exists() == false && filterFile.createNewFile() == false) {
                LogUtil.e(getString(R.string.fail_create_filter));
                return;

            }
            OutputStream out = new FileOutputStream(filterFile);
            byte[] filterBytes = filterJson.getBytes();
            out.write(filterBytes, 0, filterBytes.length);
            out.flush();
            out.close();
        }catch (Exception e){
            LogUtil.e(getString(R.string.fail_save_filter) + e.getMessage());
        }
    }

    /**
     * Takes the path between the third-last and the last slash. Example: "a/b/c/d/file.apk" gives
     * filePath "a/b/c/d", then two trims leave index 3 while the last slash is at 7, so the result
     * is "/c/d". With fewer than three slashes it returns "".
     */
    protected String parseVersionUrl(String downURL) {
        String versionUrl = "";
        if (downURL==null || downURL.isEmpty()) return versionUrl;

        int index = downURL.lastIndexOf("/");
        String filePath = "";
        if (index != -1) filePath = downURL.substring(0, index);

        index = 0;
        for (int i = 0; i < 2; i++) {
            index = filePath.lastIndexOf("/");
            if (index != -1) filePath = filePath.substring(0, index);
        }

        int indexTwo = downURL.lastIndexOf("/");
        if (indexTwo != -1 && index != -1 && indexTwo > index) {
            versionUrl = downURL.substring(index, indexTwo);
        }
        return versionUrl;
    }

    /**
     * 判断RttService是否存活
     */
    private boolean isRttServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService( Context.ACTIVITY_SERVICE);
        if(manager == null) return true;
        List<ActivityManager.RunningServiceInfo> runningServiceList = manager.getRunningServices(Integer.MAX_VALUE);
        if(runningServiceList == null) return true;

        for( ActivityManager.RunningServiceInfo info : runningServiceList){
            if(RttService.class.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Reacts only to ForceUpgradePopAction. It is registered in onCreate and unregistered in
     * onDestroy.
     */
    protected BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("ForceUpgradePopAction")) {
                LogUtil.d("received the message of forced upgrade exit");
                disconnectedDueForcedUpgrade(true);
            }
        }
    };

    protected void registerLocalReceiver() {
        // 过滤器
        IntentFilter localFilter = new IntentFilter();
        // 对哪些广播事件感兴趣
        localFilter.addAction("ForceUpgradePopAction");
        // 注册广播
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, localFilter);
    }

    /**
     * 因强制升级断线，设置成true
     */
    protected void disconnectedDueForcedUpgrade(boolean isError) {
        if(isError){
            hasForceUpgradeDlg = true;
            setConnStatus(ConnStatus.DISCONNECTION, false);
        }else {
            hasForceUpgradeDlg = false;
        }
    }

    /**
     * 从外部存储的 CustomResource/{CUSTOMERID}/pictureLogo 目录加载首页logo并显示在侧边栏头部
     */
    private void loadCustomResourse(){
        new Thread(  new Runnable() {
            public void run() {
                Bitmap icon = null;
                String id = PreferenceUtil.getValue("CUSTOMERID", "");
                id += "/pictureLogo";
                try {
                    String resPath = getApplicationContext().getExternalFilesDir("CustomResource") + "/" + id;
                    File logoPath = new File(resPath);
                    if (!logoPath.exists()) return;

                    String localFile = resPath + "/homeLogo.png";
                    File homeLogo = new File(localFile);
                    if (homeLogo.exists()) {
                        UploadFileUtil.getFileMD5(localFile);
                        FileInputStream f = new FileInputStream(homeLogo);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // RGB_565 uses 2 bytes per pixel instead of 4, which halves the memory for
                        // the logo.
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        options.inPurgeable = true;
                        options.inInputShareable = true;
                        icon = BitmapFactory.decodeStream(f, null, options);
                        f.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    LogUtil.d(id + " localImage reading failed");
                } finally {
                    final Bitmap finalIcon = icon;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (finalIcon != null ) {
                                ImageView imageView = navigationView.getHeaderView(0).findViewById(R.id.cusResImg);
                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                                // Both sides are set to the same pixel size, so the logo shows as
                                // an 80 dp square.
                                layoutParams.height = layoutParams.width = DeviceUtil.dp2px(getApplicationContext(), 80);
                                imageView.setLayoutParams(layoutParams);
                                imageView.setImageBitmap(finalIcon);
                            }
                        }
                    });
                }
            }
        }).start();
    }
}
