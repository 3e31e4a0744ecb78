/*
 * Checked exception that the wrapper methods throw when VersionUtils rejects the running release;
 * its four constructors mirror those of Exception.
 */
package com.heytap.compat.utils.util;

public class UnSupportedApiVersionException extends Exception {

    public UnSupportedApiVersionException() {
        super();
    }

    public UnSupportedApiVersionException(String message) {
        super(message);
    }

    public UnSupportedApiVersionException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnSupportedApiVersionException(Throwable cause) {
        super(cause);
    }

}
