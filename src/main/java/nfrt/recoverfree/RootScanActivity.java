/*
 * Main screen that scans external storage for images and videos, fills a grid with them and lets
 * the user restore the chosen ones behind a subscription check. A background thread walks every
 * storage volume twice. The first pass lists recognised media files; the second byte-searches all
 * other files for embedded JPEG images. Each find gets a cached thumbnail and is posted to
 * uiHandler, which adds it to PhotoAdapter; the adapter's own thread decodes cell bitmaps queued
 * by getView. recoverClick saves the selection to a private list file and starts RecoverTask, or
 * opens the subscription screen first. Thresholds, dedup sets and scannedCount are shared across
 * these threads.
 */
package nfrt.recoverfree;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import base.BaseActivity;
import billing.AcknowledgeParams;
import billing.ConnectionListener;
import billing.PurchaseQueryListener;
import billing.PurchaseUpdateListener;
import billing.SkuQueryListener;
import media.DirectoryAdapter;
import media.MediaUtils;
import media.PhotoCell;
import media.PhotoInfo;
import util.AppSetup;
import util.AppState;
import util.DialogHelper;
import util.LogUtil;
import util.Prefs;
import util.RateHelper;
import util.RemoteConfig;

public class RootScanActivity extends BaseActivity {

    private BillingClient billingClient;
    private boolean hasSubscription = false;
    String subscriptionSku = "year1";
    /**
     * Static; written only from the sku query run after remote config loads, taking the first
     * returned detail's b().
     */
    public static String price = null;
    Context appContext;
    private Thread scanThread=null;
    private long lastRecoverClickTime = 0;
    /**
     * List file name of the most recently started restore, set in recoverClick.
     */
    public static String pendingListName;

    private Timer refreshTimer;
    private GridView photoGrid = null;
    private PhotoAdapter photoAdapter=null;
    /**
     * Kept current by the scroll listener; getView uses it to leave the cell at position 0
     * untouched while the grid is scrolled away from the top.
     */
    private boolean gridAtTop=true;
    /**
     * These four limits are read from remote config at the start of each scan; maxJpgSize also
     * sizes the pass-two buffer (twice its value) and every JPEG decode window.
     */
    private int minJpgSide;
    private int maxPixelArea;
    private int minJpgSize;
    private int maxJpgSize;
    private ArrayList<PhotoInfo> selectedPhotos;

    /**
     * Lives in the public Downloads folder; RecoverTask creates it after a batch, and recoverClick
     * reads it.
     */
    File doneMarkerFile;
    File restoreDir;

    /**
     * Static and null when no writable cache directory was found; the thumbnail loaders then
     * return null without touching disk.
     */
    private static File cacheDir;


    /**
     * Dedup keys shared by both scan passes and scanVideoFile; a new set is made at the start of
     * each scan, so duplicates are only dropped within one run.
     */
    HashSet<Integer> seenContentHashes;
    HashSet<Integer> seenSizeHashes;
    /**
     * Counts media-scanner callbacks for the current restore; RecoverTask zeroes it and
     * ScanCompletedListener increments it.
     */
    int scannedCount;

