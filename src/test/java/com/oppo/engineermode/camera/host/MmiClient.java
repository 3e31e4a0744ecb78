package com.oppo.engineermode.camera.host;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.oppo.engineermode.mmi.AutoTestResultCallback;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Plays the factory MMI client: binds CameraAutoTestServer by its component, as the test station
 * does, registers a result callback, and sends numbered commands through the IAutoTestService
 * binder (1 dispatchCommand, 2 registerCallback), each from a binder thread of its own. Every
 * reply the callback gets is kept and printed.
 */
public class MmiClient {
    private static final String SERVICE = "com.oppo.engineermode.mmi.IAutoTestService";
    private static final String SERVER = "com.oppo.engineermode.camera.mmitest.CameraAutoTestServer";

    private final Host host;
    private final PrintStream out;
    private IBinder server;
    /** The replies the callback got, in order. */
    public final List<Bundle> replies = new CopyOnWriteArrayList<>();

    public MmiClient(Host host, PrintStream out) {
        this.host = host;
        this.out = out;
    }

    /** Sends one command and lets the app run; returns the replies it brought (none when unknown). */
    public List<Bundle> send(int command) {
        int before = replies.size();
        try {
            transact(1, data -> {
                data.writeInt(command);
                data.writeInt(0);
            });
        } catch (RuntimeException e) {
            // What the server threw comes back to the client as the call's exception.
            out.println("mmi " + command + ": failed: " + e);
        }
        if (replies.size() == before) {
            out.println("mmi " + command + ": no reply");
        }
        host.settle();
        return new ArrayList<>(replies.subList(before, replies.size()));
    }

    /** The RESPONSE bytes of the latest reply, or null. */
    public byte[] response() {
        return replies.isEmpty() ? null : replies.get(replies.size() - 1).getByteArray("RESPONSE");
    }

    private IBinder server() {
        if (server == null) {
            server = Services.bind(host, SERVER);
            transact(2, data -> data.writeStrongBinder(new Callback()));
        }
        return server;
    }

    private void transact(int code, Consumer<Parcel> arguments) {
        IBinder binder = server();
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SERVICE);
            arguments.accept(data);
            // A call from another app arrives on one of the server's binder threads.
            RuntimeException[] failure = new RuntimeException[1];
            Thread thread = new Thread(() -> {
                try {
                    binder.transact(code, data, reply, 0);
                } catch (RemoteException | RuntimeException e) {
                    failure[0] = e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
                }
            }, "Binder:mmi");
            thread.start();
            thread.join();
            if (failure[0] != null) {
                throw failure[0];
            }
            reply.readException();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    private class Callback extends AutoTestResultCallback.AutoTestResultCallbackStub {
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void onAutoTestResult(Bundle result) {
            replies.add(result);
            byte[] response = result.getByteArray("RESPONSE");
            StringBuilder sb = new StringBuilder("mmi reply: CMD_TYPE=").append(result.getInt("CMD_TYPE"))
                    .append(" SUCCESS=").append(result.getBoolean("SUCCESS"));
            if (response != null) {
                sb.append(" RESPONSE=");
                for (byte b : response) {
                    sb.append(String.format("%02x", b));
                }
                if (response.length == 4) {
                    sb.append(" (int ").append(java.nio.ByteBuffer.wrap(response).getInt()).append(')');
                }
            }
            out.println(sb);
        }
    }
}
