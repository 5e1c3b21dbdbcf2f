/*
 * Listens for connectivity-change broadcasts and, when the device IP differs from the last one
 * recorded, asks the owning service to reconnect its heartbeat. It posts a delayed
 * HEART_BEAT_RECONNECT message to the handler supplied by ServiceCallback. The last IP is kept in
 * the receiver, starting from the value given to the constructor.
 */
package com.dalraria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.dalraria.enums.MessageValue;
import com.dalraria.service.ServiceCallback;
import com.dalraria.util.DeviceUtil;

public class InnerCPENetChangeReceiver extends BroadcastReceiver {

    private ServiceCallback serviceCallback;
    /**
     * Makes the first broadcast after creation be skipped without comparing IPs, such as the
     * sticky connectivity broadcast Android delivers when the receiver is registered.
     */
    private boolean firstTime = true;
    private String oldIP = "";

    public static final String ANDROID_NET_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    public InnerCPENetChangeReceiver(ServiceCallback callback, String ip) {
        serviceCallback = callback;
        oldIP = ip;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!firstTime && intent.getAction() != null &&
                intent.getAction().equalsIgnoreCase(ANDROID_NET_CHANGE_ACTION)) {
            String newIP = DeviceUtil.getCurrentIp(context);
            // Losing the IP records the empty value, so the next non-empty IP counts as a change
            // and triggers a reconnect, even if it is the old address.
            if (newIP.isEmpty()) {
                oldIP = newIP;
                return;
            }

            if (!oldIP.equals(newIP)) {
                oldIP = newIP;

                // The message is sent 5 seconds after the change. Several IP changes inside that
                // window each post their own runnable, so the same number of reconnect messages
                // follow.
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    public void run() {
                        sendMessage(MessageValue.HEART_BEAT_RECONNECT);
                    }
                };
                handler.postDelayed(runnable, 5 * 1000);
            }
        }

        firstTime = false;
    }

    /**
     * Does nothing if there is no callback or the callback has no handler yet, so a reconnect
     * request made in that state is lost.
     */
    private void sendMessage(MessageValue value) {
        if (this.serviceCallback != null) {
            Handler handler = this.serviceCallback.getHandler();
            if (handler != null) {
                Message message = new Message();
                message.what = value.getValue();
                handler.sendMessage(message);
            }
        }
    }
}
