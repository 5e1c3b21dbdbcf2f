package com.dalraria.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.dalraria.BaseActivity;
import com.dalraria.CustomApplication;
import com.dalraria.R;
import com.dalraria.interfaces.DoWithDiagnosisResult;
import com.dalraria.service.RttService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Runs one diagnosis on a background thread: collects logs, zips them and uploads the zip.
 */
public class DiagnosisUtil {
    /**
     * Set only for UI-started runs that collect logs; every exit path of run() clears it.
     */
    private static boolean uiDiagnosisRunning = false;
    public static final String LOG_ZIP_NAME = "android_diagnosis.zip";

    public static class DiagnosisRunnable implements Runnable {
        private boolean reproduceLog;
        private boolean isMobileUpload;
        private Context context;
        private WeakReference<DoWithDiagnosisResult> activity;
        /**
         * Volatile so that a stop request from another thread is seen between steps.
         */
        public volatile boolean isStop = false;

        DiagnosisRunnable(Context mContext, boolean reproduceLog, boolean isMobileUpload, DoWithDiagnosisResult act) {
            this.context = mContext;
            this.reproduceLog = reproduceLog;
            this.isMobileUpload = isMobileUpload;
            this.activity = new WeakReference<>(act);
        }

        @Override
        public void run() {
            boolean isLogComplete = false;
            if (reproduceLog) {
                isLogComplete = produceLog(context, this);
            }

            // Checked only after produceLog returns; the steps inside produceLog check the flag
            // themselves.
            if (isStop) {
                LogUtil.i(context.getString(R.string.exit_diagnosis));
                uiDiagnosisRunning = false;
                return;
            }

            // Compress the files of diagnosis into one zip file.
            String zipPath = context.getExternalFilesDir(null) + "/" + LOG_ZIP_NAME;

            // A failed zip is deleted, so the existence check below stops the upload.
            try {
                ZipUtil.ZipFolder(context.getExternalFilesDir(null) + "/diagnosis/", zipPath);
            } catch (Exception ex) {
                LogUtil.e(ex.getMessage());
                new File(zipPath).delete();
            }

            String authUrl = PreferenceUtil.getValue("AUTHURL", "");
            if (authUrl.equals("")) {
                LogUtil.e(context.getString(R.string.get_auth_url_failed));
                uiDiagnosisRunning = false;
                return;
            }
            // The log endpoint replaces the auth URL's last path segment, e.g. "a/b/auth" becomes
            // "a/b/log/url".
            int beginIndex = authUrl.lastIndexOf("/");
            if (beginIndex == -1) {
                uiDiagnosisRunning = false;
                return;
            }
            String url = authUrl.substring(0, beginIndex) + "/log/url";
            String token = PreferenceUtil.getValue("TOKEN", "");
            if (token.equals("")) {
                LogUtil.e(context.getString(R.string.fail_get_token));
                uiDiagnosisRunning = false;
                return;
            }

            String strCpeId = PreferenceUtil.getValue("CPEID", "");
            // -1 is sent when no CPE id is stored.
            int cpeId = -1;
            if (!strCpeId.equals("")) {
                cpeId = Integer.parseInt(strCpeId);
            }

            String customerId = PreferenceUtil.getValue("CUSTOMERID", "");
            File file = new File(zipPath);
            if (!file.exists()) {
                LogUtil.e(context.getString(R.string.fail_find_log));
                uiDiagnosisRunning = false;
                return;
            }
            // The upload name is "android_diagnosis_" plus the timestamp plus ".zip", so each
            // upload gets a distinct name.
            String fileName = LOG_ZIP_NAME.substring(0, LOG_ZIP_NAME.indexOf(".zip")) + "_" + DateProcessUtils.getCurrentDate() + ".zip";
            long fileSize = file.length();

            HttpClient httpClient = new HttpClient(context);
            boolean isUploadSuccess = httpClient.applyUploadUrl(url, token, customerId, cpeId, fileName, fileSize, zipPath, isMobileUpload, activity.get());
            if (!isUploadSuccess) { // if log upload failed, save the network type and set the failure flag.
                PreferenceUtil.setValue("DIAGNOSIS_FAIL", "1"); // 1: Log upload failed
                PreferenceUtil.setIsMobileUpload(isMobileUpload); // Save network type
            }

            // Read again because the handler may have been garbage-collected or replaced through
            // updateActivity during the upload.
            DoWithDiagnosisResult act = activity.get();
            if (act != null) {
                act.doWithDiagnosisResult(isLogComplete, isUploadSuccess);
                // This cast requires the Context given to doDiagnosis to be the CustomApplication
                // instance, and the current activity must be a BaseActivity.
                CustomApplication app = (CustomApplication) context;
                Activity currentActivity = app.getCurrentActivity();
                if (currentActivity != null) {
                    ((BaseActivity) currentActivity).showDiagnosisResult(isLogComplete, isUploadSuccess, currentActivity);
                }
            }
            uiDiagnosisRunning = false;
        }

