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

    /**
     * Registers itself under the descriptor, so a caller in the same process gets this object back
     * instead of a proxy.
     */
    public abstract class AutoTestServiceStub extends Binder implements AutoTestService {
        public AutoTestServiceStub() {
            attachInterface(this, "com.oppo.engineermode.mmi.IAutoTestService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int flag, Parcel parcel, Parcel parcel2, int target) throws RemoteException {
            if (flag != 1) {
                if (flag != 2) {
                    if (flag == 1598968902) {
                        parcel2.writeString("com.oppo.engineermode.mmi.IAutoTestService");
                        return true;
                    }
                    return super.onTransact(flag, parcel, parcel2, target);
                }
                parcel.enforceInterface("com.oppo.engineermode.mmi.IAutoTestService");
                // A null binder in the parcel results in registerCallback(null).
                registerCallback(AutoTestResultCallback.AutoTestResultCallbackStub.asInterface(parcel.readStrongBinder()));
                parcel2.writeNoException();
                return true;
            }
            parcel.enforceInterface("com.oppo.engineermode.mmi.IAutoTestService");
            // Arguments are read in order: the command int, a 1/0 presence flag, then the Bundle
            // only if the flag is nonzero.
            dispatchCommand(parcel.readInt(), parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null);
            parcel2.writeNoException();
            return true;
        }
    }
}
