/*
 * Drives RootScanActivity end to end under Robolectric. Each test writes files into a temporary
 * storage folder, starts the activity, waits for the scan, then checks the grid, dialogs, toasts,
 * started intents, logs and recovered files. Static state carried between tests is reset before
 * each one, including the billing tables, the loaded price and the scanner listener. Images are
 * built from seeded random pixels, so every run writes the same bytes. Helpers read the grid back
 * as PhotoInfo items or tap its cells.
 */
package nfrt.recoverfree;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static nfrt.recoverfree.StartApp.text;
import static nfrt.recoverfree.StartApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import media.PhotoCell;
import media.PhotoInfo;
import util.Prefs;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RootScanActivityTest.MediaScanner.class)
public class RootScanActivityTest {
    /**
     * Both storage permissions; denying this array makes the activity ask for them again.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    // the media scanner keeps the listener, so that a test calls it back as the scanner would
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        static String[] paths;
        static MediaScannerConnection.OnScanCompletedListener listener;

        /**
         * Records the scanned paths and callback instead of scanning, so a test can later report
         * each path as done.
         */
        @Implementation
        protected static void scanFile(Context context, String[] files, String[] types,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            paths = files;
            listener = callback;
        }
    }

    // a video's metadata is read only once the test lets it, so that a scan is still running meanwhile
    @Implements(MediaMetadataRetriever.class)
    public static class HeldRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Counted down when a scan starts reading a video, so the test knows the scan is blocked
         * inside it.
         */
        static final CountDownLatch reading = new CountDownLatch(1);
        /**
         * Held until the test counts it down, which keeps setDataSource, and so the scan, waiting.
         */
        static final CountDownLatch release = new CountDownLatch(1);

        @Implementation
        @Override
        protected void setDataSource(String path) {
            reading.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            super.setDataSource(path);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File storage;
    /**
     * Seed 7 makes the pixel data repeat from run to run.
     */
    private final Random random = new Random(7);

    /**
     * Points the app at a fresh storage folder and empties the static tables and fields a previous
     * test may have filled.
     */
    @Before
    public void setUp() throws IOException {
        storage = tmp.newFolder("storage");
        StartApp.useStorage(storage);
        BillingClient.purchases.clear();
        BillingClient.prices.clear();
        RootScanActivity.price = null;
        MediaScanner.listener = null;
    }

    /**
     * Random opaque pixels make each image's bytes distinct; the alpha bits are forced on.
     */
    private byte[] image(int width, int height, Bitmap.CompressFormat format) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) pixels[i] = random.nextInt() | 0xFF000000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        return out.toByteArray();
    }

    private byte[] jpeg(int width, int height) {
        return image(width, height, Bitmap.CompressFormat.JPEG);
    }

    /**
     * Writes the parts back to back, which places a JPEG at a known offset inside a larger file.
     * Missing parent folders are created.
     */
    private File write(String name, byte[]... parts) throws IOException {
        File file = new File(storage, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (byte[] part : parts) out.write(part);
        }
        return file;
    }

    // what the device's media framework knows of a video file
    private void video(File file) {
        // Registers metadata for this path, a 5000 ms duration and a 320 by 240 frame, which the
        // scan reports as duration and width.
        String path = file.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addFrame(path, 1, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
    }

    /**
     * Starts the activity through its full lifecycle and blocks until its first scan finishes.
     */
    private RootScanActivity scan() throws InterruptedException {
        RootScanActivity activity = Robolectric.buildActivity(RootScanActivity.class).setup().get();
        StartApp.waitForScan(activity);
        return activity;
    }

    /**
     * Reads the grid's adapter items in order, whether or not cells are laid out.
     */
    private static List<PhotoInfo> listed(RootScanActivity activity) {
        GridView grid = activity.findViewById(R.id.gv);
        List<PhotoInfo> items = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) items.add((PhotoInfo) grid.getItemAtPosition(i));
        return items;
    }

    private static PhotoInfo item(RootScanActivity activity, String name) {
        // Matching on "/" plus the name keeps "a.jpg" from matching a path such as "xa.jpg".
        for (PhotoInfo p : listed(activity)) if (p.path.endsWith("/" + name)) return p;
        return null;
    }

    private static GridView laidOutGrid(RootScanActivity activity, int cells) throws InterruptedException {
        GridView grid = activity.findViewById(R.id.gv);
        // The grid creates its cell views only when laid out, so this waits until exactly that
        // many exist.
        waitFor(() -> grid.getChildCount() == cells);
        return grid;
    }

    /**
     * performItemClick goes through the grid's item click listener, as a touch would.
     */
    private static void tap(GridView grid, int position) {
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
    }

    private static void idle() {
        // Runs every task already posted to the main looper, such as dialog click handlers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startAsksForStorageAndScansOnlyWhenGranted() throws Exception {
        write("a.jpg", jpeg(300, 300));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);

        // With storage denied, the activity hides the help button and asks with request code 13.
        // Any denied answer finishes it.
        RootScanActivity refused = Robolectric.buildActivity(RootScanActivity.class).setup().get();
        assertEquals(View.GONE, refused.findViewById(R.id.helpButton).getVisibility());
        PermissionsRequest request = shadowOf(refused).getLastRequestedPermission();
        assertEquals(13, request.requestCode);
        refused.onRequestPermissionsResult(13, request.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        assertTrue(refused.isFinishing());

        // The controller is kept so the activity can be destroyed later.
        ActivityController<RootScanActivity> controller = Robolectric.buildActivity(RootScanActivity.class).setup();
        RootScanActivity granted = controller.get();
        // A full grant starts the scan, which finds the single photo.
        granted.onRequestPermissionsResult(13, request.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        StartApp.waitForScan(granted);
        assertFalse(granted.isFinishing());
        assertEquals("1", text(granted, R.id.photoText));

        // once the activity is gone, its progress timer posts no more ticks
        controller.pause().stop().destroy();
        // Removes any tick already queued, then waits past a second: a timer still running would
        // have posted message 335 again.
        granted.uiHandler.removeMessages(335);
        Thread.sleep(1100);
        assertFalse(granted.uiHandler.hasMessages(335));
    }

    @Test
    public void firstPassListsPhotosOverTheLimitsAndVideosOnce() throws Exception {
        // One JPEG is written twice, once with an upper-case extension, and the XOR check below
        // expects exactly one of the two to be listed.
        byte[] photo = jpeg(300, 260);
        write("DCIM/a.jpg", photo);
        write("b.JPG", photo);
        // A 255-pixel side keeps this photo out while the 260 by 256 PNG is listed, so the size
        // limit falls between 255 and 256.
        write("small.jpg", jpeg(255, 400));
        write("Pictures/c.png", image(260, 256, Bitmap.CompressFormat.PNG));
        video(write("clip.mp4", new byte[10000]));

        RootScanActivity activity = scan();

        // Three items are expected: one of the duplicates, the PNG and the video.
        assertEquals(3, listed(activity).size());
        assertEquals("3", text(activity, R.id.photoText));
        assertTrue(item(activity, "a.jpg") != null ^ item(activity, "b.JPG") != null);
        PhotoInfo png = item(activity, "c.png");
        assertEquals(260, png.width);
        assertEquals(256, png.height);
        assertEquals(-1, png.offset);
        assertEquals(new File(png.path).length(), png.length);
        PhotoInfo clip = item(activity, "clip.mp4");
        assertEquals(5000, clip.duration);
        assertEquals(320, clip.width);
        // Every listed item has a thumbnail saved in the external cache under its cache name.
        for (PhotoInfo p : listed(activity)) {
            assertTrue(p.path, new File(activity.getExternalCacheDir(), p.getCacheName()).exists());
        }
    }

    @Test
    public void secondPassCutsJpegsAndFindsMp4ContainersInOtherFiles() throws Exception {
        byte[] photo = jpeg(300, 260);
        byte[] hidden = jpeg(320, 256);
        write("a.jpg", photo);
        // A JPEG hidden after 5000 zero bytes; the scan reports it with offset 5000 and the JPEG's
        // exact length.
        write("data.dat", new byte[5000], hidden, new byte[3000]);
        // The same bytes as a.jpg inside another file are not listed again, which leaves three
        // items in all.
        write("z/copy.bin", new byte[100], photo, new byte[100]);
        byte[] box = new byte[10000];
        // "ftyp" at byte 4 is where an MP4 file's first box names its type, which lets the scan
        // find a video in a file with another extension.
        System.arraycopy("ftypmp42".getBytes(), 0, box, 4, 8);
        video(write("movie.tmp", box));

        RootScanActivity activity = scan();

        assertEquals(3, listed(activity).size());
        PhotoInfo cut = item(activity, "data.dat");
        assertEquals(5000, cut.offset);
        assertEquals(hidden.length, cut.length);
        assertEquals(320, cut.width);
        assertEquals(256, cut.height);
        assertEquals(5000, item(activity, "movie.tmp").duration);
    }

    @Test
    public void tappingCellsChecksThemAndCountsTheSelection() throws Exception {
        write("a.jpg", jpeg(300, 300));
        write("b.jpg", jpeg(300, 300));
        RootScanActivity activity = scan();
        GridView grid = laidOutGrid(activity, 2);
        PhotoCell first = (PhotoCell) grid.getChildAt(0);
        // The unchecked background color, kept to compare against after each tap.
        int unchecked = ((ColorDrawable) first.getBackground()).getColor();

        // Each tap toggles one cell, and the recover button shows the selected count in
        // parentheses.
        tap(grid, 0);
        assertTrue(first.isChecked());
        assertNotEquals(unchecked, ((ColorDrawable) first.getBackground()).getColor());
        assertEquals("Recover(1)", text(activity, R.id.recoverButton));
        tap(grid, 1);
        assertEquals("Recover(2)", text(activity, R.id.recoverButton));
        tap(grid, 0);
        assertFalse(first.isChecked());
        assertEquals(unchecked, ((ColorDrawable) first.getBackground()).getColor());
        assertEquals("Recover(1)", text(activity, R.id.recoverButton));
    }

    @Test
    public void longPressPreviewsTheCutOutPhotoUntilTheFingerLifts() throws Exception {
        write("data.dat", new byte[5000], jpeg(300, 280), new byte[3000]);
        RootScanActivity activity = scan();
        GridView grid = laidOutGrid(activity, 1);

        // Long-pressing a cell hides the long-press hint and starts FullImage with the cut's
        // offset.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.longPressText).getVisibility());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullImage.class.getName(), intent.getComponent().getClassName());
        assertEquals(5000, intent.getLongExtra("offset", 0));

        // Decoded from the 5000-byte offset, the preview is the 300 by 280 hidden JPEG at full
        // size.
        FullImage preview = Robolectric.buildActivity(FullImage.class, intent).setup().get();
        assertSame(preview, FullImage.instance);
        ImageView shown = (ImageView) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertEquals(300, bitmap.getWidth());
        assertEquals(280, bitmap.getHeight());

        // Lifting the finger over the grid finishes the preview and clears FullImage.instance.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(preview.isFinishing());
        assertNull(FullImage.instance);
    }

    @Test
    public void recoverWantsASelectionTheSpaceAndASubscription() throws Exception {
        write("a.jpg", jpeg(300, 300));
        RootScanActivity activity = scan();
        GridView grid = laidOutGrid(activity, 1);

        // With nothing selected, recover shows the selectPhoto toast.
        activity.recoverClick(null);
        assertEquals(activity.getString(R.string.selectPhoto), ShadowToast.getTextOfLatestToast());

        tap(grid, 0);
        // Pointing external storage at /proc makes recover show the needSpace dialog naming /proc.
        ShadowEnvironment.setExternalStorageDirectory(new File("/proc").toPath());
        Thread.sleep(1600);
        activity.recoverClick(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.needSpace, 2L, "/proc", 0L), shadowOf(dialog).getMessage());

        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        Thread.sleep(1600);
        // With space back but no purchase, recover opens SubscribeActivity for a result with
        // request code 324.
        activity.recoverClick(null);
        ShadowActivity.IntentForResult subscribe = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SubscribeActivity.class.getName(), subscribe.intent.getComponent().getClassName());
        assertEquals(324, subscribe.requestCode);
    }

    @Test
    public void recoverCopiesASubscribersSelectionAndOpensTheFolderWhenScanned() throws Exception {
        // A purchase of y1t in state 1 makes this run a subscriber, so recover copies the files
        // instead of offering the subscription.
        BillingClient.purchases.add(new Purchase("y1t", "token", 1));
        byte[] photo = jpeg(300, 300);
        byte[] hidden = jpeg(280, 260);
        write("a.jpg", photo);
        write("data.dat", new byte[5000], hidden, new byte[3000]);
        byte[] atStart = jpeg(290, 270);
        write("z/head.dat", atStart, new byte[9000]);
        RootScanActivity activity = scan();
        GridView grid = laidOutGrid(activity, 3);
        tap(grid, 0);
        tap(grid, 1);
        tap(grid, 2);

        activity.recoverClick(null);
        File done = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "prfb.txt");
        // Recovery runs in the background; a prfb.txt in Downloads plus a showing dialog mark that
        // it is done.
        waitFor(() -> done.exists() && ShadowAlertDialog.getLatestAlertDialog() != null);

        File restored = new File(storage, "#Recovered File#");
        // Restored files are numbered 1 to 3 under #Recovered File#, and a whole file is copied
        // byte for byte.
        assertArrayEquals(photo, Files.readAllBytes(new File(restored, "1.jpg").toPath()));
        byte[] cut = Files.readAllBytes(new File(restored, "2.jpg").toPath());
        // Only the first hidden.length bytes of the cut are compared with the embedded JPEG.
        assertArrayEquals(hidden, Arrays.copyOf(cut, hidden.length));
        // A JPEG at the start of a file followed by zeros comes back exactly, without the trailing
        // bytes.
        assertArrayEquals(atStart, Files.readAllBytes(new File(restored, "3.jpg").toPath()));
        assertNotNull(RootScanActivity.loadCachedThumbnail(new File(restored, "2.jpg").getAbsolutePath()));
        assertEquals(activity.getString(R.string.recoverEnd, 3, restored.getAbsolutePath()), ShadowToast.getTextOfLatestToast());
        // The final dialog lists the three restored files.
        assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        // The list of pending files stays saved until the media scanner has reported every
        // restored path.
        File savedList = activity.getFileStreamPath(RootScanActivity.pendingListName);
        assertTrue(savedList.exists());

        // Reports each scanned path through the kept listener, as the system scanner would, then
        // lets the posted work run.
        for (String path : MediaScanner.paths) MediaScanner.listener.onScanCompleted(path, null);
        idle();
        assertFalse(savedList.exists());
        assertEquals("Restored to #Recovered photos#", ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void subscribingAsksForTheSkuAndLaunchesTheFlowWhichStaysUnpaid() throws Exception {
        // Prices are set for both SKUs, so the shown price doesn't depend on which one the
        // activity queries.
        BillingClient.prices.put("year1", "$9.99");
        BillingClient.prices.put("y1t", "$9.99");
        write("a.jpg", jpeg(300, 300));
        RootScanActivity activity = scan();
        // Prices arrive asynchronously, and the static price field is set once the query answers.
        waitFor(() -> "$9.99".equals(RootScanActivity.price));

        // Built on its own, the offer screen shows the static price.
        SubscribeActivity offer = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) offer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("$9.99", ((TextView) layout.getChildAt(0)).getText().toString());
        layout.getChildAt(1).performClick();
        // The button is the layout's second child, and clicking it finishes with result 3358.
        assertEquals(3358, shadowOf(offer).getResultCode());
        assertTrue(offer.isFinishing());

        tap(laidOutGrid(activity, 1), 0);
        activity.recoverClick(null);
        // Feeding result 3358 back starts the billing flow, as the log shows, and leaves a prw
        // file in app storage. Without payment nothing is recovered.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 3358, null);
        assertTrue(ShadowLog.getLogsForTag("recoverfree").stream().anyMatch(log -> log.msg.startsWith("launchBillingFlow:1")));
        assertTrue(Arrays.stream(activity.fileList()).anyMatch(name -> name.startsWith("prw")));
        assertFalse(new File(storage, "#Recovered File#/1.jpg").exists());
    }

    @Test
    public void onlyAPurchasedSubscriptionIsAcknowledgedAndOnlyOnce() throws Exception {
        // One purchase in state 1 and one in state 2; only the first is acknowledged, as seen
        // through f() on each.
        Purchase bought = new Purchase("y1t", "t1", 1);
        Purchase pending = new Purchase("y1t", "t2", 2);
        BillingClient.purchases.add(bought);
        BillingClient.purchases.add(pending);
        RootScanActivity activity = scan();
        assertTrue(bought.f());
        assertFalse(pending.f());

        // A rescan checks purchases again, but the acknowledge response is logged only once in
        // total.
        activity.startScan_Click(null);
        assertEquals(1, ShadowLog.getLogsForTag("recoverfree").stream()
                .filter(log -> log.msg.startsWith("onAcknowledgePurchaseResponse")).count());
    }

    @Test
    public void recoveredFilesAreListedSharedAndEveryFifthCancelAsksForARating() throws Exception {
        write("#Recovered File#/1.jpg", jpeg(300, 300));
        write("#Recovered File#/2.jpg", jpeg(300, 300));
        RootScanActivity activity = scan();
        // The picture button's text becomes the count of files already in #Recovered File#.
        waitFor(() -> text(activity, R.id.pictureButton).equals("2"));

        activity.pictureClick(null);
        AlertDialog files = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = files.getListView();
        // Thumbnails load on a background thread, so this waits until the second row's image is
        // set.
        waitFor(() -> list.getChildCount() == 2
                && ((ImageView) ((ViewGroup) list.getChildAt(1)).getChildAt(0)).getDrawable() != null);
        // Row order is not fixed, so the first row may name either file.
        assertTrue(((TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(1)).getText().toString().matches("[12]\\.jpg"));

        // The positive button shares all listed files in one chooser, which holds an
        // ACTION_SEND_MULTIPLE intent with file provider URIs.
        files.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals("nfrt.recoverfree.fileprovider", uris.get(0).getAuthority());

        // Of five cancels, only the fifth leaves a different latest dialog: the rating prompt.
        for (int cancel = 1; cancel <= 5; cancel++) {
            activity.pictureClick(null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.cancel();
            idle();
            assertEquals(cancel == 5, ShadowAlertDialog.getLatestAlertDialog() != dialog);
        }
    }

    @Test
    public void rateNowOpensTheStorePageAndLaterIsRemembered() {
        RootScanActivity activity = Robolectric.buildActivity(RootScanActivity.class).setup().get();

        activity.rateClick(null);
        // Rate now opens the market page for this package and stores RATE_DONE as 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=nfrt.recoverfree", store.getDataString());
        assertEquals(1, Prefs.getInt(Prefs.RATE_DONE));

        activity.rateClick(null);
        // Later stores RATE_LATER as 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, Prefs.getInt(Prefs.RATE_LATER));
    }

    @Test
    public void remoteSettingsStopAnOldVersionNameTheSkuAndFallBackToDefaults() throws Exception {
        // The property is restored in finally, so later tests read the default source.
        String configured = System.getProperty("remoteConfigUrl");
        try {
            File settings = tmp.newFile("settings.txt");
            // MinVer=2 triggers the version_low dialog, and subscribe1y renames the yearly SKU to
            // gold, whose price then appears.
            Files.write(settings.toPath(), "MinVer=2\nsubscribe1y=gold\n".getBytes());
            BillingClient.prices.put("gold", "$5");
            System.setProperty("remoteConfigUrl", settings.toURI().toString());
            RootScanActivity old = Robolectric.buildActivity(RootScanActivity.class).setup().get();
            // Waiting for the renamed SKU's price also means the remote settings have loaded.
            waitFor(() -> "$5".equals(RootScanActivity.price));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(old.getString(R.string.version_low), shadowOf(dialog).getMessage());
            // Confirming the version_low dialog kills the process and finishes the activity.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
            assertTrue(old.isFinishing());

            BillingClient.prices.put("year1", "$1");
            // A missing file makes loading fail, so defaults apply: the year1 SKU's price and no
            // version dialog.
            System.setProperty("remoteConfigUrl", new File(tmp.getRoot(), "missing.txt").toURI().toString());
            Robolectric.buildActivity(RootScanActivity.class).setup();
            waitFor(() -> "$1".equals(RootScanActivity.price));
            // The latest dialog is still the old one, so no new version dialog appeared.
            assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            System.setProperty("remoteConfigUrl", configured);
        }
    }

    @Test
    public void rescanAsksForPermissionAgainAndListsNewFiles() throws Exception {
        write("a.jpg", jpeg(300, 300));
        RootScanActivity activity = scan();
        assertEquals("1", text(activity, R.id.photoText));

        write("b.jpg", jpeg(300, 300));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        activity.startScan_Click(null);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A rescan asks with request code 23, unlike the 13 used at start.
        assertEquals(23, request.requestCode);
        activity.onRequestPermissionsResult(23, request.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        // After the grant the new file is found too.
        waitFor(() -> text(activity, R.id.photoText).equals("2"));
    }

    @Test
    @Config(shadows = HeldRetriever.class)
    public void scanTappedWhileScanningLeavesTheRunningScanAlone() throws Exception {
        write("a.jpg", jpeg(300, 300));
        video(write("z/clip.mp4", new byte[10000]));
        RootScanActivity activity = Robolectric.buildActivity(RootScanActivity.class).setup().get();
        // Waits until the first scan is inside the video read and held there.
        HeldRetriever.reading.await();

        // Scan is tapped and granted while the first scan is still running.
        activity.startScan_Click(null);
        activity.onRequestPermissionsResult(23, STORAGE, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        Thread.sleep(500);
        // Releasing the read lets the first scan finish, and both files are then listed.
        HeldRetriever.release.countDown();
        StartApp.waitForScan(activity);
        assertEquals(2, listed(activity).size());
    }
}
