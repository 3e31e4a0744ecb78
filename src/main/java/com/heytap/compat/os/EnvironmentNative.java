package com.heytap.compat.os;

import java.io.File;

public class EnvironmentNative {
    private static final File OPLUS_PRODUCT_DIRECTORY = new File("/my_product");
    private static final File OPLUS_VERSION_DIRECTORY = new File("/my_version");

    private EnvironmentNative() {

    }

    /**
     * The vendor product partition, or null on a device without it.
     */
    public static File getOplusProductDirectory() {
        return OPLUS_PRODUCT_DIRECTORY.isDirectory() ? OPLUS_PRODUCT_DIRECTORY : null;
    }

    /**
     * The vendor version partition, or null on a device without it.
     */
    public static File getOplusVersionDirectory() {
        return OPLUS_VERSION_DIRECTORY.isDirectory() ? OPLUS_VERSION_DIRECTORY : null;
    }
}
