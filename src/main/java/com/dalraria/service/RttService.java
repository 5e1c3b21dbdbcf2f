/*
 * Runs the VPN side of the app as a foreground service. A bound client calls init to start the
 * local socket and agent threads, create the heartbeat thread and register for connectivity
 * changes. openTun builds the tunnel from app, route, DNS and MTU settings, and
 * closeLocalSocketAndProcess undoes what init set up. Status changes reach the UI as handler
 * messages through the callback stored by setServiceCallback, and LocalBinder hands the service
 * object to in-process clients.
 */
package com.dalraria.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;

import com.dalraria.AppexMainActivity;
import com.dalraria.BuildConfig;
import com.dalraria.MainActivity;
import com.dalraria.NetChangeReceiver;
import com.dalraria.R;
import com.dalraria.enums.ConnStatus;
import com.dalraria.thread.AgentRunable;
import com.dalraria.thread.HeartBeatRunable;
import com.dalraria.thread.LocalSocketRunable;
import com.dalraria.util.LogUtil;

import java.util.List;

public class RttService extends VpnService {

    /**
     * Used only by setStatus and set only through setServiceCallback, apart from the callback
     * passed to init, so status messages are dropped until a client sets it.
     */
    private ServiceCallback serviceCallback;
    private LocalSocketRunable localSocketRunable;
    private AgentRunable agentRunable;
    /**
     * Created by init but started only by startHeartbeatThread, so heartbeats begin when a client
     * asks for them, not at init.
     */
    private Thread heartThread;
    private NetChangeReceiver netChangeReceiver;
    private LocalBinder binder = new LocalBinder();

    private NotificationManager mNotificationManager;
    private final static String NOTIFICATION_CHANNEL_ID = "com.dalraria";
    private final static String CHANNEL_NAME = "UniDalraRia";

    @Override
    public void onCreate() {
        super.onCreate();

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The service goes to the foreground as soon as it is created, before any client binds.
        createNotification();
    }

    @Override
    public void onRevoke() {
        LogUtil.i(getString(R.string.revoke));
        // Clients learn of the revoke through a DISCONNECTING message on their handler; this
        // method does not itself close the local socket or the agent.
        setStatus(ConnStatus.DISCONNECTING);
        super.onRevoke();
    }

