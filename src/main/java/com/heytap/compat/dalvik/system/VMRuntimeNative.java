/*
 * Gives one entry point for runtime queries across Android versions. Each method checks for Q
 * first and uses VMRuntimeWrapper, otherwise uses VMRuntime when the L check passes, and otherwise
 * throws. Every failure is caught, logged, and turned into null or false. getRuntime fills
 * whichever field the version check picks, and is64Bit repeats that same check to read it.
 */
package com.heytap.compat.dalvik.system;

import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.color.inner.dalvik.system.VMRuntimeWrapper;
import com.heytap.compat.annotation.Grey;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;
import com.heytap.compat.utils.util.VersionUtils;

import dalvik.system.VMRuntime;

public class VMRuntimeNative {

    private static final String TAG = "VMRuntimeNative";

    /**
     * Only one of these two fields is set, depending on which constructor ran; the other stays
     * null.
     */
    private VMRuntime mVMRuntime;
    private VMRuntimeWrapper mVMRuntimeWrapper;

    private VMRuntimeNative(VMRuntimeWrapper obj) {
        mVMRuntimeWrapper = obj;
    }

    private VMRuntimeNative(VMRuntime obj) {
        mVMRuntime = obj;
    }

    @Grey
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static String getCurrentInstructionSet() {
        try {
            if (VersionUtils.isQ()) {
                return VMRuntimeWrapper.getCurrentInstructionSet();
            } else if (VersionUtils.isL()) {
                return VMRuntime.getCurrentInstructionSet();
            } else {
                // This is caught just below, so callers get null instead of an exception.
                throw new UnSupportedApiVersionException();
            }
        } catch (Throwable throwable) {
            Log.e(TAG, throwable.toString());
            return null;
        }
    }

    @Grey
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static VMRuntimeNative getRuntime() {
        try {
            if (VersionUtils.isQ()) {
                return new VMRuntimeNative(VMRuntimeWrapper.getRuntime());
            } else if (VersionUtils.isL()) {
                return new VMRuntimeNative(VMRuntime.getRuntime());
            } else {
                throw new UnSupportedApiVersionException();
            }
        } catch (Throwable throwable) {
            Log.e(TAG, throwable.toString());
            // Callers must null-check the result before calling is64Bit.
            return null;
        }
    }

    @Grey
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean is64Bit() {
        try {
            // The version check matches getRuntime's, so it reads the field that getRuntime set.
            if (VersionUtils.isQ()) {
                return mVMRuntimeWrapper.is64Bit();
            } else if (VersionUtils.isL()) {
                return mVMRuntime.is64Bit();
            } else {
                throw new UnSupportedApiVersionException();
            }
        } catch (Throwable throwable) {
            Log.e(TAG, throwable.toString());
            // Any failure, including an unsupported version, reports the runtime as not 64-bit.
            return false;
        }
    }
}
