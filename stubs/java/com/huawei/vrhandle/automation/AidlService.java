/*
 * Stand-in for the handle app's (com.huawei.vrhandle) automation service that AidlClient binds.
 * It keeps the callbacks registered on it; getJSON is the service sending a command: the JSON goes
 * to the registered callback and its answer comes back.
 */
package com.huawei.vrhandle.automation;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.huawei.automation.IAutomationAidl;
import com.huawei.automation.ISDKCallback;

public class AidlService extends Service {
    private final RemoteCallbackList<ISDKCallback> mCallbacks = new RemoteCallbackList<>();

    private final IAutomationAidl.Stub mBinder = new IAutomationAidl.Stub() {
        public void registerCallback(ISDKCallback callback) {
            mCallbacks.register(callback);
        }

        public void unregisterCallback(ISDKCallback callback) {
            mCallbacks.unregister(callback);
        }

        public synchronized String getJSON(String jsonString) throws RemoteException {
            String answer = null;
            int count = mCallbacks.beginBroadcast();
            try {
                for (int i = 0; i < count; i++) {
                    answer = mCallbacks.getBroadcastItem(i).getJSON(jsonString);
                }
            } finally {
                mCallbacks.finishBroadcast();
            }
            return answer;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
