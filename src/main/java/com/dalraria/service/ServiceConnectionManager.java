package com.dalraria.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dalraria.R;
import com.dalraria.enums.ConnStatus;
import com.dalraria.util.LogUtil;

/**
 * Binds to the VPN service and starts the connection once the bind completes.
 */
public class ServiceConnectionManager  implements ServiceConnection {

    private boolean attemptingToBind;
    private boolean bound;
    private RttService mService;
    private final ServiceCallback serviceCallback;
    private final Context context;
    private final Class<? extends Service> service;

    public ServiceConnectionManager(Context context, Class<? extends Service> service, ServiceCallback serviceCallback) {
        attemptingToBind = false;
        bound = false;
        this.context = context;
        this.service = service;
        this.serviceCallback = serviceCallback;
    }

    public void bindToService() {
        // Stops a second bind request while the first one is still pending.
        if (!attemptingToBind) {
            attemptingToBind = true;
            Intent intent = new Intent(context, service);
            context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
    }
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // This is called when the connection with the service has been
        // established, giving us the service object we can use to
        // interact with the service.  Because we have bound to a explicit
        // service that we know is running in our own process, we can
        // cast its IBinder to a concrete class and directly access it.
        attemptingToBind = false;
        bound = true;
        mService = ((RttService.LocalBinder)service).getService();
        mService.setServiceCallback(serviceCallback);
        // The callback is set before init, so a failed init can still send the DISCONNECTING
        // status to the UI.
        boolean inited = mService.init(serviceCallback);
        if(!inited){
            mService.setStatus(ConnStatus.DISCONNECTING);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // This is called when the connection with the service has been
        // unexpectedly disconnected -- that is, its process crashed.
        bound = false;
        mService = null;
        LogUtil.i(context.getString(R.string.service_disconnect));
    }

    /**
     * The sockets, agent process and foreground notification are closed before unbinding, because
     * the service may be destroyed once the last binding is gone. A bind still waiting for the
     * service is given up too, so it never connects.
     */
    public void unbindFromService() {
        boolean pending = attemptingToBind;
        attemptingToBind = false;
        if (bound || pending) {
            if(mService != null) {
                mService.closeLocalSocketAndProcess();
                mService.stopForeground(true);
            }
            context.unbindService(this);
            LogUtil.i(context.getString(R.string.unbind_service));
            bound = false;
        }else{
            LogUtil.d("unbound service");
        }
    }
}
