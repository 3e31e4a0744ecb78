/*
 * Defines a one-way binder callback through which a detection service delivers either a
 * DetectResult or a text message, with a receiving stub and a sending proxy. The proxy writes the
 * interface token and the argument and sends the call with the one-way flag, so the sender does
 * not wait and gets no reply. The stub checks the token, rebuilds the argument from the parcel and
 * calls the matching method. Code 1 carries a result and code 2 carries a message, and both sides
 * must agree on these numbers and on the parcel layout.
 */
package com.oppo.engineermode.aidl.camera;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICameraDetectCallback extends IInterface {
    void onDetectMessage(String str) throws android.os.RemoteException;

    void onDetectResult(DetectResult detectResult) throws android.os.RemoteException;

    abstract class CameraDetectCallbackStub extends Binder implements ICameraDetectCallback {
        public CameraDetectCallbackStub() {
            attachInterface(this, "com.oppo.engineermode.aidl.camera.ICameraDetectCallback");
        }

        /**
         * A null binder gives null. A binder belonging to a stub in this process returns that stub
         * through queryLocalInterface; any other binder gets a new proxy on each call.
         */
        public static ICameraDetectCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("com.oppo.engineermode.aidl.camera.ICameraDetectCallback");
            if (iInterfaceQueryLocalInterface == null || !(iInterfaceQueryLocalInterface instanceof ICameraDetectCallback)) {
                return new CameraDetectCallbackProxy(iBinder);
            }
            return (ICameraDetectCallback) iInterfaceQueryLocalInterface;
        }

        /**
         * Returns the proxy's static fallback, which is used only when a transaction is not
         * handled.
         */
        public static ICameraDetectCallback getDefaultImpl() {
            return CameraDetectCallbackProxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the interface descriptor query; the calls are one-way, so no reply is written
            if (code != IBinder.INTERFACE_TRANSACTION) {
                switch (code) {
                    case 1:
                        data.enforceInterface("com.oppo.engineermode.aidl.camera.ICameraDetectCallback");
                        // Reads the presence marker the proxy wrote: 0 delivers null, and any
                        // other value makes DetectResult read its count and arrays from the rest
                        // of the parcel.
                        onDetectResult(data.readInt() != 0 ? DetectResult.CREATOR.createFromParcel(data) : null);
                        return true;
                    case 2:
                        data.enforceInterface("com.oppo.engineermode.aidl.camera.ICameraDetectCallback");
                        onDetectMessage(data.readString());
                        return true;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            }
            reply.writeString("com.oppo.engineermode.aidl.camera.ICameraDetectCallback");
            return true;
        }

        /**
         * Sending side: it wraps a remote callback binder and sends one-way transactions.
         */
        private static class CameraDetectCallbackProxy implements ICameraDetectCallback {
            public static ICameraDetectCallback sDefaultImpl;
            private IBinder mRemote;

            CameraDetectCallbackProxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override // com.oppo.engineermode.aidl.camera.ICameraDetectCallback
            public void onDetectResult(DetectResult detectResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oppo.engineermode.aidl.camera.ICameraDetectCallback");
                    // The marker int lets a null result travel as 0; a non-null result is 1
                    // followed by the result's own fields, which matches the stub's read.
                    if (detectResult != null) {
                        data.writeInt(1);
                        detectResult.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flag 1 is the one-way flag, so the reply parcel is null and the call returns
                    // without waiting. The fallback runs only when transact reports the code was
                    // not handled and a fallback is set.
                    if (this.mRemote.transact(1, data, null, 1) || CameraDetectCallbackStub.getDefaultImpl() == null) {
                        return;
                    }
                    CameraDetectCallbackStub.getDefaultImpl().onDetectResult(detectResult);
                } finally {
                    data.recycle();
                }
            }

            @Override // com.oppo.engineermode.aidl.camera.ICameraDetectCallback
            public void onDetectMessage(String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oppo.engineermode.aidl.camera.ICameraDetectCallback");
                    data.writeString(message);
                    if (this.mRemote.transact(2, data, null, 1) || CameraDetectCallbackStub.getDefaultImpl() == null) {
                        return;
                    }
                    CameraDetectCallbackStub.getDefaultImpl().onDetectMessage(message);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
