/*
 * Declares a detection service that a client starts and subscribes to, plus a stub and proxy that
 * carry these calls over binder. registerCallback and unregisterCallback send the client's
 * ICameraDetectCallback as a binder, which the stub turns back into a callback object for the
 * service implementation. startDetect takes no arguments, and each of the three calls is
 * synchronous with a success header in the reply. The service can then deliver results one-way
 * through the registered callbacks. Codes 1 register, 2 unregister and 3 start, and the stub and
 * proxy must keep these numbers in step.
 */
package com.oppo.engineermode.aidl.camera;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICameraDetectService extends IInterface {
    void registerCallback(ICameraDetectCallback iCameraDetectCallback) throws android.os.RemoteException;

    void startDetect() throws android.os.RemoteException;

    void unregisterCallback(ICameraDetectCallback iCameraDetectCallback) throws android.os.RemoteException;

    /**
     * The service implementation subclasses this stub and implements the three operations; the
     * constructor registers it so local callers get it directly.
     */
    abstract class CameraDetectServiceStub extends Binder implements ICameraDetectService {
        public CameraDetectServiceStub() {
            attachInterface(this, "com.oppo.engineermode.aidl.camera.ICameraDetectService");
        }

        /**
         * A null binder gives null; a binder from a stub in this process returns that stub;
         * otherwise a new proxy wraps the binder.
         */
        public static ICameraDetectService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("com.oppo.engineermode.aidl.camera.ICameraDetectService");
            if (iInterfaceQueryLocalInterface == null || !(iInterfaceQueryLocalInterface instanceof ICameraDetectService)) {
                return new CameraDetectServiceProxy(iBinder);
            }
            return (ICameraDetectService) iInterfaceQueryLocalInterface;
        }

        public static ICameraDetectService getDefaultImpl() {
            return CameraDetectServiceProxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the interface descriptor query
            if (code != IBinder.INTERFACE_TRANSACTION) {
                switch (code) {
                    case 1:
                        data.enforceInterface("com.oppo.engineermode.aidl.camera.ICameraDetectService");
                        // asInterface builds a new proxy for each remote callback, so the object
                        // passed to unregisterCallback is not the one registerCallback received;
                        // an implementation matching them should compare asBinder() values. A null
                        // binder arrives as a null callback.
                        registerCallback(ICameraDetectCallback.CameraDetectCallbackStub.asInterface(data.readStrongBinder()));
                        break;
                    case 2:
                        data.enforceInterface("com.oppo.engineermode.aidl.camera.ICameraDetectService");
                        unregisterCallback(ICameraDetectCallback.CameraDetectCallbackStub.asInterface(data.readStrongBinder()));
                        break;
                    case 3:
                        data.enforceInterface("com.oppo.engineermode.aidl.camera.ICameraDetectService");
                        startDetect();
                        break;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
                // Reached by all three handled codes, so the proxy's readException sees success
                // unless one of these methods threw.
                reply.writeNoException();
                return true;
            }
            reply.writeString("com.oppo.engineermode.aidl.camera.ICameraDetectService");
            return true;
        }

        private static class CameraDetectServiceProxy implements ICameraDetectService {
            public static ICameraDetectService sDefaultImpl;
            private IBinder mRemote;

            CameraDetectServiceProxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override // com.oppo.engineermode.aidl.camera.ICameraDetectService
            public void startDetect() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oppo.engineermode.aidl.camera.ICameraDetectService");
                    // A synchronous call with flag 0 that blocks until the service returns. If the
                    // code is not handled and a fallback is set, the fallback runs and the reply
                    // is not read.
                    if (!this.mRemote.transact(3, data, reply, 0) && CameraDetectServiceStub.getDefaultImpl() != null) {
                        CameraDetectServiceStub.getDefaultImpl().startDetect();
                        return;
                    }
                    reply.readException();
                } finally {
                    // Both parcels are recycled on every path, including the fallback return and
                    // exceptions.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.oppo.engineermode.aidl.camera.ICameraDetectService
            public void registerCallback(ICameraDetectCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oppo.engineermode.aidl.camera.ICameraDetectService");
                    // Only the callback's binder crosses the process boundary, and the stub
                    // rebuilds a callback from it; a null callback is sent as a null binder.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    if (!this.mRemote.transact(1, data, reply, 0) && CameraDetectServiceStub.getDefaultImpl() != null) {
                        CameraDetectServiceStub.getDefaultImpl().registerCallback(callback);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.oppo.engineermode.aidl.camera.ICameraDetectService
            public void unregisterCallback(ICameraDetectCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oppo.engineermode.aidl.camera.ICameraDetectService");
                    // The same binder is sent as in registerCallback, so the service can identify
                    // the callback by its binder.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    if (!this.mRemote.transact(2, data, reply, 0) && CameraDetectServiceStub.getDefaultImpl() != null) {
                        CameraDetectServiceStub.getDefaultImpl().unregisterCallback(callback);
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
