/*
 * Defines a binder callback for argument-free aging events, with a receiving stub and a sending
 * proxy. The proxy writes only the interface token, sends a fixed transaction code synchronously
 * and then reads the reply's exception header. The stub checks the token, dispatches the code to
 * the matching method and writes an empty success reply. Both sides must use the same code
 * numbers: 1 started, 2 stopped, 3 progress and 4 finished, which is not the order in which the
 * methods are declared.
 */
package com.oppo.engineermode.aidl.camera;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICameraAgingInfoListener extends IInterface {
    void onAgingFinished() throws android.os.RemoteException;

    void onAgingProgress() throws android.os.RemoteException;

    void onAgingStarted() throws android.os.RemoteException;

    void onAgingStopped() throws android.os.RemoteException;

    /**
     * Receiving side: a subclass implements the four callbacks, and onTransact maps incoming codes
     * onto them.
     */
    abstract class CameraAgingInfoListenerStub extends Binder implements ICameraAgingInfoListener {
        /**
         * A null binder gives null. If the binder returns a local object for this descriptor that
         * implements the interface, that object is called directly; otherwise each call builds a
         * new proxy that marshals calls through the binder.
         */
        public static ICameraAgingInfoListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("com.oppo.engineermode.aidl.camera.ICameraAgingInfoListener");
            if (iInterfaceQueryLocalInterface == null || !(iInterfaceQueryLocalInterface instanceof ICameraAgingInfoListener)) {
                return new CameraAgingInfoListenerProxy(iBinder);
            }
            return (ICameraAgingInfoListener) iInterfaceQueryLocalInterface;
        }

        /**
         * Returns the proxy's static fallback implementation; while it is null, the proxies never
         * take the fallback path.
         */
        public static ICameraAgingInfoListener getDefaultImpl() {
            return CameraAgingInfoListenerProxy.sDefaultImpl;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the interface descriptor query
            if (code != IBinder.INTERFACE_TRANSACTION) {
                // The code numbers here must stay in step with the transact codes in the proxy
                // below, or events reach the wrong callback.
                switch (code) {
                    case 1:
                        // Throws if the caller did not write the same interface token, so a parcel
                        // meant for another interface is never dispatched.
                        data.enforceInterface("com.oppo.engineermode.aidl.camera.ICameraAgingInfoListener");
                        onAgingStarted();
                        break;
                    case 2:
                        data.enforceInterface("com.oppo.engineermode.aidl.camera.ICameraAgingInfoListener");
                        onAgingStopped();
                        break;
                    case 3:
                        data.enforceInterface("com.oppo.engineermode.aidl.camera.ICameraAgingInfoListener");
                        onAgingProgress();
                        break;
                    case 4:
                        data.enforceInterface("com.oppo.engineermode.aidl.camera.ICameraAgingInfoListener");
                        onAgingFinished();
                        break;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
                // Every handled code falls through to here, so the proxy's readException finds a
                // success header.
                reply.writeNoException();
                return true;
            }
            reply.writeString("com.oppo.engineermode.aidl.camera.ICameraAgingInfoListener");
            return true;
        }

        /**
         * Sending side: it wraps a remote binder, and each call sends one synchronous transaction
         * with no arguments.
         */
        private static class CameraAgingInfoListenerProxy implements ICameraAgingInfoListener {
            /**
             * Optional local implementation used when the remote side does not handle a
             * transaction code.
             */
            public static ICameraAgingInfoListener sDefaultImpl;
            private IBinder mRemote;

            CameraAgingInfoListenerProxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override // com.oppo.engineermode.aidl.camera.ICameraAgingInfoListener
            public void onAgingStarted() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oppo.engineermode.aidl.camera.ICameraAgingInfoListener");
                    // Flag 0 makes the call two-way and blocking. If transact returns false (code
                    // not handled) and a fallback exists, the fallback is called instead and the
                    // reply is skipped.
                    if (!this.mRemote.transact(1, data, reply, 0) && CameraAgingInfoListenerStub.getDefaultImpl() != null) {
                        CameraAgingInfoListenerStub.getDefaultImpl().onAgingStarted();
                        return;
                    }
                    // Rethrows any exception the stub recorded in the reply; a plain success
                    // header returns normally.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool in finally, so they are released on the
                    // fallback return and on exceptions as well.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override // com.oppo.engineermode.aidl.camera.ICameraAgingInfoListener
            public void onAgingStopped() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oppo.engineermode.aidl.camera.ICameraAgingInfoListener");
                    if (!this.mRemote.transact(2, data, reply, 0) && CameraAgingInfoListenerStub.getDefaultImpl() != null) {
                        CameraAgingInfoListenerStub.getDefaultImpl().onAgingStopped();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.oppo.engineermode.aidl.camera.ICameraAgingInfoListener
            public void onAgingProgress() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oppo.engineermode.aidl.camera.ICameraAgingInfoListener");
                    if (!this.mRemote.transact(3, data, reply, 0) && CameraAgingInfoListenerStub.getDefaultImpl() != null) {
                        CameraAgingInfoListenerStub.getDefaultImpl().onAgingProgress();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.oppo.engineermode.aidl.camera.ICameraAgingInfoListener
            public void onAgingFinished() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oppo.engineermode.aidl.camera.ICameraAgingInfoListener");
                    if (!this.mRemote.transact(4, data, reply, 0) && CameraAgingInfoListenerStub.getDefaultImpl() != null) {
                        CameraAgingInfoListenerStub.getDefaultImpl().onAgingFinished();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
