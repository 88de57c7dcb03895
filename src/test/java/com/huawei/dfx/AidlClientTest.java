/*
 * Checks that AidlClient binds the handle app's automation service and answers the JSON it sends.
 * The client first gives a default reply, then the registered callback's answer. The checks also
 * cover unInit unbinding and a later initConnection binding again. checkLink runs the whole
 * sequence. The second test passes it a plain Binder that forwards transactions to the service, so
 * every call is marshalled through Parcels by the Proxy rather than called directly.
 */
package com.huawei.dfx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.automation.IAutomationAidl;
import com.huawei.hvr.StandIns;
import com.huawei.vrhandle.automation.AidlService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AidlClientTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** Connects a client to the handle app's service through the given binder; answers what the service sends. */
    private void checkLink(IBinder binder) throws RemoteException {
        StandIns.serveHandleApp(context, binder);
        AidlClient client = new AidlClient();
        client.initConnection(context);
        // Runs the posted onServiceConnected, so the client registers with the service before
        // getJSON is sent.
        shadowOf(Looper.getMainLooper()).idle();

        IAutomationAidl service = IAutomationAidl.Stub.asInterface(binder);
        // Before registerJsonCallback, the client answers with "getJSON " plus the received JSON.
        assertEquals("getJSON {\"cmd\":1}", service.getJSON("{\"cmd\":1}"));
        client.registerJsonCallback(json -> "engine " + json);
        assertEquals("engine {\"cmd\":2}", service.getJSON("{\"cmd\":2}"));

        client.unInit(context);
        assertEquals(1, shadowOf(context).getUnboundServiceConnections().size());
        // Checks that the link can be bound again after unInit.
        client.initConnection(context);
        assertEquals(1, shadowOf(context).getBoundServiceConnections().size());
    }

    @Test
    public void serviceJsonIsAnsweredByTheRegisteredCallback() throws RemoteException {
        checkLink(new AidlService().onBind(null));
    }

    @Test
    public void proxyCarriesTheSameCallsAcrossABinder() throws RemoteException {
        IBinder local = new AidlService().onBind(null);
        // no local interface: asInterface gives the Proxy, as across processes
        checkLink(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Passes each parcel to the real Stub, whose onTransact unmarshals it and runs the
                // call.
                return local.transact(code, data, reply, flags);
            }
        });
    }
}
