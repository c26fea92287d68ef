/*
 * Static helpers for file extensions, bitmap sample sizes, a chained 31-multiplier byte hash and
 * user messages. init and register only store a context and an activity.
 */
package media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;

public class MediaUtils {
    private static Context appContext;
    private static Activity activity;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void register(Activity current) {
        activity = current;
    }

    public static String getExtension(String path) {
        int dot = path.lastIndexOf('.');
        // Returns the text after the last dot with its case kept: "b.JPG" gives "JPG", and a name
        // without a dot gives an empty string.
        return dot < 0 ? "" : path.substring(dot + 1);
    }

    // the largest power of two that keeps size / sample at or above target
    public static int calcSampleSize(int size, int target) {
        int sample = 1;
        // Example: with size 4000 and target 1080, 4000/2 = 2000 ≥ 1080 but 4000/4 = 1000 < 1080,
        // giving 2. A target of 0 or less gives 1.
        while (target > 0 && size / (sample * 2) >= target) {
            sample *= 2;
        }
        return sample;
    }

    public static Integer hashBytes(byte[] data, int offset, int length) {
        return hash(1, data, offset, length);
    }

    // the same hash as hashBytes over the whole file
    public static Integer hashFile(String path) throws IOException {
        int hash = 1;
        byte[] buffer = new byte[65536];
        try (FileInputStream in = new FileInputStream(path)) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                // The running hash is carried into each chunk, so the result matches hashBytes
                // over the whole content. An empty file gives 1.
                hash = hash(hash, buffer, 0, n);
            }
        }
        return hash;
    }

    private static int hash(int hash, byte[] data, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            // Bytes are signed and the int wraps on overflow: {1, 2} gives 31*1+1 = 32, then
            // 31*32+2 = 994.
            hash = 31 * hash + data[i];
        }
        return hash;
    }

    public static void showMessage(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    public static void showDialog(Context context, String message, String title) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
