// Stand-in for the vendor framework's com.oppo.orms.OppoResourceManagerUtil (no registry serves it):
// reads the state the resource manager stand-in holds.
package com.oppo.orms;

public final class OppoResourceManagerUtil {
    private static final OppoResourceManagerUtil INSTANCE = new OppoResourceManagerUtil();

    private OppoResourceManagerUtil() {
    }

    public static OppoResourceManagerUtil getInstance() {
        return INSTANCE;
    }

    public String ormsGetPMState() {
        return OppoResourceManager.getInstance().ormsGetPMState();
    }
}
