// Stand-in for the vendor framework's com.color.inner.dalvik.system.VMRuntimeWrapper (no registry
// serves it): forwards to dalvik.system.VMRuntime.
package com.color.inner.dalvik.system;

import dalvik.system.VMRuntime;

public final class VMRuntimeWrapper {
    private final VMRuntime runtime;

    private VMRuntimeWrapper(VMRuntime runtime) {
        this.runtime = runtime;
    }

    public static String getCurrentInstructionSet() {
        return VMRuntime.getCurrentInstructionSet();
    }

    public static VMRuntimeWrapper getRuntime() {
        return new VMRuntimeWrapper(VMRuntime.getRuntime());
    }

    public boolean is64Bit() {
        return runtime.is64Bit();
    }
}
