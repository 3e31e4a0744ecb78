package com.oppo.engineermode.camera.autoaging;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oppo.engineermode.aidl.camera.ICameraAgingInfoListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the phone's part for services and the app that binds the aging service: each service the
 * app (or this caller) starts is created and gets its start command, a service that stops itself
 * is destroyed, and binder calls go through the service's onBind binder by transaction code, as a
 * client's proxy sends them.
 */
public class ServiceHost {
    private static final String AGING = "com.oppo.engineermode.aidl.camera.ICameraAgingService";

    private final Application app = RuntimeEnvironment.getApplication();
    private final PrintStream out;
    private final List<ServiceController<? extends Service>> running = new ArrayList<>();
    private int startId;
    /** The calls the registered aging listener got, in order. */
    public final List<String> listenerCalls = new ArrayList<>();

    public ServiceHost(PrintStream out) {
        this.out = out;
    }

    /** Starts a service by class name with these extras, as another app would. */
    public Service start(String className, Bundle extras) {
        app.startService(new Intent().setClassName(app, className).putExtras(extras));
        settle();
        return find(className);
    }

    /** Creates the services started since the last call; destroys those that stopped themselves. */
    public void settle() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = controller(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
                            .create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                running.add(controller);
                out.println("service created: " + name);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        for (int i = running.size() - 1; i >= 0; i--) {
            if (shadowOf(running.get(i).get()).isStoppedBySelf()) {
                out.println("service stopped itself: " + running.get(i).get().getClass().getSimpleName());
                running.remove(i).destroy();
            }
        }
    }

    public Service find(String className) {
        ServiceController<? extends Service> controller = controller(className);
        return controller == null ? null : controller.get();
    }

    private ServiceController<? extends Service> controller(String className) {
        for (ServiceController<? extends Service> controller : running) {
            if (controller.get().getClass().getName().equals(className)) {
                return controller;
            }
        }
        return null;
    }

    /** The binder an outside app gets when it binds this running service. */
    public IBinder bind(String className) {
        Service service = find(className);
        return service.onBind(new Intent().setClassName(app, className));
    }

    /**
     * Sends one ICameraAgingService call: start, stop, pause, reset, isAging, getStatus,
     * getVersion or listen (registers a listener that records its calls). Returns the reply.
     */
    public String aging(IBinder binder, String command) throws RemoteException {
        String[] names = {"start", "stop", "pause", "reset", "isAging", "getStatus", "getVersion", "listen"};
        int code = java.util.Arrays.asList(names).indexOf(command) + 1;
        if (code == 0) {
            throw new IllegalArgumentException("unknown aging call: " + command);
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(AGING);
            if (code == 8) {
                data.writeStrongBinder(new Listener());
            }
            // A call from another app arrives on one of the service's binder threads.
            Exception[] failure = new Exception[1];
            Thread binderThread = new Thread(() -> {
                try {
                    binder.transact(code, data, reply, 0);
                } catch (RemoteException | RuntimeException e) {
                    failure[0] = e;
                }
            }, "Binder:aging");
            binderThread.start();
            binderThread.join();
            if (failure[0] instanceof RemoteException) {
                throw (RemoteException) failure[0];
            } else if (failure[0] != null) {
                throw (RuntimeException) failure[0];
            }
            reply.readException();
            return code == 5 ? String.valueOf(reply.readInt() == 1) : code == 6 || code == 7 ? reply.readString() : "";
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /** The texts of the windows the app added outside its activities (overlays). */
    public String overlays() {
        StringBuilder sb = new StringBuilder();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (!view.getClass().getName().endsWith("DecorView")) {
                sb.append("overlay:\n");
                texts(view, sb);
            }
        }
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        if (view instanceof TextView) {
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
            sb.append("  ").append(id).append(((TextView) view).getText())
                    .append(view.isEnabled() ? "" : " (disabled)").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    private class Listener extends ICameraAgingInfoListener.CameraAgingInfoListenerStub {
        @Override
        public IBinder asBinder() {
            return this;
        }

        private void call(String name) {
            listenerCalls.add(name);
            out.println("listener: " + name);
        }

        @Override
        public void onAgingFinished() {
            call("onAgingFinished");
        }

        @Override
        public void onAgingProgress() {
            call("onAgingProgress");
        }

        @Override
        public void onAgingStarted() {
            call("onAgingStarted");
        }

        @Override
        public void onAgingStopped() {
            call("onAgingStopped");
        }
    }
}
