package com.dalraria.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.dalraria.BuildConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Utilities for collecting logs
 */

@SuppressWarnings("unused")
public class LogUtil {

    /**
     * Lines of this run that i, e, w and n produce, in order; d lines go only to logcat and the
     * file. Cleared by init, read by getLogList.
     */
    private static final List<String> logList = Collections.synchronizedList(new ArrayList<String>());
    private static final int HISTORY_LOG_SHOW_DAY = 15;
    private static final int HISTORY_LOG_SAVE_DAY = 60;
    /**
     * Date pattern must match what needSaveLog parses: year first here, so the first token before
     * a space is yyyy-MM-dd.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
    /**
     * Used instead of dateFormat when SUPPORT_APPEX is set; needSaveLog then reads month, day,
     * year in that order.
     */
    public static SimpleDateFormat dateFormatUSA = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US);
    private static final String TAG = "dalraria";
    private static String logName;
    private static String logcatFileName;
    private static String logDiagName;

    /**
     * Init logging subsystem.
     *
     * @param context application context
     */
    public static void init(Context context) {
        // If getExternalFilesDir returns null, the paths start with the text "null/" and every
        // file operation below fails with an IOException or a false result.
        String workDir = context.getExternalFilesDir(null) + "/";
        String diagnosisDir = context.getExternalFilesDir(null) + "/diagnosis/";
        logName = workDir + "log.text";
        logcatFileName = diagnosisDir + "logcat.log";
        logDiagName = diagnosisDir + "ui.log";
        logList.clear();
    }

    /**
     * Add current time as prefix to log message.
     *
     * @param msg the log message
     * @return log message with timestamp prefix
     */
    private static synchronized String addTime(String msg) {
        // The date prefix is what needSaveLog and the retention filters read; changing its format
        // or position breaks clearLog and the history view.
        Date date = new Date(System.currentTimeMillis());
        if (BuildConfig.SUPPORT_APPEX)
            return dateFormatUSA.format(date) + " " + msg;
        else
            return dateFormat.format(date) + " " + msg;
    }

    /**
     * Store log within the APP sandbox. The file content may be used collected later for troubleshooting.
     *
     * @param msg log message
     */
    private static synchronized void writeLogtoFile(String msg) {
        // Opened in append mode, so each call adds one line; a new writer per message keeps
        // nothing open between calls.
        try (Writer fw = new OutputStreamWriter(new FileOutputStream(logName, true), StandardCharsets.UTF_8);
             BufferedWriter writer = new BufferedWriter(fw)) {
            writer.write(msg);
            writer.newLine();
        } catch (IOException e) {
            //Never output to logcat here to avoid dead loop
        }
    }

    /**
     * If there are logs that out of retention, remove them from the log file.
     */
    public static synchronized void clearLog() {
        // Holds only the lines kept after the first in-range line; it is written back only when
        // something was dropped.
        List<String> newLogList = new LinkedList<>();
        boolean needRemoveOldLog = false;

        if (logName != null) {
            File logFile = new File(logName);
            if (logFile.exists() && (!logFile.isDirectory()) && logFile.canRead()) {

                boolean firstTimeLog = false;

                try (BufferedReader bufferedReader = new BufferedReader(new FileReader(logFile))) {

                    String logLine;
                    while ((logLine = bufferedReader.readLine()) != null) {

                        // Scan stops testing dates at the first line within 60 days; all later
                        // lines are kept even if their dates are older or unparseable, since the
                        // file is assumed to be in time order.
                        if (!firstTimeLog) {
                            if (needSaveLog(logLine, HISTORY_LOG_SAVE_DAY))
                                firstTimeLog = true;
                            else
                                needRemoveOldLog = true;
                        }

                        // Lines are collected only once some older line has been seen; otherwise
                        // the file is left untouched and the list is not needed.
                        if (firstTimeLog && needRemoveOldLog) {
                            newLogList.add(logLine);
                        }
                    }

                } catch (IOException e) {
                    // This logs through e, which appends to the same file while it is being read.
                    e("Failed to read log file: " + e.getMessage());
                }

                if (needRemoveOldLog) {
                    // The file is deleted and rewritten in append mode, which on a fresh file just
                    // writes the kept lines. If every line was old, the result is an empty file.
                    if (!logFile.delete())
                        w("Cannot clear log");
                    else {
                        try (Writer fw = new OutputStreamWriter(new FileOutputStream(logName, true), StandardCharsets.UTF_8);
                             BufferedWriter writer = new BufferedWriter(fw)) {
                            for (String line : newLogList) {
                                writer.write(line);
                                writer.newLine();
                            }
                        } catch (IOException e) {
                            //Never output to logcat here to avoid dead loop
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the absolute path of the log file.
     *
     * @return path string
     */
    public static String getLogName() {
        return logName;
    }

    /**
     * Output debug log to both logcat and log file
     *
     * @param msg log message
     */
    public static void d(String msg) {
        if (TextUtils.isEmpty(msg))
            return;

        // Debug lines skip logList, so they never appear in getLogList.
        msg = addTime("[DEBUG] " + msg);
        Log.d(TAG, msg);
        writeLogtoFile(msg);
    }

    /**
     * Output informational log to both logcat and log file
     *
     * @param msg log message
     */
    public static void i(String msg) {
        if (TextUtils.isEmpty(msg))
            return;
        msg = addTime("[INFO] " + msg);
        Log.i(TAG, msg);
        logList.add(msg);
        writeLogtoFile(msg);
    }

    /**
     * Output error log to both logcat and log file
     *
     * @param msg log message
     */
    public static void e(String msg) {
        if (TextUtils.isEmpty(msg))
            return;
        msg = addTime("[ERROR] " + msg);
        Log.e(TAG, msg);
        logList.add(msg);
        writeLogtoFile(msg);
    }

    /**
     * Output warning log to both logcat and log file
     *
     * @param msg log message
     */
    public static void w(String msg) {
        if (TextUtils.isEmpty(msg))
            return;
        msg = addTime("[WARN] " + msg);
        Log.w(TAG, msg);
        logList.add(msg);
        writeLogtoFile(msg);
    }

    /**
     * Output notice log to both logcat and log file
     *
     * @param msg log message
     */
    public static void n(String msg) {
        if (TextUtils.isEmpty(msg))
            return;
        msg = addTime("[NOTICE] " + msg);
        // Notice uses the warning level in logcat but its own tag in the file, which
        // getHisLogForShow matches.
        Log.w(TAG, msg);
        logList.add(msg);
        writeLogtoFile(msg);
    }

    /**
     * Save current log of logcat to a file within the APP sandbox, so it may be collected later for troubleshooting
     * Same log already there would be replaced.
     */
    public static void saveLogcatToFile() {
        try {
            File logcatFile = new File(logcatFileName);

            // Delete then recreate so the saved logcat replaces the previous one instead of
            // appending.
            if (logcatFile.exists() && !logcatFile.delete())
                w("Can not clear logcat log");
            if (!logcatFile.exists() && !logcatFile.createNewFile()) {
                e("Can not create logcat file");
                return;
            }

            Callable<String> logcatTask = new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return getLogCat();
                }
            };
            // The 60 s timeout bounds the wait for getLogCat. On timeout the pool thread is not
            // stopped, so the task may keep running; the executor ends once it is done.
            ExecutorService singleThreadExecutor = Executors.newFixedThreadPool(1);
            Future<String> future = singleThreadExecutor.submit(logcatTask);
            singleThreadExecutor.shutdown();
            // A null message from a caught exception makes e return without logging, because of
            // its empty check.
            String logcat = future.get(60, TimeUnit.SECONDS);
            try (Writer fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logcatFile), StandardCharsets.UTF_8))) {
                fw.write(logcat);
            }
        } catch (IOException | ExecutionException | InterruptedException | TimeoutException e) {
            e(e.getMessage());
        }
    }

    /**
     * During diagnose collect steps, make a copy of the main log file, so the content won't be overwritten by continuous UI and system logs
     */
    public static void copyLogForDiagnosis() {
        // Throws NullPointerException if init has not run, since logName is null; clearLog guards
        // against that but this does not.
        File sourceFile = new File(logName);
        File diagnosisLog = new File(logDiagName);
        try (InputStream in = new FileInputStream(sourceFile);
             OutputStream out = new FileOutputStream(diagnosisLog)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e("Copy UI log: " + e.getMessage());
        }
    }

    /**
     * Check if the timestamp in log is within range
     *
     * @param logLine log message
     * @param days    number of days to keep
     * @return true if the log message timestamp is within the last given days
     */
    public static boolean needSaveLog(String logLine, int days) {

        // Any line without a leading date counts as out of range, so it neither starts the kept
        // section nor stops it.
        if (logLine == null || logLine.isEmpty())
            return false;

        // The date is the text before the first space, e.g. "2024-03-05" from "2024-03-05 10:00:00
        // [INFO] x".
        int dateLength = logLine.indexOf(" ");
        if (dateLength == -1)
            return false;

        String logDate = logLine.substring(0, dateLength).trim();

        if (logDate.isEmpty())
            return false;

        int year, month, day;
        String[] strDate = logDate.split("-");
        if (strDate.length != 3)
            return false;

        if (BuildConfig.SUPPORT_APPEX) {
            // Integer.parseInt throws NumberFormatException on non-numeric parts; it is not caught
            // here, so a malformed prefix propagates to the caller.
            month = Integer.parseInt(strDate[0]);
            day = Integer.parseInt(strDate[1]);
            year = Integer.parseInt(strDate[2]);
        } else {
            year = Integer.parseInt(strDate[0]);
            month = Integer.parseInt(strDate[1]);
            day = Integer.parseInt(strDate[2]);
        }
        // Day up to 31 is accepted for any month; Calendar is lenient, so 2023-02-31 rolls to
        // March 3.
        if (year < 2021 || month <= 0 || month > 12 || day <= 0 || day > 31)
            return false;

        Calendar lastUpdate = Calendar.getInstance();
        // Time of day is taken from now, so the compare is day-based: with days = 15, a line dated
        // 15 days ago is just before cal only by clock drift and is usually excluded.
        lastUpdate.set(year, month - 1, day);

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -days);

        return lastUpdate.after(cal);
    }

    /**
     * Collect current log of logcat and return the result
     *
     * @return logcat standard out and standard error message
     */
    public static String getLogCat() {
        String line;
        String logcat = "";
        try {
            Process process = Runtime.getRuntime().exec("logcat -d");
            InputStream errorInputStream = process.getErrorStream();
            InputStreamReader in = new InputStreamReader(process.getInputStream());
            InputStreamReader inErr = new InputStreamReader(errorInputStream);
            BufferedReader bufferReaderErr = new BufferedReader(inErr);
            BufferedReader bufferReader = new BufferedReader(in);

            // Stdout is read fully before stderr; if the process fills the stderr pipe first, this
            // read can block.
            while ((line = bufferReader.readLine()) != null)
                logcat += line + "\n";

            while ((line = bufferReaderErr.readLine()) != null)
                logcat += line + "\n";

            bufferReaderErr.close();
            bufferReader.close();
        } catch (Exception e) {
            e(e.getMessage());
        }
        return logcat;
    }

    /**
     * @param context application context
     * @return the path of the folder that will be used to store log
     */
    public static String getSavePath(Context context) {
        String savePath = "";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File file = context.getExternalFilesDir(null);
            if (null != file) {
                savePath = String.format("%s/", file);
            }
        }
        if (savePath.equals("")) {
            // Falls back to internal storage when external storage is unmounted or unavailable.
            savePath = context.getFilesDir() + "/";
        }
        return savePath;
    }

    /**
     * This method is for UI to show historical logs, i.e. logs exist in file system
     *
     * @return info/error/warning/notice level log in the last 15 days
     */
    public static List<String> getHisLogForShow() {
        List<String> newLogList = new LinkedList<>();
        File logFile = new File(logName);
        if (logFile.exists() && (!logFile.isDirectory()) && logFile.canRead()) {

            boolean firstTimeLog = false;

            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(logFile))) {

                String logLine;
                while ((logLine = bufferedReader.readLine()) != null) {

                    // As in clearLog, once one line is within 15 days every later line passes the
                    // date test; only level tags filter after that.
                    if (!firstTimeLog) {
                        if (needSaveLog(logLine, HISTORY_LOG_SHOW_DAY))
                            firstTimeLog = true;
                    }

                    // Debug lines are excluded by tag; a message body that contains one of these
                    // tags also matches.
                    if (firstTimeLog && (logLine.contains("[INFO]") || logLine.contains("[ERROR]") || logLine.contains("[WARN]") || logLine.contains("[NOTICE]"))) {
                        newLogList.add(logLine);
                    }
                }

            } catch (IOException e) {
                e("Failed to read log file: " + e.getMessage());
            }
        }
        return newLogList;
    }

    /**
     * This method is for UI to show logs of this run
     * @return application log of this run
     */
    public static List<String> getLogList() {
        // Copy first so iteration does not race with logging threads on the synchronized list.
        List<String> tmpLogList = new LinkedList<>(logList);

        List<String> newLogList = new LinkedList<>();
        boolean firstTimeLog = false;

        for (int i = 0; i < tmpLogList.size(); i++) {
            if (firstTimeLog)
                newLogList.add(tmpLogList.get(i));
            else {
                if (needSaveLog(tmpLogList.get(i), HISTORY_LOG_SHOW_DAY)) {
                    newLogList.add(tmpLogList.get(i));
                    firstTimeLog = true;
                }
            }
        }

        return newLogList;
    }
}