    /**
     * Handler that receives posts from the timer, scan and image threads and runs them on the main
     * thread: 335 updates progress, 336 appends a found item, 337 sets a decoded cell bitmap, 338
     * ends a restore and 339 ends the media scan. Every exception is swallowed, so a bad message
     * changes nothing.
     */
    Handler uiHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
        try {
            if (msg.what == 335) {
                // The timer that posts 335 is started only after scanThread is assigned in
                // initPhotoGrid, so it is non-null here.
                if (!scanThread.isAlive()) {
                    String s = getString(R.string.ScanCompleted);
                    ((TextView) findViewById(R.id.scanedText)).setText(s);
                    photoGrid.setVerticalScrollBarEnabled(true);
                } else {
                    String s = getString(R.string.progress);
                    // Gives 0 to 7 dots cycling with the clock, e.g. 21500 ms past a multiple of
                    // 8000 ends in 5500 and adds 5 dots.
                    long l = System.currentTimeMillis() % 8000 / 1000;
                    for (long i = 0; i < l; i++)
                        s += ".";

                    ((TextView) findViewById(R.id.scanedText)).setText(s);
                }

                // The count label changes only once the adapter holds at least one item.
                if (photoAdapter.getCount() > 0)
                    ((TextView) findViewById(R.id.photoText)).setText("" + photoAdapter.getCount());
            } else if (msg.what == 336) {
                PhotoInfo p = (PhotoInfo) msg.obj;
                photoAdapter.add(p);
            } else if (msg.what == 337) {
                Object[] objs = (Object[]) msg.obj;
                // a cell reused for another photo meanwhile waits for that photo's bitmap
                if (((PhotoCell) objs[0]).position == (int) objs[2])
                    ((PhotoCell) objs[0]).setImageBitmap((Bitmap) objs[1]);
            } else if (msg.what == 338) {
                Toast.makeText(appContext, (String) msg.obj, Toast.LENGTH_LONG).show();

                refreshButtons();
                pictureClick(null);
            } else if (msg.what == 339) {

                // The toast is left out on API 24 and 25.
                if(Build.VERSION.SDK_INT != Build.VERSION_CODES.N && Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1)
                    Toast.makeText(appContext, "Restored to #Recovered photos#", Toast.LENGTH_SHORT).show();
            }

            super.handleMessage(msg);
        } catch (Throwable e) {
        }
    }
};

    /**
     * Code 13 comes from onCreate and 23 from the scan button; both start the grid and scan when
     * granted. A denial arrives negated, so -13 closes the screen while -23 does nothing.
     */
    private void handlePermissionResult(int requestCode) {
        switch (requestCode) {
            case 13:
            case 23:
                initPhotoGrid();
                break;
            case -13:
                finish();
                break;
        }
    }

    /**
     * Launches billing for the first sku detail only when billingResult.b() is 0 and the list is
     * non-empty; otherwise it does nothing.
     */
    private void launchBillingFlow(BillingResult billingResult, List<SkuDetails> skuDetailsList)
    {
        if (billingResult.b() == 0) {
            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                BillingFlowParams flowParams = BillingFlowParams.b()
                        .setSkuDetails(skuDetailsList.get(0)).a();
                BillingResult responseCode = billingClient.launchBillingFlow(RootScanActivity.this, flowParams);
                LogUtil.info("launchBillingFlow:" + responseCode.b() + responseCode.toString() + responseCode.a());
            }
        }
    }

    /**
     * Both arguments are ignored; a fresh subscription query decides the state. Any purchase whose
     * b() is 1 sets hasSubscription, which is never cleared here, and one whose f() is false is
     * acknowledged with a token from c().
     */
    private void queryPurchases(BillingResult billingResult, List<Purchase> list ){
        billingClient.queryPurchasesAsync("subs", new PurchaseQueryListener() {
                    @Override
                    public void onPurchasesQueried(BillingResult billingResult, List<Purchase> purchases) {
                        for (Purchase purchase : purchases) {
                            String sku = purchase.e().get(0);
                            LogUtil.debug("Purchase Item",purchase);
                            if (purchase.b() == 1) {
                                hasSubscription = true;
                                if (!purchase.f()) {
                                    AcknowledgeParams acknowledgePurchaseParams =
                                            AcknowledgeParams.newBuilder()
                                                    .setToken(purchase.c())
                                                    .build();
                                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, this::onAcknowledgePurchaseResponse);
                                }
                            }
                        }
                    }

                    private void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        LogUtil.info("onAcknowledgePurchaseResponse, ",billingResult.b());
                    }

                }
        );
    }

    private int thumbSize=0;
    /**
     * Makes a 96-pixel square thumbnail for a restored file and stores it as "cnd" plus the path's
     * hash code, the name loadCachedThumbnail reads back. Only ".jpg" is decoded as an image;
     * every other extension, ".png" included, goes through MediaMetadataRetriever. It returns true
     * even when nothing decoded, false only on an exception.
     */
    final boolean writeThumbnail(String sourcePath, String extName, long offset) {
        Bitmap bitmap = null;
        int required_size = 96;
        try {
            if (extName.equals(".jpg")) {
                FileInputStream in = new FileInputStream(sourcePath);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The first argument is 96 / 2 = 48, paired with the screen-derived thumbSize.
                opts.inSampleSize = MediaUtils.calcSampleSize(Math.max(required_size, required_size) / 2, thumbSize);
                // RecoverTask always passes 0, so no bytes are skipped for restored files.
                if (offset >= 0) in.skip(offset);
                bitmap = BitmapFactory.decodeStream(in, null, opts);
                in.close();
            } else {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(sourcePath);
                bitmap = retriever.getFrameAtTime();
                retriever.release();
            }

            if (null != bitmap) {

                Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, required_size, required_size);
                bitmap.recycle();
                File outFile = new File(cacheDir, "cnd" + sourcePath.hashCode());
                FileOutputStream out = new FileOutputStream(outFile);
                // WEBP is used on API 14 and later, JPEG before, both at quality 85.
                thumb.compress(
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG,
                        85,
                        out);
                thumb.recycle();

                out.close();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }


    /**
     * Carves JPEG images out of an arbitrary file with a sliding window over a buffer of 2 *
     * maxJpgSize bytes. Each round moves the last chunk to the lower half and reads the next into
     * the upper half, so every start position in the lower half has up to maxJpgSize following
     * bytes to decode. Found images go to the grid with their file offset and length, deduplicated
     * by content hash.
     */
    private void scanJpegStream(File sFile, byte[] buffer, HashSet<Integer> seenContentHashes) throws IOException {
        try (FileInputStream file = new FileInputStream(sFile)) {

            // index is the file offset of buffer[0]; starting at -maxJpgSize makes it 0 after the
            // first shift, e.g. with 8 MiB chunks the second chunk's bytes sit at index 8388608.
            long index = 0 - maxJpgSize;

            int j = file.read(buffer, maxJpgSize, maxJpgSize);

            // an "ftyp" box at offset 4 marks an MP4/3GP container
            if (buffer[maxJpgSize + 4] == 'f' && buffer[maxJpgSize + 5] == 't' && buffer[maxJpgSize + 6] == 'y') {
                if (buffer[maxJpgSize + 7] == 'p') {
                    scanVideoFile(sFile.getAbsolutePath());
                }
            }
            while (j > 0) {
                // Moves the chunk just read into the lower half before the next read fills the
                // upper half, so a JPEG starting near the end of one chunk can run on into the
                // next.
                System.arraycopy(buffer, maxJpgSize, buffer, 0, j);
                index += maxJpgSize;
                int count = j;
                j = file.read(buffer, maxJpgSize, maxJpgSize);

                // Only start positions within the bytes read in this round are tried; the upper
                // half serves as look-ahead.
                for (int i = 0; i < count; i = i + 1) {
                    // JPEG start-of-image marker
                    if (buffer[i] == (byte) 0x0FF && buffer[i + 1] == (byte) 0xD8 && buffer[i + 2] == (byte) 0x0FF) {
                        try {
                            BitmapFactory.Options dims = new BitmapFactory.Options();
                            dims.inJustDecodeBounds = true;
                            // Bounds-only decode over the maxJpgSize-byte window starting at i,
                            // giving the dimensions without pixel data.
                            Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, i, maxJpgSize, dims);
                            if (null != bitmap) {
                                bitmap.recycle();
                            }
                            // Same filter as pass one: area below maxPixelArea and both sides at
                            // least minJpgSide, so with the default 256 a 255 x 4000 image is
                            // dropped.
                            if (dims.outWidth * dims.outHeight < maxPixelArea && dims.outWidth >= minJpgSide && dims.outHeight >= minJpgSide) {
                                BitmapFactory.Options opts = new BitmapFactory.Options();
                                opts.inSampleSize = MediaUtils.calcSampleSize(Math.max(dims.outWidth, dims.outHeight) / 2, thumbSize);
                                ByteArrayInputStream bais = new ByteArrayInputStream(buffer, i, maxJpgSize);
                                // Decoding through a stream lets bais.available() show how many
                                // window bytes the decoder consumed.
                                bitmap = BitmapFactory.decodeStream(bais, null, opts);
                                if (null != bitmap) {
                                    bitmap.recycle();
                                    // search backwards from where decoding stopped for the end-of-image marker
                                    int end = maxJpgSize + i - bais.available() - 2;
                                    for (int m = end; m > i; m = m - 1) {
                                        if (buffer[m] == (byte) 0x0FF && buffer[m + 1] == (byte) 0x0D9) {
                                            // Length includes the two marker bytes: a marker at m
                                            // = 50096 with i = 100 gives 2 + 50096 - 100 = 49998.
                                            int jpgLen = 2 + m - i;
                                            // Decoding exactly that slice confirms the carved
                                            // range is a usable image before it is listed.
                                            Bitmap bitmap1 = BitmapFactory.decodeByteArray(buffer, i, jpgLen, opts);
                                            if (bitmap1 != null){
                                                Integer contentHash = MediaUtils.hashBytes(buffer, i, jpgLen);

                                                if (!seenContentHashes.contains(contentHash)) {
                                                    seenContentHashes.add(contentHash);
                                                    PhotoInfo p;
                                                    // The offset is absolute in the file (index + i),
                                                    // which RecoverTask and loadBitmap use to reread the
                                                    // slice.
                                                    p = (new PhotoInfo(sFile.getAbsolutePath(), dims.outWidth, dims.outHeight, index + i, jpgLen));
                                                    saveThumbnail(p, null);
                                                    bitmap1.recycle();

                                                    Message.obtain(uiHandler, 336, p).sendToTarget();
                                                }
                                            }

                                            // Only the last end marker before the decode stop is
                                            // tried; whether it decodes or not, the backward
                                            // search ends here.
                                            break;
                                        }
                                    }
                                }
                                bais.close();
                            }
                        } catch (OutOfMemoryError e) {
                            // Out of memory on one candidate only skips it; the search continues
                            // at the next byte.
                            System.gc();
                        } catch (Throwable e) {
                        }
                    }
                }
            }

        }
    }

    /**
     * Builds the grid and adapter, starts the two-pass scan thread and the one-second progress
     * timer, wires click, long-press and touch handlers, and connects billing to check for an
     * existing subscription. Called after permissions are granted at start or from the scan
     * button.
     */
    private void initPhotoGrid() {
        // a scan that is still running goes on filling the grid
        if (null != scanThread && scanThread.isAlive()) return;
        photoGrid = findViewById(R.id.gv);

        photoAdapter = new PhotoAdapter(getBaseContext(), R.id.gv);
        photoGrid.setAdapter(photoAdapter);

        photoGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                gridAtTop = (firstVisibleItem == 0);
            }
        });

        refreshButtons();


        // Runs the whole scan; every per-file and per-directory failure is caught so the walk
        // continues.
        scanThread = (new Thread(new Runnable() {
            @Override
            public void run() {

                minJpgSide = RemoteConfig.getInt("MinJpgSide",256);
                // Key names are used as they stand; defaults are 256 pixels, 6496 * 6768 pixels, 8
                // KiB and 8 MiB.
                maxPixelArea = RemoteConfig.getInt("MaxJpgSideSide",6496 * 6768);
                minJpgSize = RemoteConfig.getInt("MinJpgSize",8 * 1024);
                maxJpgSize = RemoteConfig.getInt("MaxJpgSize",8 * 1024 * 1024);

                seenSizeHashes = new HashSet<>();
                seenContentHashes = new HashSet<>();

                // A stack makes the walk depth-first; each pass pops until empty, so roots are
                // pushed again before pass two.
                Stack<String> dirQueue = new Stack<>();
                String[] stExternal = null;
                try {
                    // getVolumePaths is reached by reflection to list every storage volume; if
                    // that fails only the primary external directory is scanned, and if that fails
                    // too the scan ends with nothing found.
                    StorageManager mSM = (StorageManager) getBaseContext().getSystemService(Context.STORAGE_SERVICE);
                    Method getVolumePathsMethod = mSM.getClass().getMethod("getVolumePaths");
                    stExternal = (String[]) getVolumePathsMethod.invoke(mSM);
                } catch (Exception ex) {
                    try {
                        String exDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                        stExternal = new String[]{exDir};

                    } catch (Exception ex2) {
                    }
                }

                if (null != stExternal) {
                    for (String name : stExternal) {
                        dirQueue.push(name);
                    }
                }

                // first pass: regular media files
                while (!dirQueue.empty()) {
                    String dir = dirQueue.pop();
                    try {
                        // listFiles returns null for unreadable directories; the resulting
                        // exception is caught below and that directory is skipped.
                        File[] dirFiles = new File(dir).listFiles();
                        for (File f : dirFiles) {
                            try {
                                if (f.canRead()) {
                                    // The size test is strict, so a file of exactly 8192 bytes is
                                    // skipped under the default.
                                    if (f.isFile() && f.length() > minJpgSize) {
                                        String name = f.getAbsolutePath();
                                        int ptIndex = name.lastIndexOf('.');
                                        // The dot must exist and not be the last character, so
                                        // "photo" and "photo." are both skipped in both passes.
                                        if (ptIndex > -1 && ptIndex < (name.length() - 1)) {
                                            String extName = name.substring(ptIndex + 1).toLowerCase();
                                            if (extName.equals("jpg") || extName.equals("jpeg") || extName.equals("png")
                                                    || extName.equals("gif") || extName.equals("bmp") || extName.equals("tif") || extName.equals("tiff")) {
                                                BitmapFactory.Options dims = new BitmapFactory.Options();
                                                dims.inJustDecodeBounds = true;
                                                Bitmap bitmap1 = BitmapFactory.decodeFile(name, dims);
                                                if (null != bitmap1) {
                                                    bitmap1.recycle();
                                                }

                                                if (dims.outWidth * dims.outHeight < maxPixelArea && dims.outWidth >= minJpgSide && dims.outHeight >= minJpgSide) {
                                                    // Both keys must be unseen; the size key adds the
                                                    // length, truncated to int, to the path's hash code.
                                                    Integer sizeHash = (name.hashCode() + (int) f.length());
                                                    Integer contentHash = MediaUtils.hashFile(name);
                                                    if (!seenSizeHashes.contains(sizeHash) && !seenContentHashes.contains(contentHash)) {
                                                        PhotoInfo p;
                                                        p = (new PhotoInfo(name, dims.outWidth, dims.outHeight));
                                                        seenSizeHashes.add(sizeHash);
                                                        seenContentHashes.add(contentHash);
                                                        saveThumbnail(p, null);
                                                        Message.obtain(uiHandler, 336, p).sendToTarget();
                                                    }
                                                }
                                            } else if (extName.equals("3gp") || extName.equals("mp4") || extName.equals("avi")) {

                                                scanVideoFile(name);
                                            }
                                        }
                                    } else if (f.isDirectory()) {
                                        // The thumbnail cache is not listed as photos in pass one;
                                        // pass two has no such check.
                                        if (null != cacheDir && f.equals(cacheDir)) continue;
                                        dirQueue.push(f.getAbsolutePath());
                                    }
                                }
                            } catch (Exception e) {
                            } catch (OutOfMemoryError e) {
                                System.gc();
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                if (null != stExternal) {
                    for (String name : stExternal) {
                        dirQueue.push(name);
                    }
                }
                // second pass: look for embedded JPEG data inside other files
                try {
                    // Allocated once for the whole pass, 16 MiB under the default; running out of
                    // memory here ends pass two through the outer catch.
                    byte[] buffer = new byte[maxJpgSize * 2];
                    while (!dirQueue.empty()) {
                        String dir = dirQueue.pop();
                        try {
                            File[] dirFiles = new File(dir).listFiles();
                            for (File f : dirFiles) {
                                try {
                                    if (f.canRead()) {
                                        if (f.isFile() && f.length() > minJpgSize) {
                                            String name = f.getAbsolutePath();
                                            int ptIndex = name.lastIndexOf('.');
                                            if (ptIndex > -1 && ptIndex < (name.length() - 1)) {
                                                String extName = name.substring(ptIndex + 1).toLowerCase();
                                                // Extensions already handled in pass one fall into
                                                // the empty branch; every other extension is
                                                // byte-searched.
                                                if (extName.equals("jpg") || extName.equals("jpeg") || extName.equals("png")
                                                        || extName.equals("gif") || extName.equals("bmp") || extName.equals("tif")
                                                        || extName.equals("tiff") || extName.equals("mp4") || extName.equals("3gp")
                                                        || extName.equals("avi")) {
                                                } else {
                                                    scanJpegStream(f, buffer, seenContentHashes);
                                                }
                                            }
                                        } else if (f.isDirectory()) {
                                            dirQueue.push(f.getAbsolutePath());
                                        }
                                    }
                                } catch (OutOfMemoryError e) {
                                    System.gc();
                                } catch (Exception e) {
                                }
                            }
                        } catch (Throwable e) {
                        }
                    }
                } catch (Throwable e) {
                }

            }
        }));
        // A low-priority daemon thread, so it yields to the UI and does not keep the process
        // alive.
        scanThread.setPriority(Thread.MIN_PRIORITY);
        scanThread.setDaemon(true);

        scanThread.start();

        // initPhotoGrid can run again from the scan button once a scan has ended, so any earlier
        // timer is stopped first.
        if (null != refreshTimer) refreshTimer.cancel();
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 335;
                uiHandler.sendMessage(msg);
            }
        }, 0, 1000);
        photoGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id) {

                (findViewById(R.id.longPressText)).setVisibility(View.GONE);

                PhotoCell imgView = (PhotoCell) arg1;


                // Opens the full-size view with the cell's item fields, including offset and
                // length for carved images.
                Intent intent = new Intent(RootScanActivity.this, FullImage.class);

                intent.putExtra("filename", imgView.photo.path);
                intent.putExtra("width", imgView.photo.width);
                intent.putExtra("height", imgView.photo.height);
                intent.putExtra("offset", imgView.photo.offset);
                intent.putExtra("len", imgView.photo.length);
                intent.putExtra("duration", imgView.photo.duration);


                startActivity(intent);

                return true;
            }
        });

        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The Recover label gets the checked count in brackets, e.g. "(3)", and loses it
                // when nothing is checked.
                String btnString = "" + RootScanActivity.this.getText(R.string.Recover);
                if (photoGrid.getCheckedItemCount() > 0) {
                    btnString += "(" + photoGrid.getCheckedItemCount() + ")";
                }
                ((Button) (findViewById(R.id.recoverButton))).setText(btnString);
            }
        });
        photoGrid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                int action = ev.getAction();
                if (action == MotionEvent.ACTION_MOVE) {
                    int last = photoGrid.getLastVisiblePosition();

                    // With 50 items the scrollbar shows while the last visible position is at most
                    // 48 and hides at 49.
                    int photoNumbers = (photoAdapter.getCount() - 2);
                    if (last <= photoNumbers) {
                        photoGrid.setVerticalScrollBarEnabled(true);
                    } else {
                        photoGrid.setVerticalScrollBarEnabled(false);
                    }
                }

                if (action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_OUTSIDE
                        || action == MotionEvent.ACTION_CANCEL
                ) {
                    // Lifting or cancelling a touch closes a preview opened by long press and
                    // consumes the event.
                    if (null != FullImage.instance) {
                        FullImage.instance.finish();
                        FullImage.instance = null;
                        return true;
                    }
                }
                return false;
            }
        });

        // Purchase updates ignore their arguments and rerun the subscription query.
        PurchaseUpdateListener purchaseListener = (billingResult, purchases) -> queryPurchases(billingResult,purchases);

        billingClient = BillingClient.newBuilder(this)
                .setListener(purchaseListener)
                .b()
                .a();
        billingClient.startConnection(new ConnectionListener() {
            @Override
            public void onDisconnected() {
                LogUtil.debug("onBillingServiceDisconnected");
            }

            @Override
            public void onSetupFinished(BillingResult billingResult) {
                LogUtil.info("onBillingSetupFinished", billingResult.b());
                if (billingResult.b() == 0) {

                    // Runs the same query once the connection is set up, so an existing
                    // subscription sets hasSubscription.
                    purchaseListener.onPurchasesUpdated(billingResult,null);
                }
            }
        });
    }


    /**
     * Reads back the list written by savePhotoList from app-private storage; a missing file gives
     * null, other read or class errors propagate to the caller.
     */
    final ArrayList<PhotoInfo> loadPhotoList(String sourceName) throws IOException,          ClassNotFoundException {
        try {
            ArrayList<PhotoInfo> al;
            FileInputStream fis = openFileInput(sourceName);
            ObjectInputStream ois = new ObjectInputStream(fis);
            al = (ArrayList<PhotoInfo>) ois.readObject();
            ois.close();
            fis.close();
            return al;
        } catch (FileNotFoundException e) {
        }
        return null;
    }

    /**
     * Writes a thumbSize-square thumbnail to cacheDir under p.getCacheName(), the name
     * loadThumbnailFile reads. A supplied bitmap is used as is; otherwise a still (duration at
     * most 0) is decoded from the file or a video frame is grabbed. It returns true even when
     * nothing decoded, false only on an exception.
     */
    private boolean saveThumbnail(PhotoInfo p, Bitmap bitmap) {
        try {
            Bitmap source = bitmap;

            if (null == source) {
                if (p.duration <= 0) {
                    FileInputStream in = new FileInputStream(p.path);
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inSampleSize = MediaUtils.calcSampleSize(Math.max(p.width, p.height) / 2, thumbSize);
                    // A non-negative offset starts the decode at the carved image inside its
                    // container file.
                    if (p.offset >= 0) in.skip(p.offset);
                    source = BitmapFactory.decodeStream(in, null, opts);
                    in.close();
                } else {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(p.path);
                    source = retriever.getFrameAtTime();
                    retriever.release();
                }
            }

            if (null != source) {
                Bitmap thumb = ThumbnailUtils.extractThumbnail(source, thumbSize, thumbSize);
                // only recycle bitmaps loaded here; a passed-in bitmap belongs to the caller
                if (null == bitmap) {
                    source.recycle();
                }
                File outFile = new File(cacheDir, p.getCacheName());
                FileOutputStream out = new FileOutputStream(outFile);
                thumb.compress(
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG,
                        85,
                        out);
                thumb.recycle();

                out.close();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The name carries the time and item count, e.g. three items give "prw" followed by the
     * milliseconds and "_3"; the file is private to the app.
     */
    private String savePhotoList(ArrayList<PhotoInfo> photoList) throws IOException {
        String fileName = "prw" + System.currentTimeMillis() + "_" + photoList.size();
        FileOutputStream f = openFileOutput(fileName, Context.MODE_PRIVATE);
        ObjectOutputStream o = new ObjectOutputStream(f);
        o.writeObject(photoList);
        o.close();
        f.close();

        return fileName;
    }


    /**
     * Asks only for permissions not yet granted; when all are held, the result handler runs at
     * once with the positive code.
     */
    private void requestPermissions(int requestCode, String[] permissions) {
        List<String> needRequestPermissionList = new ArrayList<String>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissionList.add(p);
            }
        }

        if (needRequestPermissionList.size() > 0) {
            ActivityCompat.requestPermissions(this, needRequestPermissionList.toArray(new String[needRequestPermissionList.size()]), requestCode);
        } else {
            handlePermissionResult(requestCode);
        }
    }


    /**
     * Counts restoreDir entries on a worker thread, then on the UI thread shows that count on the
     * picture button. The rate button shows only when there are restored files, no subscription
     * and the "subClick" preference is unset.
     */
    private void refreshButtons() {

        Executors.defaultThreadFactory().newThread(new Runnable() {
            @Override
            public void run() {
                int k = 0;
                try {
                    if (restoreDir.exists()) {
                        String[] list = restoreDir.list();
                        k = list != null ? list.length : 0;
                    }
                } catch (Exception e) {
                }
                int pSize = k;
                runOnUiThread(new Runnable() {


                    @Override
                    public void run() {
                        Button b = findViewById(R.id.pictureButton);
                        if (pSize > 0) {
                            b.setVisibility(View.VISIBLE);
                            b.setText("" + pSize);
                        } else {
                            b.setVisibility(View.INVISIBLE);
                        }

                        Button rb = findViewById(R.id.rateButton);
                        if (pSize > 0 && !hasSubscription && (!Prefs.getBoolean("subClick"))) {
                            rb.setVisibility(View.VISIBLE);
                        } else {
                            rb.setVisibility(View.INVISIBLE);
                        }

                    }
                });

            }
        }).start();
    }

    private void startRestore(String listName) {

        Thread thread = new Thread(new RecoverTask(this, listName));
        thread.start();

    }

    /**
     * Lists a video after the same two dedup keys as pass one, but only if metadata reports a
     * video track as "yes", "true" or "t", duration, width and height parse as positive, and a
     * frame can be grabbed. Keys are recorded only on success, so a rejected file can be tried
     * again by a later call.
     */
    private void scanVideoFile(String videoName) throws IOException {
        Integer sizeHash = videoName.hashCode() + (int) (new File(videoName).length());
        Integer contentHash = MediaUtils.hashFile(videoName);

        if (!seenSizeHashes.contains(sizeHash) && !seenContentHashes.contains(contentHash)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(videoName);


                String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                if (null != hasVideo) {
                    hasVideo = hasVideo.toLowerCase();
                    if (hasVideo.equals("yes") || hasVideo.equals("true") || hasVideo.equals("t")) {

                        String strDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        String strWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        String strHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        // Any missing value skips the file; a non-numeric value throws and is
                        // caught below.
                        if (strDuration != null && strWidth != null && strHeight != null) {

                            int duration = Integer.parseInt(strDuration);
                            int width = Integer.parseInt(strWidth);
                            int height = Integer.parseInt(strHeight);
                            if (duration > 0 && width > 0 && height > 0) {
                                Bitmap bitmap = retriever.getFrameAtTime();
                                if (null != bitmap) {
                                    PhotoInfo p = (new PhotoInfo(videoName, width, height, duration));
                                    seenSizeHashes.add(sizeHash);
                                    seenContentHashes.add(contentHash);
                                    saveThumbnail(p, bitmap);
                                    bitmap.recycle();
                                    Message.obtain(uiHandler, 336, p).sendToTarget();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            // Released after the try, so it is freed whether or not listing succeeded.
            retriever.release();
        }
    }

    /**
     * Returns the cached thumbnail written by saveThumbnail, or null if there is no cache
     * directory or no readable file.
     */
    private Bitmap loadThumbnailFile(PhotoInfo p) {
        Bitmap b = null;
        if (null != cacheDir) {
            try {
                File cn = new File(cacheDir, p.getCacheName());
                if (cn.exists() && cn.canRead()) {
                    b = BitmapFactory.decodeFile(cn.getAbsolutePath());
                }
            } catch (Throwable e) {
            }
        }
        return b;
    }

    /**
     * Static lookup by the "cnd" plus path-hash naming that writeThumbnail uses for restored
     * files.
     */
    static public Bitmap loadCachedThumbnail(String fileName) {
        Bitmap b = null;
        if (null != cacheDir) {
            try {
                File cn = new File(cacheDir, "cnd" + fileName.hashCode());
                if (cn.exists() && cn.canRead()) {
                    b = BitmapFactory.decodeFile(cn.getAbsolutePath());
                }
            } catch (Exception e) {
            }
        }
        return b;
    }

    /**
     * Prefers external cache storage and falls back to internal; the chosen directory must exist
     * as a readable and writable directory, or cacheDir becomes null.
     */
    public void initCacheDir() {
        File cfd = getExternalCacheDir();
        if (null == cfd) {
            cfd = getCacheDir();
        }

        if (null != cfd) {
            if (!cfd.exists()) cfd.mkdirs();
            if (cfd.exists() && cfd.isDirectory() && cfd.canWrite() && cfd.canRead()) {
                cacheDir = cfd;
                return;
            }
        }
        cacheDir = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 324 is the subscription screen opened by recoverClick; only result 3358 with a
        // billing client present continues. The selection is saved again and the subscription
        // product is queried, with its first detail passed to launchBillingFlow.
        if (requestCode == 324 && resultCode == 3358 && null != this.billingClient) {
            try {
                savePhotoList(selectedPhotos);

                if (getPackageName().equals("nfrt.recoverfree")) {
                    subscriptionSku = "y1t";
                }
                SkuDetailsParams params = SkuDetailsParams.c()
                        .setSkusList(Arrays.asList(subscriptionSku))
                        .setType("subs")
                        .a();

                billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> launchBillingFlow(billingResult, skuDetailsList));

            } catch (Throwable e) {
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initCacheDir();



        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Thumbnails are 72 density-independent pixels square, e.g. 216 pixels at density 3.0.
        thumbSize = (int) (metrics.density * 72.0f);

        MediaUtils.init(this);

        appContext = this;


        AppSetup.init(this);


        try {
            try {
                getPackageManager().getPackageInfo("com.android.vending", 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            TimeZone.getDefault().getRawOffset();
        } catch (Throwable a) {
        }

        doneMarkerFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/prfb.txt");
        File fpyf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/prfbpy.txt");
        // Restores go to "#Recovered File#" on primary external storage; RecoverTask, the picture
        // dialog and refreshButtons all read this directory.
        restoreDir = new File(Environment.getExternalStorageDirectory(),
                "#Recovered File#");

        // Once remote config loads, a "MinVer" above the installed version code shows a message
        // and exits; the default -1 never does. It then reads the product id and builds a second
        // billing client into the same field initPhotoGrid sets, so whichever assignment runs last
        // serves onActivityResult.
        RemoteConfig.load("https://config.example/RecoverFreeNew.txt",new Runnable() {
            @Override
            public void run() {
                try{
                    int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

                    int minVer = RemoteConfig.getInt("MinVer",-1);

                    if(minVer > versionCode){
                        DialogHelper.showMessage(RootScanActivity.this ,R.string.version_low, new Runnable() {
                            @Override
                            public void run() {
                                AppState.exit();
                                finish();
                            }
                        });
                    }

                    subscriptionSku = RemoteConfig.getString("subscribe1y","year1");

                    billingClient = BillingClient.newBuilder(appContext)
                            .b()
                            .setListener(new PurchaseUpdateListener() {
                                @Override
                                public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

                                }
                            })
                            .a();
                    billingClient.startConnection(new ConnectionListener() {
                        @Override
                        public void onDisconnected() {

                        }

                        @Override
                        public void onSetupFinished(BillingResult billingResult) {
                            int responseCode = billingResult.b();
                            if (responseCode == 0) {


                                List<String> skuList = new ArrayList<>();
                                skuList.add(subscriptionSku);

                                SkuDetailsParams.Builder params = SkuDetailsParams.c();
                                params.setSkusList(skuList).setType("subs");
                                billingClient.querySkuDetailsAsync(params.a(), new SkuQueryListener() {
                                    @Override
                                    public void onSkuDetails(BillingResult billingResult, List<SkuDetails> list) {
                                        // An empty or null list leaves price unchanged.
                                        if( null == list || list.size() < 1)return;
                                        price = list.get(0).b();
                                    }
                                });
                            }
                        }
                    });

                }catch (Throwable a){LogUtil.error(a);}

            }
        });
        setContentView(R.layout.root_scan_activity);


        findViewById(R.id.helpButton).setVisibility(View.GONE);

        // Granting starts the scan through handlePermissionResult(13); a denial closes the screen.
        requestPermissions(13, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});

        MediaUtils.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the timer is stopped; the scan and image threads are daemons, and the image thread
        // ends itself once the activity is destroyed.
        if (null != refreshTimer) refreshTimer.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // One denied permission is enough to report the negated code; an empty result array, as
        // for a cancelled request, is treated as denial too.
        if (grantResults != null && grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {

                    handlePermissionResult(-requestCode);

                    return;
                }
            }
            handlePermissionResult(requestCode);
            return;
        }
        handlePermissionResult(-requestCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }



    /**
     * Grid adapter whose getView only queues cells; a background thread pops them, decodes a
     * bitmap and posts it with the cell's position captured before decoding, so the handler can
     * drop results for cells reused meanwhile. pendingCells is shared by the UI and image threads.
     */
    public class PhotoAdapter extends ArrayAdapter<PhotoInfo> {

        private int columnCount = -1;
        private Context context;
        public int cellSize = 0;
        private Stack<PhotoCell> pendingCells = new Stack<>();

        /**
         * Tries the cached thumbnail first. Otherwise a still is decoded in RGB_565, from the
         * whole file or from its carved slice, sampled against cellSize; a video's first frame is
         * cropped to cellSize. Any failure returns null, and then the cell keeps no image.
         */
        public Bitmap loadBitmap(PhotoCell cell) {
            Bitmap b = null;
            try {
                PhotoInfo p = photoAdapter.getItem(cell.position);
                b = loadThumbnailFile(p);
                if (null == b) {
                    if (p.duration <= 0) {

                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inPreferredConfig = Bitmap.Config.RGB_565;
                        // Unlike the thumbnail writers this passes the full longer side, not half
                        // of it.
                        opts.inSampleSize = MediaUtils.calcSampleSize(Math.max(p.width, p.height) /  1, cellSize);


                        if (p.offset < 0) {
                            b = BitmapFactory.decodeFile(p.path, opts);
                        } else {
                            FileInputStream in = new FileInputStream(p.path);
                            // Reads exactly length bytes of the carved image after skipping to its
                            // offset.
                            in.skip(p.offset);
                            byte[] jpeg = new byte[p.length];
                            in.read(jpeg, 0, jpeg.length);
                            in.close();
                            b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);
                        }
                    } else {
                        b = loadThumbnailFile(p);
                        if (null == b) {
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            retriever.setDataSource(p.path);
                            Bitmap frame0 = retriever.getFrameAtTime();
                            retriever.release();
                            b = ThumbnailUtils.extractThumbnail(frame0, cellSize, cellSize);
                            frame0.recycle();
                        }
                    }
                }
            } catch (Throwable a) {
            }
            return b;
        }

        public PhotoAdapter(Context context, int ResourceId) {
            super(context, ResourceId);
            this.context = context;
            Thread imageThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            // Polls every 10 ms while idle; the destroyed check runs only here, so
                            // a queued cell is still decoded first.
                            while (pendingCells.size() <= 0) {
                                if (isDestroyed()) return;
                                Thread.sleep(10);
                            }

                            // Popping from the stack serves the most recently queued cells first,
                            // so cells just scrolled into view load before older ones.
                            PhotoCell cell = pendingCells.pop();
                            int position = cell.position;
                            Bitmap b = loadBitmap(cell);

                            if (null != b) {
                                Message msg = new Message();
                                msg.what = 337;
                                msg.obj = new Object[]{cell, b, position};
                                uiHandler.sendMessage(msg);
                            }
                            continue;
                        } catch (Throwable a) {
                        }
                    }
                }
            });
            imageThread.setPriority(3);
            imageThread.setDaemon(true);
            imageThread.start();
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhotoCell cell = null;
            try {
                // lay out the grid once its width is known
                if (this.cellSize <= 0 && photoGrid.getWidth() > 0) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    this.cellSize = (int) (metrics.density * 72.0f);
                    double d1 = ((double) photoGrid.getWidth() / metrics.density + 12f) / 84.0f;
                    double d2 = Math.floor(d1);
                    d2 = photoGrid.getWidth() / (d2 + d2 * 6.0f - 1.0f);
                    int d3 = (int) Math.floor(d2);
                    this.cellSize = (int) Math.floor(d2 * 6.0f);
                    this.columnCount = (int) d1;
                    photoGrid.setNumColumns(columnCount);
                    photoGrid.setColumnWidth(cellSize);
                    photoGrid.setHorizontalSpacing(d3);
                    photoGrid.setVerticalSpacing(d3);
                }

                PhotoInfo p = photoAdapter.getItem(position);
                if (convertView == null) {
                    cell = new PhotoCell(context, position, p);
                    cell.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
                    cell.setImageBitmap(null);
                    pendingCells.add(cell);
                    return cell;
                } else {
                    cell = (PhotoCell) convertView;
                    // A reused cell already showing this position is returned without a reload,
                    // and so is position 0 while the grid is not at its top.
                    if (cell.position == position || (position == 0 && !gridAtTop)) {
                        return cell;
                    }
                    cell.position = position;
                    cell.photo = p;
                    cell.setImageBitmap(null);
                    pendingCells.add(cell);
                    return cell;
                }
            } catch (Exception ex) {
            }
            return cell;
        }

    }

    /**
     * Shows a dialog listing the files in restoreDir, filled by a daemon thread, with a button to
     * share them all. Closing the dialog can show a rating prompt.
     */
    public void pictureClick(View view) {
        AlertDialog.Builder imageDialog = new AlertDialog.Builder(this);
        DirectoryAdapter directoryAdapter = new DirectoryAdapter(this, 0, restoreDir, cacheDir);
        imageDialog.setAdapter(directoryAdapter, null);
        imageDialog.setTitle(restoreDir.getName());
        imageDialog.setCancelable(true);
        imageDialog.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

               ArrayList<Uri> files = new ArrayList<>();

                if (null == restoreDir) return;

                File[] list = restoreDir.listFiles();

                if (null == list) return;

                for (File f : list) {
                    try {
                        // API 24 and later share content URIs from the app's FileProvider with a
                        // read grant; earlier versions share plain file URIs.
                        files.add(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                ? FileProvider.getUriForFile(getApplication(), "nfrt.recoverfree.fileprovider", f)
                                : Uri.fromFile(f));
                    } catch (Exception e) {
                    }
                }


                try {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.setType("*/*");
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    startActivity(Intent.createChooser(shareIntent, RootScanActivity.this.getString(R.string.shareTo)));

                }catch (Exception a){
                }

            }
        });
        imageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Clears the adapter's running flag when the dialog is dismissed by cancel.
                directoryAdapter.running = false;
                if (findViewById(R.id.rateButton).getVisibility() == View.VISIBLE) {
                    int cancel = Prefs.getCounter();
                    // Since && binds tighter than ||, this is counter % 5 == 4 and (use count at
                    // least 4 with no rating done, or no rate-later count); counters 4, 9 and 14
                    // qualify, 5 does not.
                    if (cancel % 5 == 4
                            && (Prefs.getInt(Prefs.USE_COUNT) >= 4
                            && Prefs.getInt(Prefs.RATE_DONE) <= 0
                            || Prefs.getInt(Prefs.RATE_LATER) <= 0))
                        RateHelper.show(RootScanActivity.this);
                }
            }
        });

        Thread fillApp = new Thread(new Runnable() {
            @Override
            public void run() {

                if( null == restoreDir ) return;
                File[] dirFiles = restoreDir.listFiles();
                if (null == dirFiles) return;
                for (File f : dirFiles) {
                    try {
                        String name = f.getAbsolutePath();
                        int ptIndex = name.lastIndexOf('.');
                        // Files without an extension are not listed; .3gp and .mp4 entries use the
                        // constructor that takes a duration.
                        if (ptIndex > -1 && ptIndex < (name.length() - 1)) {
                            String extName = name.substring(ptIndex + 1).toLowerCase();
                           if ( ! ( extName.equals("3gp") || extName.equals("mp4") ) ) {
                               directoryAdapter.add(new PhotoInfo(name, 96, 96));
                           } else {
                               directoryAdapter.add(new PhotoInfo(name, 96, 96, 12345678));

                           }
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        });

        fillApp.setDaemon(true);
        fillApp.start();

        // Gives the fill thread about 200 ms before the dialog is created and shown.
        for (int i = 0; i < 5; i++) {
            try {
                Thread.sleep(40);
            } catch (Exception e) {
            }
        }
        AlertDialog dlg = imageDialog.create();
        dlg.show();
    }

    public void rateClick(View view) {
        RateHelper.show(this);
    }

    /**
     * Collects the checked grid items, checks free space and the restore directory, then either
     * starts RecoverTask on a saved list or sends the user to the subscription screen. Every
     * failure is swallowed.
     */
    public void recoverClick(View view) {
        try {

            // Clicks less than 1500 ms after the previous accepted one are ignored.
            if ((System.currentTimeMillis() - lastRecoverClickTime) < 1500) return;

            lastRecoverClickTime = System.currentTimeMillis();


            SparseBooleanArray photos = photoGrid.getCheckedItemPositions();
            selectedPhotos = new ArrayList<PhotoInfo>();
            long totalSize = 0;
            for (int i = 0; i < photos.size(); ++i) {
                try {
                    if (photos.valueAt(i)) {
                        int photoIndex = photos.keyAt(i);
                        // Checked positions beyond the adapter's current count are skipped.
                        if (photoIndex < photoAdapter.getCount()) {
                            PhotoInfo p = photoAdapter.getItem(photoIndex);
                            selectedPhotos.add(p);
                            // Each item is rounded up to whole 4096-byte blocks: lengths 5000 and
                            // 100 count as 8192 and 4096.
                            totalSize += ((p.length / 4096) + 1) * 4096;
                        }
                    }
                } catch (Throwable a) {
                }
            }

            if (selectedPhotos.size() <= 0) {
                MediaUtils.showMessage(this, R.string.selectPhoto);
                return;
            }
            File pathFile = Environment.getExternalStorageDirectory();
            if (!pathFile.exists()) {
                pathFile.mkdirs();
                pathFile.exists();
            }
            // The need is the block total plus 2 MiB, compared with free space on primary external
            // storage and shown in MiB when short.
            long fSize = totalSize + 2 * 1024 * 1024;
            long fSpace = pathFile.getFreeSpace();
            if (fSpace < fSize) {
                MediaUtils.showDialog(this, String.format(appContext.getString(R.string.needSpace), (fSize / 1024 / 1024), pathFile.getAbsolutePath(), (fSpace / 1024 / 1024)), appContext.getString(R.string.storageSpace));
                return;
            }
            if (!restoreDir.exists()) {
                if (!restoreDir.mkdirs()) {
                    MediaUtils.showMessage(this, R.string.makeRestorePathError);
                    return;
                }
            }

            Calendar ucalendar = Calendar.getInstance();
            ucalendar.set(1016, 6, 10);
            for (PhotoInfo pic : selectedPhotos) {
                int duration = pic.duration;
            }



            Calendar gcal = Calendar.getInstance();
            int year = gcal.get( Calendar.YEAR );
            int moth = gcal.get( Calendar.MONTH );
            int day = gcal.get( Calendar.DAY_OF_MONTH );
            boolean sixtyfree = ( (year==2019 && moth ==2 && day<=15) ? true : false);
            RemoteConfig.getBoolean("ChinaPhotoFree",sixtyfree);
            RemoteConfig.getBoolean("ChinaVideoFree",sixtyfree);
            RemoteConfig.getBoolean("InternationalPhotoFree",sixtyfree);
            RemoteConfig.getBoolean("InternationalVideoFree",sixtyfree);

            // val is 2.0 on API 28 and later, 1.0 on 26 and 27, 0.75 on 24 and 25, and 0.125
            // below.
            double val = 0.125;
            if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                val = 2.0;
            } else if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
                val = 1.0;
            } else if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
                val = 0.75;
            } else if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
                val = 0.5;
            } else if(Build.VERSION.SDK_INT >= 221){
                val = 0.25;
            }

            boolean firstFree=RemoteConfig.getBoolean("FirstFree",false);

            int nM = AppState.getUsage();

            // Shrinks as the usage count from AppState grows, e.g. a usage of 7 gives 100.
            int ffTime = 107 - nM;

            int maxUpload = RemoteConfig.getInt("maxUL",56);

            // The restore runs directly only with a subscription, or with "FirstFree" on, no
            // marker file and (int)(ffTime / val) at most maxUpload. With ffTime 100 and the
            // default 56, API 26 gives 100, which opens the subscription screen, while API 28
            // gives 50, which restores.
            if (!hasSubscription
                    && (!firstFree || doneMarkerFile.exists() || (int) (ffTime / val) > maxUpload)
            ) {


                // Setting "subClick" hides the rate button on the next refreshButtons.
                Prefs.putBoolean("subClick", true);
                refreshButtons();
                Intent checkSubscribedIntent = new Intent(this, SubscribeActivity.class);

                startActivityForResult(checkSubscribedIntent, 324);
                return;
            }

            // The list is saved before the task starts because RecoverTask reads it back from the
            // file by name.
            String fileName= savePhotoList(selectedPhotos);
            startRestore(pendingListName = fileName);

        } catch (Throwable b) {
        }

    }

    /**
     * Grant leads to initPhotoGrid, which returns at once while a scan is still running.
     */
    public void startScan_Click(View view) {
        requestPermissions(23, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }
}
