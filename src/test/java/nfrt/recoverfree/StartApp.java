/*
 * Runs the app's scan under Robolectric against a real host folder and prints what it found.
 * useStorage must run before the activity is built, so the scan sees the folder as mounted
 * external storage. waitForScan then polls the status text while advancing the main looper, and
 * start prints the status, the count text and every PhotoInfo the grid holds.
 */
package nfrt.recoverfree;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import media.PhotoInfo;

// The host's part: DIR (-Dstorage) becomes the device's external storage and its one storage volume,
// the storage permission is granted, and the launcher activity runs until its scan is complete.
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    static void useStorage(File dir) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", dir, "storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Polls done about every 20 ms, and each round also runs 20 ms of queued main-looper work. It
     * fails with AssertionError once 60 s of wall-clock time pass; for example, a condition that
     * turns true after 3 rounds returns with the looper advanced 60 ms.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Robolectric runs posted main-looper tasks only when the test idles the looper, so
            // without this the views would never change and the wait would time out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The real sleep gives worker threads time to run, since idleFor only moves the
            // simulated clock.
            Thread.sleep(20);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // the status reads ScanCompleted, and the next tick of the activity's timer has shown the count
    static void waitForScan(RootScanActivity activity) throws InterruptedException {
        waitFor(() -> text(activity, R.id.scanedText).equals(activity.getString(R.string.ScanCompleted)));
        // tick is fixed once, so the second wait lasts about 1.1 s of real time, which is roughly
        // 55 rounds of 20 ms looper idling.
        long tick = System.currentTimeMillis() + 1100;
        waitFor(() -> System.currentTimeMillis() > tick);
    }

    @Test
    public void start() throws InterruptedException {
        // Needs -Dstorage; without it getProperty returns null and new File throws
        // NullPointerException.
        useStorage(new File(System.getProperty("storage")));
        RootScanActivity activity = Robolectric.buildActivity(RootScanActivity.class).setup().get();
        waitForScan(activity);
        System.out.println(text(activity, R.id.scanedText) + ", found: " + text(activity, R.id.photoText));
        GridView grid = activity.findViewById(R.id.gv);
        for (int i = 0; i < grid.getCount(); i++) {
            // The cast assumes every grid item is a PhotoInfo; any other item throws
            // ClassCastException.
            PhotoInfo p = (PhotoInfo) grid.getItemAtPosition(i);
            System.out.println(p.path + "  " + p.width + "x" + p.height + "  offset " + p.offset
                    + "  length " + p.length + "  duration " + p.duration);
        }
    }
}