        public void stopDiagnosis() {
            isStop = true;
        }
    }

    private static void initDiagnosisDir(Context context) {
        // Initialize the directory used by diagnosis.
        File file = new File(context.getExternalFilesDir(null) + "/diagnosis/");
        // Create the directory if not exist
        if(!file.exists()) {
            boolean result = file.mkdir();
            if (!result) {
                LogUtil.e(context.getString(R.string.fail_create_diag_dir));
            }
        }
    }

    /**
     * Produces the log used in diagnosis.
     * @param context The application context
     * @return True if all the diagnosis log produced, otherwise false is set.
     */
    private static synchronized boolean produceLog(Context context, DiagnosisRunnable runnable) {
        // Synchronized, so overlapping runs execute one after another. Capture is always started
        // and stopped, even when a stop request skips the middle steps.
        boolean isLogComplete = false;
        initDiagnosisDir(context);
        //Diagnosis step1: get traffic.
        DispatchUtil.startPcap(context);

        //Diagnosis step2: save system info
        if (!runnable.isStop) {
            LogUtil.i(context.getString(R.string.diagnosis_system));
            DeviceUtil.saveDeviceInfoToFiles(context);
        }

        // Diagnosis step3: save logs
        if (!runnable.isStop) {
            LogUtil.i(context.getString(R.string.save_log));
            LogUtil.saveLogcatToFile();
            LogUtil.copyLogForDiagnosis();
        }

        //Diagnosis step4: check network
        if (!runnable.isStop) {
            LogUtil.i(context.getString(R.string.check_network));
            // The result reflects only the network check, and it stays false if the run was
            // stopped earlier.
            isLogComplete = NetworkCheckUtil.checkNetwork(context);
        }

        // Runs even when the run was stopped.
        DispatchUtil.clearLog(context);
        //Diagnosis step5 : user plane packet dispatch
        if (!runnable.isStop) {
            boolean bHasVPN = NetworkUtil.isHasVPN();
            boolean bRttServiceIsRun =  isRttServiceRunning(context);

            // Dispatch data exists only while a VPN is up and RttService is running.
            if (bHasVPN && bRttServiceIsRun) {
                LogUtil.i(context.getString(R.string.check_dp));
                DispatchUtil.saveDispatchToFile(context);
            }
        }

        //Diagnosis step6: stop get traffic.
        DispatchUtil.stopPcap(context);

        return isLogComplete;
    }

    /**
     * Checks whether the RTT service is running.
     * @param context The application context.
     * @return True if the RTT is running, otherwise false is returned.
     */
    private static boolean isRttServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // An unavailable service list is treated as "running", so step 5 is not skipped for lack
        // of information.
        if (manager == null) {
            return true;
        }
        List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);
        if (serviceList == null) {
            return true;
        }
        for (ActivityManager.RunningServiceInfo info : serviceList) {
            if (RttService.class.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts diagnosis.
     * @param context The application context.
     * @param reproduceLog True if acquiring the whole logs, otherwise false is set.
     * @param isMobileUpload True if uploading the log with mobile networks, otherwise false is set.
     * @param act The diagnosis result handler.
     */
    public static void doDiagnosis(Context context, boolean reproduceLog, boolean isMobileUpload, DoWithDiagnosisResult act) {

        // The UI flag is set only when a handler exists and logs will be produced.
        if (act != null && reproduceLog) {
            uiDiagnosisRunning = true;
        }
        // Replaces any earlier runnable. stopDiagnosis and updateActivity then reach only the
        // newest run, and an earlier thread keeps going.
        runnable = new DiagnosisRunnable(context, reproduceLog, isMobileUpload, act);
        Thread thread = new Thread(runnable);
        thread.start();
    }

    private static DiagnosisRunnable runnable = null;

    public static void stopDiagnosis() {
        if (runnable != null) {
            runnable.stopDiagnosis();
        }
    }

    /**
     * Tells whether the UI diagnosis is running.
     * @return True if the UI diagnosis is running, otherwise false is returned.
     */
    public static boolean IsUIDiagnosisRunning() {
        return uiDiagnosisRunning;
    }

    /**
     * Lets a recreated screen receive the result of the run that is in progress.
     */
    public static void updateActivity(DoWithDiagnosisResult act) {
        if (runnable != null) {
            runnable.activity = new WeakReference<>(act);
        }
    }
}
