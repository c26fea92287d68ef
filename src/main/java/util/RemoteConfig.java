/*
 * Fetches key=value settings on a background thread, swaps them in as one map, then runs a
 * callback on the main thread. Getters fall back to the given default for a missing key.
 */
package util;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

// settings read from a key=value file on a server; the system property remoteConfigUrl points elsewhere
public class RemoteConfig {
    private static volatile Map<String, String> values = new HashMap<>();

    public static void load(String url, Runnable done) {
        // The system property, when set, takes precedence over the url argument.
        String source = System.getProperty("remoteConfigUrl", url);
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> read = new HashMap<>();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(source).openStream(), "UTF-8"))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        int eq = line.indexOf('=');
                        // Splits at the first '=' and trims both sides: "a = b=c" stores a →
                        // "b=c". Lines with no '=' or starting with it are skipped.
                        if (eq > 0) read.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                    }
                } catch (Exception e) {
                    LogUtil.error(e);
                    // On any failure the partial map is dropped, so every getter returns its
                    // default, and done still runs.
                    read.clear();
                }
                // The whole map is replaced through the volatile field, so readers see either the
                // old map or the new one, never a half-filled one.
                values = read;
                main.post(done);
            }
        }).start();
    }

    public static String getString(String key, String defaultValue) {
        String value = values.get(key);
        return null == value ? defaultValue : value;
    }

    public static int getInt(String key, int defaultValue) {
        return Integer.parseInt(getString(key, "" + defaultValue));
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return Boolean.parseBoolean(getString(key, "" + defaultValue));
    }
}
