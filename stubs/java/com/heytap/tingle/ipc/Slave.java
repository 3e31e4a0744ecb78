// Stand-in for the vendor IPC library's com.heytap.tingle.ipc.Slave (no registry serves it).
package com.heytap.tingle.ipc;

import android.content.Context;

/** Hands out a system service; in-process, the context's own. */
public final class Slave {
    private Slave() {
    }

    public static Object getSystemService(Context context, String name) {
        return context.getSystemService(name);
    }
}
