/*
 * Declares a one-method Binder callback that takes a JSON string and returns a string. Its Proxy
 * sends the call as transaction 1, and the Stub's onTransact reads the string, calls getJSON and
 * writes the result back. Implementations extend Stub; a service in another process reaches them
 * through the Proxy that asInterface returns for the binder it receives.
 */
package com.huawei.automation;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISDKCallback extends IInterface {
    String getJSON(String jsonString) throws RemoteException;

    public static abstract class Stub extends Binder implements ISDKCallback {
        private static final String DESCRIPTOR = "com.huawei.automation.ISDKCallback";
        /**
         * This is the only code handled besides the framework's descriptor query; any other code
         * falls to Binder's default handling.
         */
        static final int TRANSACTION_getJSON = 1;

        private static class Proxy implements ISDKCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public String getJSON(String jsonString) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(jsonString);
                    this.mRemote.transact(Stub.TRANSACTION_getJSON, _data, _reply, 0);
                    // Reads the exception marker first; a reported exception is rethrown here and
                    // the string is not read.
                    _reply.readException();
                    String _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISDKCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Same-process binders resolve to the local object so getJSON runs as a direct call;
            // anything else is wrapped in a Proxy.
            if (iin == null || !(iin instanceof ISDKCallback)) {
                return new Proxy(obj);
            }
            return (ISDKCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getJSON:
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getJSON(data.readString());
                    // The reply must hold the marker before the string, matching the read order in
                    // Proxy.getJSON.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
