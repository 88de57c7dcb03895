/*
 * Binds to a fixed component of another app, keeps the IAutomationAidl it receives, and, once
 * connected, registers a VRUnityListener so the service can send JSON strings back. Replies to
 * those strings come from a RegisterCallback set through registerJsonCallback. unInit unbinds the
 * connection and clears the service reference.
 */
package com.huawei.dfx;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.automation.IAutomationAidl;
import com.huawei.automation.ISDKCallback;

public class AidlClient {
    private RegisterCallback mJsonCallBack;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or unInit;
     * registerCallback checks it before use.
     */
    protected IAutomationAidl mService;
    ServiceConnection mServiceConnection;

    public AidlClient() {
        this.mServiceConnection = null;
    }

    public void initConnection(Context context) {
        this.mServiceConnection = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                AidlClient.this.mService = null;
                Log.i("SDKAuto", "Binding - Service disconnected");
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                AidlClient.this.mService = IAutomationAidl.Stub.asInterface(service);
                Log.i("SDKAuto", "Binding is done - Service connected");

                // Binding completes asynchronously, so the listener is registered here rather than
                // in initConnection.
                AidlClient.this.registerCallback();
            }
        };
        if (this.mService == null) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.huawei.vrhandle", "com.huawei.vrhandle.automation.AidlService"));
            context.bindService(intent, this.mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    void registerCallback() {
        if (this.mService != null) {
            try {
                Log.i("SDKAuto", "registerCallback in");
                this.mService.registerCallback(new VRUnityListener());
                Log.i("SDKAuto", "registerCallback out");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void registerJsonCallback(RegisterCallback jsonCallBack) {
        this.mJsonCallBack = jsonCallBack;
    }


    class VRUnityListener extends ISDKCallback.Stub {
        VRUnityListener() {
        }

        public String getJSON(String jsonString) throws RemoteException {
            // The json callback is read on each incoming call, so it can be set before or after
            // binding and the latest one set answers.
            if (AidlClient.this.mJsonCallBack != null) {
                return AidlClient.this.mJsonCallBack.getJson(jsonString);
            }
            // Without a json callback the string is echoed back with a prefix, e.g. "{}" returns
            // "getJSON {}".
            return "getJSON " + jsonString;
        }
    }

    public void unInit(Context context) {
        context.unbindService(this.mServiceConnection);
        this.mService = null;
    }
}
