/*
 * Binder interface for returning an auto-test result Bundle across processes. A caller with a
 * remote binder gets a proxy from asInterface; its onAutoTestResult marshals the Bundle as
 * transaction code 1. The receiving side extends the stub, whose onTransact unmarshals the Bundle
 * and calls its own onAutoTestResult. Both sides must write and check the same descriptor string.
 */
package com.oppo.engineermode.mmi;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AutoTestResultCallback extends IInterface {
    void onAutoTestResult(Bundle result) throws RemoteException;

    public static abstract class AutoTestResultCallbackStub extends Binder implements AutoTestResultCallback {
        private static class AutoTestResultCallbackProxy implements AutoTestResultCallback {
            /**
             * Optional local fallback used when transact reports failure; null unless assigned.
             */
            public static AutoTestResultCallback defaultImpl;
            private IBinder remote;

            AutoTestResultCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onAutoTestResult(Bundle bundle) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.oppo.engineermode.mmi.IAutoTestResultCallback");
                    // The leading int marks whether a Bundle follows, 1 for present and 0 for
                    // null, and onTransact reads it back in the same order.
                    if (bundle != null) {
                        parcel.writeInt(1);
                        bundle.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    // transact returns false when the code goes unhandled. Only then, and only
                    // with a default implementation set, does the call run locally; otherwise
                    // readException rethrows any exception the remote side wrote into the reply.
                    if (!this.remote.transact(1, parcel, parcel2, 0) && AutoTestResultCallbackStub.getDefaultImpl() != null) {
                        AutoTestResultCallbackStub.getDefaultImpl().onAutoTestResult(bundle);
                    } else {
                        parcel2.readException();
                    }
                } finally {
                    // Both parcels are recycled in finally, so they return to the pool even when
                    // the call throws.
                    parcel2.recycle();
                    parcel.recycle();
                }
            }
        }

        public static AutoTestResultCallback getDefaultImpl() {
            return AutoTestResultCallbackProxy.defaultImpl;
        }

        /**
         * Returns the in-process object when the binder's local interface implements this type,
         * which avoids marshalling; otherwise the binder is wrapped in a proxy. A null binder
         * gives null.
         */
        public static AutoTestResultCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.oppo.engineermode.mmi.IAutoTestResultCallback");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof AutoTestResultCallback)) {
                return new AutoTestResultCallbackProxy(iBinder);
            }
            return (AutoTestResultCallback) queryLocalInterface;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                if (code == IBinder.INTERFACE_TRANSACTION) {
                    reply.writeString("com.oppo.engineermode.mmi.IAutoTestResultCallback");
                    return true;
                }
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface("com.oppo.engineermode.mmi.IAutoTestResultCallback");
            onAutoTestResult(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
            reply.writeNoException();
            return true;
        }
    }
}
