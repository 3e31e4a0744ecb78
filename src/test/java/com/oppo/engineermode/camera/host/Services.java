package com.oppo.engineermode.camera.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
}
