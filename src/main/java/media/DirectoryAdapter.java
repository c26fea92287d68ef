/*
 * Lists PhotoInfo items as rows with a fixed-size thumbnail beside the file name, and decodes
 * thumbnails off the main thread. getView fills or reuses a row, tags its ImageView with the row's
 * item and queues it. One daemon thread, started by the constructor, drains that queue, decodes
 * each bitmap and posts it to the main looper. There the bitmap is applied only if the view still
 * holds the same item.
 */
package media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nfrt.recoverfree.RootScanActivity;

// the recovered files, each row its thumbnail and name
public class DirectoryAdapter extends ArrayAdapter<PhotoInfo> {
    private static final int THUMB_SIZE = 96;
    public volatile boolean running = true;
    private final LinkedBlockingQueue<ImageView> pendingThumbs = new LinkedBlockingQueue<>();

    public DirectoryAdapter(Context context, int resource, File restoreDir, File cacheDir) {
        super(context, resource);
        Handler main = new Handler(Looper.getMainLooper());
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        // The 100 ms timeout lets the loop recheck running even when nothing is
                        // queued.
                        ImageView view = pendingThumbs.poll(100, TimeUnit.MILLISECONDS);
                        if (null == view) continue;
                        // The item is read from the tag at dequeue time, so a view recycled since
                        // it was queued loads its current item.
                        PhotoInfo p = (PhotoInfo) view.getTag();
                        Bitmap b = loadThumbnail(p.path);
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                // A row reused for another item while decoding drops the bitmap,
                                // since its tag no longer matches.
                                if (view.getTag() == p) view.setImageBitmap(b);
                            }
                        });
                    } catch (Throwable e) {
                    }
                }
            }
        });
        loader.setDaemon(true);
        loader.start();
    }

    private static Bitmap loadThumbnail(String path) {
        Bitmap b = RootScanActivity.loadCachedThumbnail(path);
        if (null == b) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            opts.inJustDecodeBounds = false;
            // Example: a 300 by 260 file gives calcSampleSize(300, 96) = 2, so it decodes at 150
            // by 130.
            opts.inSampleSize = MediaUtils.calcSampleSize(Math.max(opts.outWidth, opts.outHeight), THUMB_SIZE);
            b = BitmapFactory.decodeFile(path, opts);
        }
        return b;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (null == row) {
            row = new LinearLayout(getContext());
            row.addView(new ImageView(getContext()), new LinearLayout.LayoutParams(THUMB_SIZE, THUMB_SIZE));
            row.addView(new TextView(getContext()));
        }
        PhotoInfo p = getItem(position);
        ImageView thumb = (ImageView) row.getChildAt(0);
        // Clearing first keeps a reused row from showing the previous item's thumbnail until the
        // new one arrives.
        thumb.setImageBitmap(null);
        thumb.setTag(p);
        ((TextView) row.getChildAt(1)).setText(new File(p.path).getName());
        pendingThumbs.add(thumb);
        return row;
    }
}
