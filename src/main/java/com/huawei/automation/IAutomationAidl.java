/*
 * Declares a Binder interface with three calls (register and unregister an ISDKCallback, and
 * exchange a JSON string) plus the Stub/Proxy pair that carries them between processes.
 * Stub.asInterface hands a caller either the local Stub, when it lives in the same process, or a
 * Proxy. The Proxy packs each argument into a Parcel, sends it with a transaction code, and reads
 * back an exception marker and any result. The receiving Stub's onTransact unpacks the Parcel in
 * the same order and dispatches to the abstract methods a service implements, so the descriptor
 * and codes must match on both sides.
 */
package com.huawei.automation;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAutomationAidl extends IInterface {
    void registerCallback(ISDKCallback callback) throws RemoteException;

    void unregisterCallback(ISDKCallback callback) throws RemoteException;

    String getJSON(String jsonString) throws RemoteException;

    public static abstract class Stub extends Binder implements IAutomationAidl {
        /**
         * Interface token written first by every Proxy call and checked by enforceInterface in
         * onTransact; a mismatch makes the receiving side reject the call with a
         * SecurityException.
         */
        private static final String DESCRIPTOR = "com.huawei.automation.IAutomationAidl";
        /**
         * Transaction codes are shared by Proxy and onTransact; changing one side alone routes
         * calls to the wrong method or to the default branch.
         */
        static final int TRANSACTION_getJSON = 3;
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_unregisterCallback = 2;

        private static class Proxy implements IAutomationAidl {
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

            public void registerCallback(ISDKCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A null callback is sent as a null binder; on the Stub side asInterface then
                    // yields null, so the implementation receives null.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    // Rethrows on this side any exception the remote implementation reported
                    // through the reply.
                    _reply.readException();
                } finally {
                    // Both parcels come from a pool and are returned on every path, including when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void unregisterCallback(ISDKCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getJSON(String jsonString) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(jsonString);
                    this.mRemote.transact(Stub.TRANSACTION_getJSON, _data, _reply, 0);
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
            // Registers this object under the descriptor so queryLocalInterface in asInterface can
            // return the local object instead of a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static IAutomationAidl asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // With no local implementation in this process, or another type under the same token,
            // calls go through a Proxy over the raw binder.
            if (iin == null || !(iin instanceof IAutomationAidl)) {
                return new Proxy(obj);
            }
            return (IAutomationAidl) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    registerCallback(ISDKCallback.Stub.asInterface(data.readStrongBinder()));
                    // Writes the no-exception marker that Proxy's readException consumes before it
                    // reads any result.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCallback(ISDKCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getJSON:
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getJSON(data.readString());
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                // Answers the Binder framework's descriptor query without an interface token
                // check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
