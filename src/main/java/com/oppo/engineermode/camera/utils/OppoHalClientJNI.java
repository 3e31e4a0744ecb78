package com.oppo.engineermode.camera.utils;

public class OppoHalClientJNI {

    static {
        String lib = "EngineerCameraHalAssistClientJNI";
        // Load failures are only logged, so the class still loads and later native calls throw
        // UnsatisfiedLinkError.
        try {
            System.loadLibrary(lib);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static OppoHalClientJNI mInstance;

    private OppoHalClientJNI() {
    }

    /**
     * connect() runs once, on first creation. Its return value is not kept, so callers cannot see
     * whether it succeeded.
     */
    public synchronized static OppoHalClientJNI getInstance() {
        if (mInstance == null) {
            mInstance = new OppoHalClientJNI();
            mInstance.connect();
        }
        return mInstance;
    }

    /**
     * Connect to the OppoHal Server, must be called first.
     */
    public native int connect();

    /**
     * Please call connect() first.
     * read file from persist
     */
    public native int readFileFromPersist(String persistFile, String targetFile);

    /**
     * Please call connect() first.
     * write file to persist
     */
    public native int writeFileToPersist(String targetFile, String persistFile);
}
