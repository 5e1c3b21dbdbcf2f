/*
 * Collects diagnostics from a native executable by running it with one command argument and
 * capturing its text output. saveDispatchToFile rebuilds the dispatch.log report in the external
 * "diagnosis" directory. It first runs get_acs_cmd and get_ipset and parses their output into ACS
 * indexes and ipset names. It then writes one section per enum command and one follow-up query for
 * each parsed index and name. startPcap and stopPcap switch capture on and off through the same
 * executable, and stopPcap moves the capture files into the diagnosis directory; clearLog deletes
 * the report and those copies.
 */
package com.dalraria.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DispatchUtil {
    /**
     * Files that do not exist are skipped, and a failed delete is only logged, so the loop still
     * tries the remaining names.
     */
    public static void clearLog(Context context) {
        final String[] logFiles = {"dispatch.log", "lan0.pcap", "wan0.pcap", "lan1.pcap", "wan1.pcap"};
        final String logFileDir = context.getExternalFilesDir(null) + "/diagnosis/";
        for (String logFile: logFiles) {
            File file = new File(logFileDir + logFile);
            if (file.exists()) {
                if (!file.delete()) {
                    LogUtil.e("Failed to delete " + logFile);
                }
            }
        }
    }

    public static void startPcap(Context context) {
        execDispatch("set_appex_pcapEnable/engine=0 1", context);
    }

    /**
     * Capture is switched off before copyPcap runs, so the files are copied after the executable
     * has been told to stop writing them.
     */
    public static void stopPcap(Context context) {
        execDispatch("set_appex_pcapEnable/engine=0 0", context);
        copyPcap(context);
    }

    /**
     * For each of the four names, this copies files/0/<name> to the diagnosis directory and
     * deletes the source. The next stop therefore never recopies an old capture. A missing source
     * is skipped and leaves any earlier copy in place; an existing copy is truncated by
     * FileOutputStream before the transfer.
     */
    private static void copyPcap(Context context) {
        FileChannel srcFc = null;
        FileChannel dstFc = null;
        final String srcFilePath = context.getFilesDir().getAbsolutePath() + "/0/";
        final String dstFilePath = context.getExternalFilesDir(null) + "/diagnosis/";
        final String[] fileNames = {"lan0.pcap", "wan0.pcap", "lan1.pcap", "wan1.pcap"};
        for (String fileName : fileNames) {
            final File srcFile = new File(srcFilePath + fileName);
            final File dstFile = new File(dstFilePath + fileName);
            if (srcFile.exists()) {
                try {
                    srcFc = new FileInputStream(srcFile).getChannel();
                    dstFc = new FileOutputStream(dstFile).getChannel();
                    dstFc.transferFrom(srcFc, 0, srcFc.size());
                    // The source is deleted only after transferFrom returns; an IOException jumps
                    // to the catch block, so a failed copy keeps its source.
                    if (!srcFile.delete()) {
                        LogUtil.e("Failed to delete last pcap files");
                    }
                } catch (IOException e) {
                    LogUtil.e("Copy engine pcap exception: " + e.getMessage());
                } finally {
                    // The channels are declared outside the loop, so this block closes whatever
                    // channels the current iteration assigned before the next name is handled.
                    try {
                        if (srcFc != null) {
                            srcFc.close();
                        }
                        if (dstFc != null) {
                            dstFc.close();
                        }
                    } catch (IOException e){
                        LogUtil.e("Close copy channel exception: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * The report is always rebuilt from scratch: the old file is deleted and recreated. If
     * createNewFile returns false or throws, the method returns before running any command.
     */
    public static void saveDispatchToFile(Context context) {
        boolean isCreateFileSuccess = false;
        final String fileName = context.getExternalFilesDir(null) + "/diagnosis/dispatch.log";
        File file = new File(fileName);
        if (file.exists()) {
            if (!file.delete()) {
                LogUtil.e("Failed to delete dispatch log");
            }
        }
        if (!file.exists()) {
            try {
                isCreateFileSuccess = file.createNewFile();
            } catch (IOException e) {
                LogUtil.e(e.getMessage());
            }
        }
        if (!isCreateFileSuccess) {
            return;
        }

        // Each output line is split on whitespace, and only lines with exactly three fields
        // contribute their second field. For example, "acs 7 on" adds "7", while a two-field or
        // four-field line adds nothing.
        final String acsCmdStr = execDispatch("get_acs_cmd", context);
        final List<String> acsIndexes = new ArrayList<>();
        if (!acsCmdStr.equals("")) {
            for (String w : acsCmdStr.split("\n")){
                if (w != null) {
                    String[] l = w.split("\\s+");
                    if (l.length == 3){
                        acsIndexes.add(l[1].trim());
                    }
                }
            }
        }

        // The first collected index is dropped, so get_acs_index queries run only for three-field
        // lines after the first one.
        if (acsIndexes.size() > 0) {
            acsIndexes.remove(0);
        }

        final String ipsetCmdStr = execDispatch("get_ipset", context);
        final List<String> ipsetNames = new ArrayList<>();
        if (!ipsetCmdStr.equals("")) {
            // For example, "id 2 name:lan_set type" gives r = "name:lan_set type" with spacePos
            // 12, so "lan_set" is collected.
            for (String w : ipsetCmdStr.split("\n")){
                if (w != null && w.indexOf("name") >= 0) {
                    String r = w.substring(w.indexOf("name"));
                    int spacePos = r.indexOf(" ");
                    if (spacePos >= 6) {
                        // The substring starts five chars past "name" (the keyword plus one
                        // separator) and ends at the first space; spacePos >= 6 guarantees at
                        // least one char lies between, so substring never gets an end below its
                        // start.
                        ipsetNames.add(r.substring(5, spacePos).trim());
                    }
                }
            }
        }

        // The writer truncates the freshly created file and is closed by try-with-resources. An
        // IOException ends the report at that point and is only logged.
        try (BufferedWriter bw = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            @SuppressLint("SimpleDateFormat") final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
            bw.write(sdf.format(new Date()) + " Begin diagnosis \n");
            // With an empty argument the executable runs without arguments, and execDispatch keeps
            // only the first line of stdout and the first of stderr.
            bw.write(execDispatch("", context) + "\n");
            for (EnumDispatchCmd cmd : EnumDispatchCmd.values()) {
                bw.write(cmd.toString() + ":--------------------------------------------------------------------------------------------------\n");
                bw.write(execDispatch(cmd.toString(), context) + "\n");
            }

            for (EnumEngineCmd cmd : EnumEngineCmd.values()) {
                bw.write(cmd.toString() + "/\"engine=0\":--------------------------------------------------------------------------------------------------\n");
                // Each engine command name gets a suffix naming engine 0, both in the section
                // header and in the argument passed to the executable.
                bw.write(execDispatch(cmd + "/\"engine=0", context) + "\n");
            }

            bw.write("get_acs_cmd:--------------------------------------------------------------------------------------------------\n");
            // The earlier get_acs_cmd output is written rather than rerun, so this section shows
            // the same text the index list was parsed from.
            bw.write(acsCmdStr + "\n");

            // Each index runs as one get_acs_index/<index> query, preceded by a line showing the
            // command.
            for (String index: acsIndexes) {
                bw.write("dispatch.exe get_acs_index/" + index + "\n");
                bw.write(execDispatch("get_acs_index/" + index, context) + "\n");
            }

            bw.write("get_ipset_cmd:--------------------------------------------------------------------------------------------------\n");
            bw.write(ipsetCmdStr + "\n");

            // Each parsed ipset name likewise runs as get_ipset/<name>.
            for (String ipset: ipsetNames) {
                bw.write("dispatch.exe get_ipset/" + ipset + "\n");
                bw.write(execDispatch("get_ipset/" + ipset, context) + "\n");
            }
        } catch (IOException e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * Returns stdout followed by stderr as one string with each line ending in a newline. Any
     * exception is logged and the text gathered so far is returned, possibly "". Callers test for
     * "" before parsing.
     */
    private static String execDispatch(String arg, Context context) {
        final StringBuilder info = new StringBuilder();
        try {
            String dispatchPath;
            // API 29 and above run the copy in the app's native library directory as
            // libdispatch.so; older releases run files/dispatch.
            if (Build.VERSION.SDK_INT >= 29) {
                dispatchPath = context.getApplicationInfo().nativeLibraryDir + "/libdispatch.so";
            } else {
                dispatchPath = context.getFilesDir().getAbsolutePath() + "/dispatch";
            }
            final String[] cmd;
            // The argument goes into exec as its own array element, so it reaches the executable
            // as a single argv entry with no shell splitting.
            if(arg.isEmpty()) {
                cmd = new String[]{dispatchPath};
            } else {
                cmd = new String[]{dispatchPath, arg};
            }
            Process process = Runtime.getRuntime().exec(cmd);
            final InputStream inputStreamErr = process.getErrorStream();
            final InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());
            final InputStreamReader inputStreamReaderErr = new InputStreamReader(inputStreamErr);
            final BufferedReader inStreamReaderErr = new BufferedReader(inputStreamReaderErr);
            final BufferedReader inStreamReader = new BufferedReader(inputStreamReader);

            // Without an argument only the first line of each stream is kept
            String line;
            while((line = inStreamReader.readLine()) != null) {
                info.append(line);
                info.append("\n");
                if (arg.equals("")) {
                    break;
                }
            }

            while((line = inStreamReaderErr.readLine()) != null) {
                info.append(line);
                info.append("\n");
                if (arg.equals("")) {
                    break;
                }
            }
            // The exit status from waitFor is not used; only the captured text matters to callers.
            process.waitFor();
            inStreamReaderErr.close();
            inStreamReader.close();
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
        }
        return info.toString();
    }

    /**
     * Each constant's name is passed verbatim as a command argument, and declaration order is the
     * order of report sections.
     */
    private enum EnumDispatchCmd {
        get_mem_usage,
        get_mempool_usage,
        get_ltt_cpe_tbl,
        get_ltt_pop_tbl,
        get_ltt_link_tbl,
        get_ltt_tunnels,
        get_ltt_cmd,
        get_ltt_labelswitch,
        get_ltt_halfconn,
        get_ltt_stats,
        get_ltt_diagnose,
        get_flow_table,
        get_policy_table,
        get_snat_table,
        get_dnat_table,
        get_dns_table,
        get_dns_proxy_table,
        get_lan_tbl,
        get_wan_tbl,
        get_wan_stats,
        get_rate_limit_table,
        get_lw_stats
    }

    /**
     * These names are sent with the engine-0 suffix added in saveDispatchToFile, and their
     * sections follow the EnumDispatchCmd sections in declaration order.
     */
    private enum EnumEngineCmd {
        get_appex_wanKbps,
        get_appex_wanBurstBytes,
        get_appex_tcpAccEnable,
        get_appex_dataCompEnable,
        get_appex_voipAccEnable,
        get_appex_voipSkipPackets,
        get_appex_advAccEnable,
        get_appex_subnetAccEnable,
        get_appex_shaperEnable,
        get_appex_stats,
        get_appex_version,
        get_appex_hostFairTcpAccSessNum,
        get_appex_hostFairEnable,
        get_appex_wanInKbps,
        get_appex_wanInBurstBytes,
        get_appex_hostFairUdpSessNum,
        get_appex_wanRateAutoDetect,
        get_appex_cmd,
        get_appex_hostFairTcpActSessNum,
        get_appex_trackRandomLoss,
        get_appex_maxTxEnable,
        get_appex_conservMode,
        get_appex_engSysEnable,
        get_appex_srtt
    }
}
