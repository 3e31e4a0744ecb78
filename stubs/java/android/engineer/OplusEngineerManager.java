package android.engineer;

import android.os.SystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the vendor framework's android.engineer.OplusEngineerManager, which the app reaches
 * by reflection (util/EngineerManagerReflect). The product-line test results (one byte per test
 * item: 0 not tested, 1 pass, 2 fail) are kept in a small file instead of the phone's NV storage;
 * system properties are set through android.os.SystemProperties.
 */
public final class OplusEngineerManager {
    static final String RESULT_FILE = "/data/engineercamera/product_line_test_result";
    private static final int MIN_ITEMS = 128;

    private OplusEngineerManager() {
    }

    public static void setSystemProperties(String key, String value) {
        SystemProperties.set(key, value);
    }

    public static synchronized Boolean setProductLineTestResult(int item, int result) {
        if (item < 0) {
            return false;
        }
        byte[] results = getProductLineTestResult();
        if (item >= results.length) {
            results = Arrays.copyOf(results, item + 1);
        }
        results[item] = (byte) result;
        File file = new File(RESULT_FILE);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(results);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * All items' results, indexed by item; items never set read 0.
     */
    public static synchronized byte[] getProductLineTestResult() {
        byte[] stored = new byte[0];
        try {
            stored = Files.readAllBytes(new File(RESULT_FILE).toPath());
        } catch (IOException e) {
            // nothing stored yet
        }
        return Arrays.copyOf(stored, Math.max(MIN_ITEMS, stored.length));
    }

    public static synchronized Boolean resetProductLineTestResult() {
        File file = new File(RESULT_FILE);
        return !file.exists() || file.delete();
    }
}
