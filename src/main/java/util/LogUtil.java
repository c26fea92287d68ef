/*
 * Logs under one fixed tag and appends any extra values in brackets: info("scan", 3, "x") logs
 * "scan [3, x]", and no values add nothing.
 */
package util;

import android.util.Log;

import java.util.Arrays;

public class LogUtil {
    private static final String TAG = "recoverfree";

    public static void info(String message, Object... values) {
        Log.i(TAG, message + join(values));
    }

    public static void debug(String message, Object... values) {
        Log.d(TAG, message + join(values));
    }

    public static void error(Throwable error) {
        Log.e(TAG, String.valueOf(error), error);
    }

    private static String join(Object[] values) {
        return values.length == 0 ? "" : " " + Arrays.toString(values);
    }
}
