/*
 * Wraps one private SharedPreferences file with int and boolean accessors. init must run first,
 * and absent keys read as 0 or false.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    public static final String USE_COUNT = "useCount";
    public static final String RATE_DONE = "rateDone";
    public static final String RATE_LATER = "rateLater";
    private static final String COUNTER = "counter";
    private static SharedPreferences prefs;

    /**
     * Package-private, like putInt, so only classes in util can open the store or write ints.
     */
    static void init(Context context) {
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    static void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    // how often it was called before
    public static int getCounter() {
        // Returns the stored value and saves it plus one, so the first call returns 0 and the next
        // returns 1.
        int counter = getInt(COUNTER);
        putInt(COUNTER, counter + 1);
        return counter;
    }
}
