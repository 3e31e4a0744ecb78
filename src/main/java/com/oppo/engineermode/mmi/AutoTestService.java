/*
 * Server-side Binder stub for an auto-test command service. Code 1 dispatches a command and code 2
 * registers a result callback. attachInterface in the constructor lets an in-process
 * queryLocalInterface with the same descriptor return this object directly.
 */
package com.oppo.engineermode.mmi;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AutoTestService extends IInterface {
    void dispatchCommand(int flag, Bundle bundle);

    void registerCallback(AutoTestResultCallback callback);

    public abstract class AutoTestServiceStub extends Binder implements AutoTestService {
        public AutoTestServiceStub() {
            attachInterface(this, "com.oppo.engineermode.mmi.IAutoTestService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                if (code != 2) {
                    if (code == IBinder.INTERFACE_TRANSACTION) {
                        reply.writeString("com.oppo.engineermode.mmi.IAutoTestService");
                        return true;
                    }
                    return super.onTransact(code, data, reply, flags);
                }
                data.enforceInterface("com.oppo.engineermode.mmi.IAutoTestService");
                // The incoming binder is wrapped by AutoTestResultCallback's asInterface, so the
                // callback becomes a proxy when it lives in another process.
                registerCallback(AutoTestResultCallback.AutoTestResultCallbackStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            }
            data.enforceInterface("com.oppo.engineermode.mmi.IAutoTestService");
            // Wire order for code 1 is the flag int, then a presence int, then the Bundle only
            // when that int is nonzero.
            dispatchCommand(data.readInt(), data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
            reply.writeNoException();
            return true;
        }
    }
}
