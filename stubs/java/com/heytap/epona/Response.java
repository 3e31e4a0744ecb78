// Stand-in for the vendor IPC library's com.heytap.epona.Response (no registry serves it).
package com.heytap.epona;

import android.os.Bundle;

/** The answer to a Request: a result bundle, or a failure with its message and exception. */
public final class Response {
    private final Bundle bundle;
    private final String message;
    private final Throwable throwable;

    private Response(Bundle bundle, String message, Throwable throwable) {
        this.bundle = bundle;
        this.message = message;
        this.throwable = throwable;
    }

    static Response success(Bundle bundle) {
        return new Response(bundle, null, null);
    }

    static Response failure(String message, Throwable throwable) {
        return new Response(null, message, throwable);
    }

    public boolean isSuccessful() {
        return throwable == null && message == null;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public String getMessage() {
        return message;
    }

    /** Throws the component's exception when it is of the given type. */
    public <T extends Throwable> void checkThrowable(Class<T> type) throws T {
        if (type.isInstance(throwable)) {
            throw type.cast(throwable);
        }
    }
}