    /**
     * Returns false without starting any thread when the local socket cannot be set up. On success
     * it leaves two running threads, an unstarted heartbeat thread and a registered receiver. The
     * callback goes to the workers only and is not stored in serviceCallback.
     */
    public boolean init(ServiceCallback serviceCallback) {
        LogUtil.i(getString(R.string.start_connect));

        localSocketRunable = new LocalSocketRunable(this,serviceCallback);
        boolean connected = localSocketRunable.initSocket();
        if (!connected) {
            return false;
        }
        Thread localSocketThread = new Thread(localSocketRunable);
        localSocketThread.setName("localSocket");
        localSocketThread.start();

        agentRunable = new AgentRunable(this, serviceCallback);
        Thread agentThread = new Thread(agentRunable);
        agentThread.setName("dp");
        agentThread.start();

        // created here, started later through startHeartbeatThread()
        HeartBeatRunable heartBeatRunable = new HeartBeatRunable(serviceCallback,getApplicationContext());
        // A Thread can be started once only; calling startHeartbeatThread twice after one init
        // throws IllegalThreadStateException.
        heartThread = new Thread(heartBeatRunable);
        heartThread.setName("heartbeat");

        // The receiver is handed the agent runnable, the object that holds the agent's MTU and DNS
        // reset commands.
        netChangeReceiver=new NetChangeReceiver(agentRunable);
        registerReceiver(netChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        return true;
    }

    /**
     * Clears the socket loop's running flag before closing the socket, then asks the agent to quit
     * through a separate run of its binary. unregisterReceiver expects init to have registered the
     * receiver.
     */
    public void closeLocalSocketAndProcess() {
        if(localSocketRunable != null) {
            localSocketRunable.setRunning(false);
            localSocketRunable.closeSocket();
        }
        if (agentRunable != null) {
            agentRunable.closeProcess();
        }
        unregisterReceiver(netChangeReceiver);

        stopHeartbeatThread();
    }

    public void startHeartbeatThread() {
        if (heartThread != null) {
            heartThread.start();
        }
    }

    /**
     * interrupt only signals the heartbeat thread; it is not joined, so it may still be finishing
     * when this returns.
     */
    public void stopHeartbeatThread() {
        if (heartThread != null) {
            heartThread.interrupt();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void createNotification() {
        Notification noti = prepareForeGroundNotification();
        startForeground(1907152476, noti);
    }

    private Notification prepareForeGroundNotification() {
        // notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID)==null) {
            // The channel is created once on Android O and later; later calls find it by id and
            // skip this.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, CHANNEL_NAME, importance);
            notificationChannel.enableVibration(false);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        Intent intent;

        if(BuildConfig.SUPPORT_APPEX) {
            intent = new Intent(this, AppexMainActivity.class);
        }else{
            intent = new Intent(this, MainActivity.class);
        }

        PendingIntent pIntent;
        // Android 12 (API 31) and later require a PendingIntent to state its mutability, so the
        // immutable flag is set there; older versions get no flags.
        if (Build.VERSION.SDK_INT >= 31) {
            pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntent = PendingIntent.getActivity(this, 0, intent, 0);
        }
        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(this);
        }

        // The notification is not dismissed when tapped, alerts only once and opens the activity
        // chosen above.
        builder.
                setContentText(getString(R.string.app_name)+" is running").
                setSmallIcon(R.drawable.ic_stat_name).
                setCategory(NotificationCompat.CATEGORY_SERVICE).
                setOnlyAlertOnce(true).
                setAutoCancel(false).
                setShowWhen(false).
                setContentIntent(pIntent);

        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        return builder.build();
    }

    public void setServiceCallback(ServiceCallback serviceCallback) {
        this.serviceCallback = serviceCallback;
    }

    /**
     * Returns the tunnel descriptor, or null when the local socket stops during route setup, a
     * route mask is not a number, or establish fails or throws. With inclusiveDefaultGW or no
     * route list, all IPv4 traffic is routed; otherwise only the listed routes and the DNS servers
     * are.
     */
    public ParcelFileDescriptor openTun(List<String> includePackageNames,
                                        boolean allowExclude,
                                        List<String> dnsServers,
                                        Integer mtu,
                                        List<String> routerList,
                                        boolean inclusiveDefaultGW,
                                        String tunIP) {

        Builder builder = new Builder();
        builder.setSession("UniDalraRia");
        builder.addAddress(tunIP, 32);
        if(inclusiveDefaultGW || routerList == null) {
            builder.addRoute("0.0.0.0",0);
        }
        else{
            for(String ip : routerList) {
                // Checked before each route, so a disconnect during a long list abandons the
                // tunnel; this needs init to have set localSocketRunable.
                if (!localSocketRunable.isRunning()) {
                    return null;
                }
                if(ip.indexOf('/') != -1){
                    String[] arr  = ip.split("/");
                    if(arr.length==2){
                        int mask;
                        try {
                            mask = Integer.parseInt(arr[1].trim());
                        } catch (NumberFormatException e) {
                            LogUtil.e(getString(R.string.tun_exception) + e.getMessage());
                            return null;
                        }
                        //only support ipv4
                        if(mask >= 0 && mask <=32){
                            builder.addRoute(arr[0].trim(),mask);
                        }
                    }
                }else{
                    builder.addRoute(ip.trim(),32);
                }
            }
            // DNS servers get host routes so queries to them enter the tunnel even though no
            // default route was added.
            if(dnsServers != null) {
                for(String dnsServer : dnsServers) {
                    builder.addRoute(dnsServer, 32);
                }
            }
        }

        if(mtu != null) {
            builder.setMtu(mtu);
        }
        if(dnsServers != null) {
            for (String dnsServer : dnsServers) {
                builder.addDnsServer(dnsServer);
                LogUtil.i(getString(R.string.dns_is) + dnsServer);
            }
        }

        // VpnService.Builder does not accept allowed and disallowed apps together, so allowExclude
        // picks exactly one of the two loops; a package that is not installed is logged and
        // skipped.
        if(allowExclude && includePackageNames != null) {
            for(String packageName: includePackageNames){
                try {
                    builder.addAllowedApplication(packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    LogUtil.e(getString(R.string.allow_package) + packageName + " "+e.getMessage());
                }
            }
        }

        if(!allowExclude && includePackageNames != null) {
            for(String packageName: includePackageNames){
                try {
                    builder.addDisallowedApplication(packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    LogUtil.e(getString(R.string.disallow_package) + packageName+ " "+e.getMessage());
                }
            }
        }
        writeFilterLog(allowExclude, includePackageNames, routerList, inclusiveDefaultGW);

        try {
            // establish returns null when the app has not been prepared as a VPN.
            ParcelFileDescriptor pfd = builder.establish();
            if (pfd == null) {
                LogUtil.e(getString(R.string.can_not_establish_tun));
            } else {
                LogUtil.i(getString(R.string.tun_opened));
            }
            return pfd;
        } catch (Exception e) {
            LogUtil.e(getString(R.string.tun_exception) + e.getMessage());
            return null;
        }
    }

    /**
     * Sends a message whose what is status.getInt(); nothing is sent when no callback has been set
     * or it has no handler.
     */
    public void setStatus(ConnStatus status) {
        if (serviceCallback != null) {
            Handler handler = serviceCallback.getHandler();
            if (handler != null) {
                Message msg = new Message();
                msg.what = status.getInt();
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Only logs. A list whose toString is 80 characters is cut to its first 50 and ends with
     * "...]", giving 54 characters.
     */
    private void writeFilterLog(boolean allowExclude, List<String> allowApps, List<String> routerList, boolean inclusiveDefaultGW){
        String includeContent = "";
        if(allowApps != null)
        {
            includeContent = allowApps.toString();
        }
        if(includeContent.length() > 50){
            includeContent = includeContent.substring(0,50) + "...]";
        }

        String filterContent = "";
        if(routerList != null)
        {
            filterContent = routerList.toString();
        }
        if(filterContent.length() > 50){
            filterContent = filterContent.substring(0,50) + "...]";
        }

        if(allowExclude) {
            LogUtil.i(getString(R.string.inclusive_app_filter));
            LogUtil.i(getString(R.string.inclusive_app_content) + includeContent);
        }
        else {
            LogUtil.i(getString(R.string.exclusive_app_filter));
            LogUtil.i(getString(R.string.exclusive_content) + includeContent);
        }

        if(inclusiveDefaultGW) {
            LogUtil.i(getString(R.string.inclusive_default_gw));
        }
        else {
            LogUtil.i(getString(R.string.inclusive_ip_filter) + filterContent);
        }
    }

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only classes in this package, such as ServiceConnectionManager, can
         * get the service object.
         */
        RttService getService() {
            return RttService.this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // This transaction code is handled as a revoke; every other code gets the default
            // Binder handling.
            if (code == IBinder.LAST_CALL_TRANSACTION) {
                onRevoke();
                return true;
            }

            return super.onTransact(code, data, reply, flags);
        }
    }

}
