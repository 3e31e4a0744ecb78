package com.oppo.engineermode.camera.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.locks.LockSupport;

/**
 * Plays the phone's service manager for the app's own services: Robolectric answers bindService
 * with no binder unless told which one, so every service of the manifest is given a binder that
 * creates the service (onCreate, onBind) when the bind is first used, and every later bind gets
 * the same one, as a phone would.
 */
public final class Services {
    private Services() {
    }

    /** Every service of the app answers binds of it by its component from now on; Host calls this. */
    static void install() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceInfo[] services;
        try {
            services = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        for (ServiceInfo info : services) {
            Intent intent = new Intent().setClassName(app, info.name);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), new Bound(intent));
        }
    }

    /** The binder of a bound service of the app; the service is created when it is first used. */
    private static final class Bound extends Binder {
        private final Intent intent;
        private IBinder target;

        Bound(Intent intent) {
            this.intent = intent;
        }

        /** On the main thread, as the bind created the service. */
        synchronized IBinder target() {
            if (target == null) {
                Application app = RuntimeEnvironment.getApplication();
                // A bind starts nothing on the phone; Robolectric lists it among the started services.
                if (intent.filterEquals(shadowOf(app).peekNextStartedService())) {
                    shadowOf(app).getNextStartedService();
                }
                try {
                    Service service = Robolectric.buildService(
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                            .create().get();
                    target = service.onBind(intent);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            return target;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            // The app's own process gets the service's binder itself.
            return target().queryLocalInterface(descriptor);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return target().transact(code, data, reply, flags);
        }
    }

    /** The binder as another process holds it: calls go through parcels, never to the local object. */
    private static final class Remote extends Binder {
        private final IBinder target;

        Remote(IBinder target) {
            this.target = target;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return target.transact(code, data, reply, flags);
        }
    }

    /** Binds a service of the app by its component, as another app does; returns the binder that app gets. */
    public static IBinder bind(Host host, String className) {
        Application app = RuntimeEnvironment.getApplication();
        IBinder[] bound = new IBinder[1];
        app.bindService(new Intent().setClassName(app, className), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (binder instanceof Bound) {
                    ((Bound) binder).target();
                }
                bound[0] = binder == null ? null : new Remote(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.settle();
        if (bound[0] == null) {
            throw new IllegalStateException(className + " did not bind");
        }
        return bound[0];
    }

    /**
     * The start's step "sleep <seconds>": real time passes while the main thread keeps serving, so
     * a service's own worker threads (which sleep in real time) get through their work.
     */
    public static void runFor(Host host, double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            LockSupport.parkNanos(20_000_000L);
            host.settle();
        }
    }
}
