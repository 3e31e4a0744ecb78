/*
 * Runs background work on one lazily created cached thread pool shared by every caller. execute
 * creates the pool on first use and hands each command to it; the pool reuses idle threads or
 * starts new ones.
 */
package com.oppo.engineermode.camera.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundExecutor {
    private static volatile ExecutorService executorService = null;

    private static ExecutorService getExecutorService() {
        if (executorService == null) {
            synchronized (BackgroundExecutor.class) {
                if (executorService == null) {
                    synchronized (BackgroundExecutor.class) {
                        executorService = Executors.newCachedThreadPool();
                    }
                }
            }
        }
        return executorService;
    }

    public static void execute(Runnable command) {
        ExecutorService service = getExecutorService();
        service.execute(command);
    }
}
