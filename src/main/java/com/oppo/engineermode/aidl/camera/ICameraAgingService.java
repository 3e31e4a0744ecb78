/*
 * Declares the aging-control operations and a binder stub that serves them to remote callers.
 * These are start, stop, pause and reset, queries for running state, status text and version, and
 * listener registration. onTransact checks the interface token, runs the method chosen by codes 1
 * through 8 and writes a success header followed by any return value. A listener sent with code 8
 * arrives as a binder and is turned back into an ICameraAgingInfoListener, so the service can call
 * it later across processes.
 */
package com.oppo.engineermode.aidl.camera;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICameraAgingService extends IInterface {
    String getStatus();

    String getVersion();

    boolean isAging();

    void pauseAging();

    void registerListener(ICameraAgingInfoListener iCameraAgingInfoListener);

    void resetAging();

    void startAging();

    void stopAging();

    /**
     * A concrete service subclasses this stub, implements the eight operations and hands the stub
     * out as its binder.
     */
    abstract class CameraAgingServiceStub extends Binder implements ICameraAgingService {
        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the interface descriptor query
            if (code != IBinder.INTERFACE_TRANSACTION) {
                switch (code) {
                    case 1:
                        data.enforceInterface("com.oppo.engineermode.aidl.camera.ICameraAgingService");
                        startAging();
                        reply.writeNoException();
                        return true;
                    case 2:
                        data.enforceInterface("com.oppo.engineermode.aidl.camera.ICameraAgingService");
                        stopAging();
                        reply.writeNoException();
                        return true;
                    case 3:
                        data.enforceInterface("com.oppo.engineermode.aidl.camera.ICameraAgingService");
                        pauseAging();
                        reply.writeNoException();
                        return true;
                    case 4:
                        data.enforceInterface("com.oppo.engineermode.aidl.camera.ICameraAgingService");
                        resetAging();
                        reply.writeNoException();
                        return true;
                    case 5: {
                        data.enforceInterface("com.oppo.engineermode.aidl.camera.ICameraAgingService");
                        // The boolean goes on the wire as an int, 1 for aging and 0 otherwise,
                        // which a caller must read back with readInt.
                        int aging = isAging() ? 1 : 0;
                        // The exception header is written before the return value, so the caller
                        // reads it first and then the value; swapping the order would corrupt the
                        // read.
                        reply.writeNoException();
                        reply.writeInt(aging);
                        return true;
                    }
                    case 6: {
                        data.enforceInterface("com.oppo.engineermode.aidl.camera.ICameraAgingService");
                        String status = getStatus();
                        reply.writeNoException();
                        reply.writeString(status);
                        return true;
                    }
                    case 7: {
                        data.enforceInterface("com.oppo.engineermode.aidl.camera.ICameraAgingService");
                        String version = getVersion();
                        reply.writeNoException();
                        reply.writeString(version);
                        return true;
                    }
                    case 8:
                        data.enforceInterface("com.oppo.engineermode.aidl.camera.ICameraAgingService");
                        // A null binder becomes a null listener. Otherwise the listener's
                        // asInterface gives either the local object or a proxy through which the
                        // service can send aging events back.
                        registerListener(ICameraAgingInfoListener.CameraAgingInfoListenerStub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            }
            reply.writeString("com.oppo.engineermode.aidl.camera.ICameraAgingService");
            return true;
        }

        /**
         * Registering this object under the descriptor lets queryLocalInterface on this binder
         * return it, so callers in the same process skip marshalling.
         */
        public CameraAgingServiceStub() {
            attachInterface(this, "com.oppo.engineermode.aidl.camera.ICameraAgingService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
