package com.oppo.engineermode.camera.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.locks.LockSupport;

/**
 * Plays the phone's service manager for the app's own services: Robolectric answers bindService
 * with no binder unless told which one, so this creates the service and hands its onBind binder
 * to every later bind of it, as a phone would.
 */
public final class Services {
    private Services() {
    }

    /** The start's step "serve <service class>". */
    public static void serve(String className) {
        try {
            serve(Class.forName(className).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no service " + className, e);
        }
    }

    public static <T extends Service> T serve(Class<T> cls) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, cls);
        T service = Robolectric.buildService(cls, intent).create().get();
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
        return service;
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
