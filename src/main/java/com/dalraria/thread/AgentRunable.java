/*
 * Runs the native agent binary as a child process and controls it afterwards. run builds the
 * arguments from the stored token and serial number, the device MTU and a DNS list ordered by
 * reachability, then logs the agent's merged output until the stream closes and waits for the
 * exit. closeProcess, resetMTU and resetDNS each start another run of the same binary with a -D
 * command. getAvailDnsServer probes servers through DnsQueryRunable threads sharing a latch.
 */
package com.dalraria.thread;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dalraria.R;
import com.dalraria.enums.MessageValue;
import com.dalraria.service.RttService;
import com.dalraria.service.ServiceCallback;
import com.dalraria.util.DeviceUtil;
import com.dalraria.util.DnsServersDetector;
import com.dalraria.util.LogUtil;
import com.dalraria.util.PreferenceUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AgentRunable implements Runnable{
    private final RttService rttService;
    private final ServiceCallback serviceCallback;
    /**
     * Zero until run or resetMTU sets it.
     */
    private int mtu = 0;

    public AgentRunable(RttService rttService, ServiceCallback serviceCallback) {
        this.rttService = rttService;
        this.serviceCallback = serviceCallback;
    }

    @Override
    public void run() {
        try {
            LogUtil.i(rttService.getString(R.string.start_dp));
            //get dns servers
            String[] serverList = DnsServersDetector.getServers(rttService.getApplicationContext());
            // A missing key leaves the value as an empty string rather than null.
            Map<String, String> configMap = PreferenceUtil.loadFromPreference();
            String token = "";
            if(configMap.containsKey("TOKEN")){
                token = configMap.get("TOKEN");
            }
            String sn = "";
            if(configMap.containsKey("SN")){
                sn = configMap.get("SN");
            }
            String agentPath;
            // On Android Q and later the binary is the copy installed as libdp.so in the native
            // library directory; before that it is a file named dp in the files directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                agentPath = rttService.getApplicationInfo().nativeLibraryDir + "/libdp.so";
            } else {
                agentPath = rttService.getFilesDir().getAbsolutePath() + "/dp";
            }

            List<String> cmd = new ArrayList<>(Arrays.asList(agentPath, "-p", rttService.getFilesDir().getAbsolutePath(), "-t", "Dp"));
            cmd.addAll(Arrays.asList("-T", token, "-S", sn));

            String dnsServersStr = "";
            for(String server: serverList) {
                dnsServersStr +=server+",";
            }
            if(dnsServersStr.endsWith(",")){
                dnsServersStr = dnsServersStr.substring(0,dnsServersStr.length()-1);
            }

            Context context = rttService.getApplicationContext();
            mtu = DeviceUtil.getMtu(context, true);
            cmd.addAll(Arrays.asList("-m", String.valueOf(mtu)));

            LogUtil.i(rttService.getString(R.string.get_dns,dnsServersStr));
            // The probe blocks this thread for up to three seconds per server before the agent
            // starts.
            cmd.addAll(Arrays.asList("-r", getAvailDnsServer(dnsServersStr)));

            String commandLine = TextUtils.join(" ", cmd);
            LogUtil.d(commandLine);
            // Each value is its own argument, so an empty token or serial number stays in place,
            // and errors come through the output stream, so neither pipe fills while the other is
            // read.
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();

            InputStreamReader isr = new InputStreamReader(process.getInputStream());
            BufferedReader br = new BufferedReader(isr);

            String line;
            //CYCLIC READ ERROR AND NORMAL OUTPUT OF PROCESS
            while ((line = br.readLine()) != null) {
                LogUtil.e(line);
            }

            // The loop above ends only when the agent closes its output stream, so this thread
            // stays busy for as long as the agent keeps that stream open.
            LogUtil.i(rttService.getString(R.string.wait_agent_config));
            process.waitFor();
            br.close();
        } catch (Exception e) {
            // Any failure, including a binary that cannot start, is only logged; no status message
            // is sent.
            LogUtil.e( e.getMessage());
        }
    }

    /**
     * Does nothing without a callback or a handler.
     */
    public void sendMessage(MessageValue value) {
        if (serviceCallback != null) {
            Handler handler = serviceCallback.getHandler();
            if (handler != null) {
                Message msg = new Message();
                msg.what = value.getValue();
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Runs the binary again with "-D quit" instead of touching the process started by run, and
     * does not wait for that command.
     */
    public void closeProcess()
    {
        try {
            LogUtil.i(rttService.getString(R.string.stop_dp));
            String agentPath;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                agentPath = rttService.getApplicationInfo().nativeLibraryDir + "/libdp.so";
            } else {
                agentPath = rttService.getFilesDir().getAbsolutePath() + "/dp";
            }
            String quitParam =  " -D quit";
            Runtime.getRuntime().exec(agentPath+quitParam);
        } catch (Exception e) {
            LogUtil.e(rttService.getString(R.string.stop_dp_exception) + e.getMessage());
        }
    }

    private String getAvailDnsServer(String dnsServers) {
        String[] servers = dnsServers.split(",");
        final String[] queryDomain = {"www.java.com","www.bing.com","pool.ntp.org","www.bing.com",
                "www.office.com","www.weather.com","www.whois.com","www.github.com","www.apache.org"};
        if (servers.length == 0) {
            return dnsServers;
        }
        List<String> availDns = new ArrayList<>();
        List<String> blockDns = new ArrayList<>();
        Random random = new Random();
        for (String dnsServer : servers) {
            // A fresh latch per server, so an answer for one server cannot count for the next;
            // probe threads are not joined and may finish after the wait.
            CountDownLatch count = new CountDownLatch(1);

            //each dns server use three threads to verify dns query
            for (int i=0; i<3;i++) {
                int index = random.nextInt(8);
                Runnable runnable = new DnsQueryRunable(queryDomain[index], dnsServer, count);
                new Thread(runnable).start();
            }

            try {
                if (count.await(3000, TimeUnit.MILLISECONDS)) {
                    availDns.add(dnsServer);
                } else {
                    blockDns.add(dnsServer);
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored, so the await for every remaining server throws
                // at once and those servers are all listed as blocked.
                LogUtil.e("getAvailDnsServer"+e.getMessage());
                blockDns.add(dnsServer);
                Thread.currentThread().interrupt();
            }
        }

        if (!blockDns.isEmpty()) {
            LogUtil.w(rttService.getApplicationContext().getString(R.string.failed_dns,blockDns.toString()));
            if (blockDns.size() == servers.length) {
                sendMessage(MessageValue.ALL_DNS_FAIL);
            }
        }
        // Blocked servers go after the reachable ones instead of being dropped, so the agent still
        // gets every server.
        availDns.addAll(blockDns);

        StringBuilder finalRes = new StringBuilder();
        for (String r : availDns) {
            finalRes.append(r);
            finalRes.append(",");
        }
        String dnsList = finalRes.toString();
        if (finalRes.charAt(finalRes.length() - 1) == ',') {
            dnsList = finalRes.substring(0, finalRes.length() - 1);
        }
        LogUtil.i(rttService.getString(R.string.set_dns,dnsList));
        return dnsList;
    }

    /**
     * Stores the new MTU before telling the agent, so getMtu returns it whether or not the command
     * succeeds. After a 3 second wait it runs the binary with "-D mtu=<value>" and logs standard
     * output, then the error stream.
     */
    public void resetMTU(Context context, int mtu) {
        LogUtil.i(rttService.getString(R.string.reset_mtu));
        try {
            String agentPath;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                agentPath = context.getApplicationInfo().nativeLibraryDir + "/libdp.so";
            } else {
                agentPath = context.getFilesDir().getAbsolutePath() + "/dp";
            }
            this.mtu = mtu;
            String cmd = " -D mtu="+mtu;
            Thread.sleep(3000);
            Process process = Runtime.getRuntime().exec(agentPath+cmd);

            //Catch the error output of the subprocess
            InputStreamReader isr = new InputStreamReader(process.getInputStream());
            InputStreamReader isrErr = new InputStreamReader(process.getErrorStream());
            BufferedReader brErr = new BufferedReader(isrErr);
            BufferedReader br = new BufferedReader(isr);

            String line;
            //CYCLIC READ ERROR AND NORMAL OUTPUT OF PROCESS
            while ((line = br.readLine()) != null) {
                LogUtil.e(line);
            }

            while ((line = brErr.readLine()) != null) {
                LogUtil.e(line);
            }

            process.waitFor();
            brErr.close();
            br.close();

        }  catch (Exception e) {
            LogUtil.e("Reset MTU exception:"+e.getMessage());
        }
    }

    /**
     * Probes the given servers again and sends the reordered list with "-D dnsRelay=" after a 3
     * second wait; returns true only if that command exits with 0. retryCount starts at 1 with a
     * limit of 1, so the body runs once, and any exception yields false.
     */
    public boolean resetDNS(Context context, String dns) {
        try {
            boolean allOk = false;
            int retryCount = 1;
            while (retryCount <= 1) {
                String agentPath;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    agentPath = context.getApplicationInfo().nativeLibraryDir + "/libdp.so";
                } else {
                    agentPath = context.getFilesDir().getAbsolutePath() + "/dp";
                }

                String cmd = " -D dnsRelay="+getAvailDnsServer(dns);
                Thread.sleep(3000);
                Process process = Runtime.getRuntime().exec(agentPath+cmd);

                //Catch the error output of the subprocess
                InputStreamReader isr = new InputStreamReader(process.getInputStream());
                InputStreamReader isrErr = new InputStreamReader(process.getErrorStream());
                BufferedReader brErr = new BufferedReader(isrErr);
                BufferedReader br = new BufferedReader(isr);

                String line;
                //CYCLIC READ ERROR AND NORMAL OUTPUT OF PROCESS
                while ((line = br.readLine()) != null) {
                    LogUtil.e(line);
                }

                while ((line = brErr.readLine()) != null) {
                    LogUtil.e(line);
                }

                process.waitFor();
                brErr.close();
                br.close();
                allOk = process.exitValue() == 0;
                if(allOk){
                    break;
                }
                retryCount++;
            }
            return allOk;
        }  catch (Exception e) {
            LogUtil.e("Reset DNS exception:"+e.getMessage());
            return false;
        }
    }

    public int getMtu() {
        return mtu;
    }

}
