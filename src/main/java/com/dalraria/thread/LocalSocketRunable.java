/*
 * Serves a Unix-domain socket in the app's files directory for a local agent process, and hands
 * that agent the VPN tunnel file descriptor. initSocket has to succeed before run is used; run
 * accepts connections and starts one reader thread for each client. Each reader parses JSON
 * messages that set DNS servers and the interface IP, report an invalid token, or ask for the
 * tunnel, which is opened through the service with an app list built from the filter config.
 * Plain-text traffic reports become bandwidth messages. The volatile isRunning flag, shared by the
 * accept loop and all readers, together with closeSocket, stops the whole thing.
 */
package com.dalraria.thread;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import com.dalraria.R;
import com.dalraria.entity.FilterConfig;
import com.dalraria.enums.AgentMessageType;
import com.dalraria.enums.ConnStatus;
import com.dalraria.enums.MessageValue;
import com.dalraria.service.RttService;
import com.dalraria.service.ServiceCallback;
import com.dalraria.util.LogUtil;
import com.dalraria.util.PreferenceUtil;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LocalSocketRunable implements Runnable {

    /**
     * Set by an INTERFACE_IP message with any "/prefix" removed; while it is null, the tunnel
     * handover fails.
     */
    private String vpnIntfIp;

    private LocalServerSocket mServerSocket;
    private LocalSocket mServerSocketLocal;
    /**
     * Filled by DNS_CONFIG messages, which append, so repeated configs add to the entries already
     * there.
     */
    private final List<String> dnsList = new ArrayList<>();
    /**
     * Set true only by a successful initSocket; the readers and setRunning can clear it, and both
     * the accept loop and the read loops stop once it is false.
     */
    private volatile boolean isRunning = false;
    private final RttService mService;
    private final ServiceCallback serviceCallback;
    private final List<String> appBlackList;
    private final List<String> appWhiteList;
    private final List<String> ipList;
    private final boolean isBlack;
    /**
     * Static and shared by every instance; 0 means there is no baseline yet. closeSocket resets
     * it, so the first traffic report after a restart only records a baseline.
     */
    public static Long lastTimeStamp = 0L;
    private Long lastDownBytes = 0L;
    private Long lastUpBytes = 0L;

    public LocalSocketRunable(RttService mService,ServiceCallback serviceCallback) {
        this.mService = mService;
        this.serviceCallback = serviceCallback;
        FilterConfig filterConfig = serviceCallback.getFilterConfig();
        appBlackList = filterConfig.getAppBlackList();
        appWhiteList = filterConfig.getAppWhiteList();
        ipList = filterConfig.getIpWhiteList();
        // An app-list mode of -1 selects the black-list path of sendTunFD; any other value selects
        // the white-list path.
        isBlack = filterConfig.getAppListMode()==-1;
    }

    public boolean initSocket() {
        // Socket file in the app's private files directory, bound in the FILESYSTEM namespace.
        String path = mService.getFilesDir().getAbsolutePath() + "/mgmtsocket";
        mServerSocketLocal = new LocalSocket();
        try {
            int cnt = 8;
            // Up to 8 bind attempts, 300 ms apart, about 2.4 s in total. If every attempt fails,
            // no server socket is built and false is returned.
            while (cnt > 0 && !mServerSocketLocal.isBound()) {
                try {
                    mServerSocketLocal.bind(new LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM));
                } catch (IOException e) {
                    LogUtil.e(mService.getString(R.string.init_socket_exception)+e.getMessage());
                    try{
                        Thread.sleep(300);
                    }catch (InterruptedException ee){

                    }
                }
                cnt--;
            }
            if (!mServerSocketLocal.isBound()) {
                throw new IOException(path);
            }
            // The server socket is built on the already bound socket's descriptor, and isRunning
            // becomes true only after that succeeds.
            mServerSocket = new LocalServerSocket(mServerSocketLocal.getFileDescriptor());
            isRunning = true;
            LogUtil.i(mService.getString(R.string.socket_init));
            return true;
        } catch (Exception e) {
            LogUtil.e(mService.getString(R.string.server_socket_exception)+e.getMessage());
            return false;
        }
    }
    @Override
    public void run() {
        try {
            // accept blocks; closing the server socket in closeSocket makes it throw, which ends
            // the loop, and the error is logged only if isRunning is still true.
            while(isRunning){
            LocalSocket clientSocket = mServerSocket.accept();
            if(clientSocket==null){
                continue;
            }
            // One new thread for each agent connection; each thread owns its socket and closes it.
            new Thread(new LocalSocketReadRunable(clientSocket)).start();
            }
        } catch (Exception e) {
            if(isRunning){
                LogUtil.e(mService.getString(R.string.mgnt_socket_error)+e.getMessage());
            }
        }
    }
    /**
     * Opens the tunnel through the service and passes its descriptor to the agent over the given
     * connection; returns true only if the command carrying the descriptor was written.
     */
    private boolean sendTunFD(LocalSocket socket) {

        List<String> allowApps = new ArrayList<>();
        // In black-list mode the list holds this app's package plus the black list, and openTun
        // gets false; in white-list mode it holds only the white list, and openTun gets true.
        if(isBlack){
            allowApps.add(serviceCallback.getPackageName());
            allowApps.addAll(appBlackList);
        }else{
            allowApps.addAll(appWhiteList);
        }
        if(!isRunning){
            return false;
        }
        // An empty IP list sets the all-traffic flag that openTun receives.
        boolean isAllTrafficTransApp = ipList.size()==0;
        boolean succ = false;
        List<String> dnsListCopy = new ArrayList<>();
        if (dnsList.isEmpty()) {
            dnsListCopy.add("8.8.8.8");
        } else {
            dnsListCopy.addAll(dnsList);
        }
        if (vpnIntfIp == null) {
            LogUtil.e(mService.getString(R.string.inf_ip_null));
            return false;
        }
        // Checked again just before openTun, so a stop during the preparation above opens no
        // tunnel.
        if(!isRunning){
            return false;
        }
        ParcelFileDescriptor pFD = mService.openTun(allowApps,!isBlack,dnsListCopy,null,ipList,isAllTrafficTransApp,vpnIntfIp);
        if(pFD!=null&&isRunning){
            int fd = pFD.getFd();
            try {
                // java.io.FileDescriptor has no public way to take a raw int, so the hidden
                // setInt$ method is called by reflection; if it is missing, the catch logs and the
                // method returns false.
                Method method = FileDescriptor.class.getDeclaredMethod("setInt$", int.class);
                FileDescriptor fileDescriptor = new FileDescriptor();
                method.invoke(fileDescriptor, fd);
                FileDescriptor[] fds = new FileDescriptor[1];
                fds[0] = fileDescriptor;
                socket.setFileDescriptorsForSend(fds);
                LogUtil.i(mService.getString(R.string.send_fd_to_dp));
                // The fixed text is the payload that carries the descriptor as ancillary data;
                // clearing the list afterwards keeps later writes on this socket from sending it
                // again.
                succ = managementCommand("tun fd sent", socket);
                socket.setFileDescriptorsForSend(null);
            } catch (Exception e) {
                LogUtil.e(e.getMessage());
            }
        }
        // Closing the local copy is done after the send; the receiver holds its own duplicate of
        // the fd. A tunnel that was not handed over is closed too.
        if (pFD != null) {
            try {
                pFD.close();
            } catch (IOException e) {
                LogUtil.e(e.getMessage());
            }
        }
        return succ;
    }
    /**
     * The command goes to the agent's connection passed in, not to the bound server socket.
     */
    private boolean managementCommand(String cmd,LocalSocket socket){
        boolean succ = false;
        try {
            if(socket!=null&&socket.getOutputStream()!=null){
                socket.getOutputStream().write(cmd.getBytes());
                socket.getOutputStream().flush();
                succ = true;
            }

        } catch (Exception e) {
          LogUtil.e(mService.getString(R.string.fail_send_command)+e.getMessage());
        }
        return succ;
    }

    /**
     * Does not change isRunning; setRunning(false) is what tells the loops to stop and keeps
     * shutdown exceptions out of the error log.
     */
    public void closeSocket() {
        LogUtil.i(mService.getString(R.string.close_local_socket));
        lastTimeStamp = 0L;
        if(mServerSocketLocal!=null){
            try {
                mServerSocketLocal.close();
            } catch (Exception e) {
                LogUtil.e(e.getMessage());
            }
        }
        if(mServerSocket!=null){
            try {
                mServerSocket.close();
            } catch (Exception e) {
                LogUtil.e(e.getMessage());
            }
        }
    }
    public void setRunning(boolean running) {
        this.isRunning = running;
    }
    public boolean isRunning() {
        return isRunning;
    }
    /**
     * Sends the connection status as a message with what set to its int value, on the same Handler
     * as the other messages.
     */
    private void setStatus(ConnStatus connStatus){
        if(serviceCallback!=null){
            Handler handler = serviceCallback.getHandler();
            if(handler!=null){
                Message message = new Message();
                message.what= connStatus.getInt();
                handler.sendMessage(message);
            }
        }
    }
    public void sendMessage(MessageValue messageValue){
        if(serviceCallback!=null){
            Handler handler = serviceCallback.getHandler();
            if(handler!=null){
                Message message = new Message();
                message.what= messageValue.getValue();
                handler.sendMessage(message);
            }
        }
    }
    private void transAgentReportFormat(String agentReport){
        // Expects exactly three whitespace-separated key:value tokens in the order up, down,
        // status, e.g. "TrafficUp:1000 TrafficDown:5000 Status:0"; other shapes are dropped
        // without a message.
        if(!agentReport.isEmpty()&&agentReport.contains("TrafficUp")&&agentReport.contains("TrafficDown")){
            String[] s = agentReport.split("\\s+");
            if(s.length!=3){
                return;
            }
            String[] upStr = s[0].split(":");
            String[] downStr = s[1].split(":");
            String[] statusStr = s[2].split(":");
            if(upStr.length!=2||downStr.length!=2){
                return;
            }
            Long lUpBytes = Long.parseLong(upStr[1].trim());
            Long lDownBytes = Long.parseLong(downStr[1].trim());
            Long statusInt = Long.parseLong(statusStr[1].trim());
            Long timeStamp = System.currentTimeMillis();
            // Status 1 reports zero rates, and the baseline below is still updated.
            if(statusInt==1L){
                sendBandwidthMessage(0,0,0,1L);
            }else if(lastDownBytes!=0L&&lDownBytes>=lastDownBytes&&lastUpBytes!=0L&&lUpBytes>=lastUpBytes
                    &&lastTimeStamp!=0L&&timeStamp>lastTimeStamp){
                // Rate in bits per second from bytes over milliseconds. For example, 125000 more
                // down bytes over 1000 ms gives 125000*1000/1000*8 = 1000000. A counter reset, a
                // zero baseline or a zero elapsed time sends nothing.
                sendBandwidthMessage((lDownBytes-lastDownBytes)*1000/(timeStamp-lastTimeStamp)*8,
                        (lUpBytes-lastUpBytes)*1000/(timeStamp-lastTimeStamp)*8,
                        lDownBytes-lastDownBytes,statusInt);
            }
            // The baseline moves on every well-formed report, so the next rate covers only the
            // time since this report.
            lastDownBytes = lDownBytes;
            lastUpBytes = lUpBytes;
            lastTimeStamp = timeStamp;
        }
    }
    /**
     * Rates and the byte delta are stored as doubles under "up", "down" and "downByte", and the
     * status as a long, in a FLOWS message.
     */
    private void sendBandwidthMessage(long down,long up,long downByte,long status){
        if(serviceCallback!=null){
            Handler handler = serviceCallback.getHandler();
            if(handler!=null){
                Bundle bundle = new Bundle();
                bundle.putDouble("up",up);
                bundle.putDouble("down",down);
                bundle.putDouble("downByte",downByte);
                bundle.putLong("status",status);
                Message message = new Message();
                message.setData(bundle);
                message.what= MessageValue.FLOWS.getValue();
                handler.sendMessage(message);
            }
        }
    }
    /**
     * Appends each array element to the list; a missing key or a value that is not an array is
     * logged with the key, and the list keeps whatever was already added.
     */
    private void transJSONArrayToList(JSONObject jsonObject,String key, List<String> list){
        if(list==null){
            return;
        }
        try {
            JSONArray array = jsonObject.getJSONArray(key);
            for(int i=0;i<array.length();i++){
                list.add(array.getString(i));
            }
        }catch (JSONException | ClassCastException e){
            LogUtil.e(e.getMessage()+key);
        }
    }
    /**
     * Reads one agent connection until isRunning goes false or an exception ends it, then closes
     * the socket in finally.
     */
    public class LocalSocketReadRunable implements Runnable{
        private LocalSocket socket;
        public LocalSocketReadRunable(LocalSocket socket) {
            this.socket =socket;
        }
        @Override
        public void run() {
            try {
                // A single read may hold several JSON messages or only part of one; only what
                // arrived in that read is parsed.
                byte[] buff = new byte[102400];
                InputStream dIn = socket.getInputStream();
                boolean fdWasSent = false;
               WHOLE_OP: while(isRunning) {
                    //  not using dIn.read here as it will block the thread without any chance of interruption
                    while(dIn.available()==0) {
                        // Waits in one-second steps while running; once isRunning is false, the
                        // whole loop exits and the stream and socket are closed.
                        if(isRunning){
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                continue ;
                            }
                            continue ;
                        }else
                            break WHOLE_OP;
                    }
                    // available() was above zero, so read returns at least one byte here.
                    int readLen = dIn.read(buff);
                    String ret = new String(buff, 0, readLen, StandardCharsets.UTF_8);

                    // JSON is handled only until the descriptor has been handed over. The split
                    // pattern matches "}", any one character and "{", so
                    // "{\"type\":1}\n{\"type\":2}" gives two parts, and the braces it removed are
                    // added back below.
                    if(ret.contains("type") && !fdWasSent){
                        String[] splits = ret.split("\\}.\\{");
                        for (String split : splits) {
                            String item = split.trim();
                            if (!item.startsWith("{")) {
                                item = "{" + item;
                            }
                            if (!item.endsWith("}")) {
                                item = item + "}";
                            }
                            JSONObject obj = (JSONObject) new JSONTokener(item).nextValue();
                            // A message without "type" throws, and the outer catch then ends this
                            // reader.
                            int code = obj.getInt("type");
                            AgentMessageType messageType = AgentMessageType.fromInteger(code);
                            if (messageType == null) {
                                LogUtil.e(mService.getString(R.string.wrong_message_type) + item);
                                continue;
                            }

                            switch (messageType) {
                                case DNS_CONFIG:
                                    transJSONArrayToList(obj, "dnsList", dnsList);
                                    break;
                                case INTERFACE_IP:
                                    vpnIntfIp = obj.getString("vpnIntfIp");
                                    int index = vpnIntfIp.indexOf("/");
                                    if (index != -1) {
                                        vpnIntfIp = vpnIntfIp.substring(0, index);
                                    }
                                    LogUtil.i(mService.getString(R.string.assigned_ip) + vpnIntfIp);
                                    break;
                                case DISABLE_DALRARIA:
                                    LogUtil.i(mService.getString(R.string.error_3016_invalid_token));
                                    sendMessage(MessageValue.INVALID_TOKEN);
                                    break;
                                case ENABLE_DALRARIA:
                                    // On success this reports connected, stores the connection
                                    // time in milliseconds, and starts the heartbeat thread; on
                                    // failure, clearing isRunning stops the accept loop and every
                                    // reader.
                                    if(isRunning){
                                        if (!sendTunFD(socket)) {
                                            isRunning = false;
                                            LogUtil.e(mService.getString(R.string.can_not_send_fd));
                                            setStatus(ConnStatus.DISCONNECTION);
                                        }else{
                                            LogUtil.n(mService.getString(R.string.connected));
                                            setStatus(ConnStatus.CONNECTION);
                                            PreferenceUtil.setValue("CON_TIMESTAMP", "" + System.currentTimeMillis());
                                            mService.startHeartbeatThread();
                                        }
                                        // Set even if the send failed, so a second ENABLE_DALRARIA
                                        // on this connection never retries the handover.
                                        fdWasSent = true;
                                    }
                                    break;
                            }
                        }
                    } else if(!ret.contains("protect")){
                        if(ret.contains("TrafficUp")){
                            transAgentReportFormat(ret);
                        }
                    }
                }
                dIn.close();
            }catch (Exception e){
                // While running, errors are logged; after a stop, exceptions from the closed
                // socket are expected and stay silent.
                if(isRunning)
                    LogUtil.e(mService.getString(R.string.local_socket_error)+e.getMessage());
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    if(isRunning)
                        LogUtil.e("Socket close exception: " + e.getMessage());

                }
            }
        }
    }
}
