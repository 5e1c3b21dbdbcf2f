package com.dalraria.util;

import android.content.Context;
import android.util.Pair;

import com.dalraria.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Utility to check network availability
 */
public class NetworkCheckUtil {

    /**
     * Name of the file holding the network check result
     */
    public static final String FILE_NAME = "ping.log";
    /**
     * Ping targets; the network counts as available if any one answers.
     */
    private static String[] pingTargets = {"baidu.com", "8.8.8.8", "114.114.114.114"};
    /**
     * Only host and port are used for the TCP checks; the scheme is ignored, so the port must be
     * written explicitly or getPort returns -1 and the check fails.
     */
    private static String[] tcpTargets = {"https://www.baidu.com:443", "http://www.taobao.com:80", "https://www.bing.com:443"};
    /**
     * Settings that replace the ping and TCP targets (comma-separated), such as addresses on this
     * machine; without them the fixed targets above are checked.
     */
    public static final String PING_TARGETS_SETTING = "dalraria.networkCheck.ping";
    public static final String TCP_TARGETS_SETTING = "dalraria.networkCheck.tcp";

    private static String[] targets(String setting, String[] fixed) {
        String given = System.getProperty(setting);
        return given == null ? fixed : given.split(",");
    }

    /**
     * Conduct ping and TCP checks to a couple of hosts
     *
     * @param context application context
     * @return true if one or more hosts can be reached via ping or TCP
     */
    public static boolean checkNetwork(Context context) {
        StringBuilder builder = new StringBuilder();
        boolean isAvail = false;
        for (String aim : targets(PING_TARGETS_SETTING, pingTargets)) {
            Pair<Boolean, String> resultPair = pingCheck(aim);
            if (resultPair.first) {
                isAvail = true;
            }
            // Output of every ping is kept for the diagnosis file, whether it succeeded or not.
            builder.append(resultPair.second).append("\n");
        }
        // TCP results set availability but are not written to the result file.
        for (String aim : targets(TCP_TARGETS_SETTING, tcpTargets)) {
            if (tcpCheck(aim))
                isAvail = true;
        }
        String fileName = context.getExternalFilesDir(null) + "/diagnosis/" + FILE_NAME;
        File result = new File(fileName);
        boolean success = false;
        if (result.exists()) {
            if (!result.delete())
                LogUtil.e(context.getString(R.string.can_not_delete_network_diag_result));
        }
        // Only a freshly created file is written, so a failed delete leaves the old result in
        // place and no new one is saved.
        if (!result.exists()) {
            try {
                success = result.createNewFile();
            } catch (IOException e) {
                LogUtil.e(e.getMessage());
            }
        }
        if (success) {
            try {
                Writer fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(result), StandardCharsets.UTF_8));
                fw.write(builder.toString());
                fw.flush();
                fw.close();
            } catch (IOException e) {
                LogUtil.e(e.getMessage());
            }
        }
        return isAvail;
    }

    /**
     * Ping a host or DNS with ping command line
     *
     * @param ip IP or DNS name
     * @return pair of (first) ping success and (second) ping output
     */
    private static Pair<Boolean, String> pingCheck(String ip) {
        StringBuilder stringBuffer = new StringBuilder();
        Runtime runtime = Runtime.getRuntime();
        String line;
        try {
            // Three echo requests; exit status 0 means at least one reply came back.
            Process p = runtime.exec("/system/bin/ping -c 3 " + ip);
            InputStream errorIn = p.getErrorStream();
            InputStreamReader in = new InputStreamReader(p.getInputStream());
            InputStreamReader inerr = new InputStreamReader(errorIn);
            BufferedReader bufferReader = new BufferedReader(in);
            BufferedReader bufferReaderErr = new BufferedReader(inerr);

            while ((line = bufferReader.readLine()) != null)
                stringBuffer.append(line).append("\n");

            while ((line = bufferReaderErr.readLine()) != null)
                stringBuffer.append(line).append("\n");

            // Both streams are drained before waitFor so the process cannot block on a full pipe
            // while waiting for it.
            int status = p.waitFor();
            p.destroy();

            if (status == 0)
                return new Pair<>(true, stringBuffer.toString());
            else
                return new Pair<>(false, stringBuffer.toString());
        } catch (InterruptedException | IOException e) {
            if (e instanceof InterruptedException)
                Thread.currentThread().interrupt();
            LogUtil.e(e.getMessage());
        }
        return new Pair<>(false, "");
    }

    /**
     * Check TCP connectivity to the given URL
     *
     * @param url URL to be verified
     * @return true if the target url can be reached from this device
     */
    private static boolean tcpCheck(String url) {
        try {
            URL u = new URL(url);
            // Host name resolution happens here, outside the 2000 ms connect timeout, so a slow
            // DNS lookup can take longer.
            InetAddress iAddress = InetAddress.getByName(u.getHost());
            String ip = iAddress.getHostAddress();
            Socket s = new Socket();
            SocketAddress socketAddress = new InetSocketAddress(ip, u.getPort());
            // The connect waits at most 2000 ms; any failure, including a port of -1, returns
            // false.
            s.connect(socketAddress, 2000);
            s.close();
            return true;
        } catch (Exception e) {
            // Unreachable target
        }
        return false;
    }
}
