/*
 * Adapts an Android Handler to the Executor interface so that each command runs on the handler's
 * looper thread.
 */
package com.oppo.engineermode.camera.utils;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public class HandlerExecutor implements Executor {
    private final Handler handler;

    public HandlerExecutor(Handler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler is null");
        }
        this.handler = handler;
    }

    @Override
    public void execute(Runnable command) {
        // Handler.post returns false when its looper is exiting, and that is reported as a
        // rejection.
        if (!handler.post(command))
            throw new RejectedExecutionException(handler + " is shutting down");
    }
}
