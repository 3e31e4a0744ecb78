// Stand-in for the vendor framework's com.oppo.orms.OppoResourceManager (no registry serves it): the
// resource manager's client. It keeps the requests an app makes (scene, action, burst, display,
// notification, fling, performance data) instead of passing them to the system's resource service,
// and reports them back.
package com.oppo.orms;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.Arrays;

public final class OppoResourceManager {
    private static OppoResourceManager sInstance;

    private int scene;
    private String scenePackage;
    private int action;
    private long actionUntil;
    private int displayState;
    private int notifications;
    private int flings;
    private int[] perfData;

    private OppoResourceManager() {
    }

    public static synchronized OppoResourceManager getInstance() {
        if (sInstance == null) {
            sInstance = new OppoResourceManager();
        }
        return sInstance;
    }

    public boolean isOrmsOK() {
        return true;
    }

    public synchronized void ormsSetScene(int scene, String packageName) {
        this.scene = scene;
        this.scenePackage = packageName;
    }

    /** An action holds for timeoutMs. */
    public synchronized void ormsSetAction(int action, int timeoutMs) {
        this.action = action;
        this.actionUntil = SystemClock.uptimeMillis() + timeoutMs;
    }

    public synchronized void ormsSetBurst(int type, int level, int timeoutMs) {
        ormsSetAction(type, timeoutMs);
    }

    public synchronized void ormsSetSignatureAction(int action, int timeoutMs, String signature) {
        ormsSetAction(action, timeoutMs);
    }

    public synchronized void ormsSendFling(MotionEvent event, int velocity) {
        flings++;
    }

    public synchronized void ormsSetDisplayState(int state) {
        displayState = state;
    }

    public synchronized void ormsSetNotification(int type, int value) {
        notifications++;
    }

    public synchronized void ormsSetNotification(int type, int value, long time, int a, int b, int c) {
        notifications++;
    }

    /** Stores the performance data; 0 once taken, -1 when a value is negative. */
    public synchronized int ormsSetPerfData(int a, int b, int c, int d, int e, int f, int g, int h, int i, int j) {
        int[] data = {a, b, c, d, e, f, g, h, i, j};
        for (int value : data) {
            if (value < 0) {
                return -1;
            }
        }
        perfData = data;
        return 0;
    }

    /** Applies the stored performance data to the scene: 0, or -1 when none is stored. */
    public synchronized int ormsSetScenePerfData(int scene) {
        if (perfData == null) {
            return -1;
        }
        this.scene = scene;
        return 0;
    }

    /** Drops the stored performance data: 0, or -1 when none was stored. */
    public synchronized int ormsClrPerfData() {
        int result = perfData == null ? -1 : 0;
        perfData = null;
        return result;
    }

    /** "1" while performance data is applied, else "0". */
    public synchronized String ormsGetHighPerfModeState() {
        return perfData == null ? "0" : "1";
    }

    /** The state the manager holds: scene, its package, the action while it holds, display state, notifications, flings. */
    public synchronized String ormsGetPMState() {
        int current = SystemClock.uptimeMillis() < actionUntil ? action : 0;
        return "scene=" + scene + " package=" + scenePackage + " action=" + current + " display=" + displayState
                + " notifications=" + notifications + " flings=" + flings + " perf=" + Arrays.toString(perfData);
    }
}
