/*
 * Full-screen preview started with extras that name a file and optionally give an offset, length,
 * size and duration. It decodes once in onCreate and shows the result in a bare ImageView. A
 * static field exposes the live preview so other code can reach it.
 */
package nfrt.recoverfree;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.FileInputStream;

import media.MediaUtils;

// the long-press preview of one photo or video
public class FullImage extends Activity {
    public static FullImage instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        ImageView view = new ImageView(this);
        view.setImageBitmap(load(getIntent()));
        setContentView(view);
    }

    private Bitmap load(Intent intent) {
        String path = intent.getStringExtra("filename");
        long offset = intent.getLongExtra("offset", -1);
        try {
            // A positive duration marks a video, which is shown as a single frame taken by
            // MediaMetadataRetriever.
            if (intent.getIntExtra("duration", 0) > 0) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(path);
                Bitmap frame = retriever.getFrameAtTime();
                retriever.release();
                return frame;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The image is sampled down only when its larger stored side is at least twice the
            // larger screen side. Missing width and height give size 0 and a sample of 1.
            opts.inSampleSize = MediaUtils.calcSampleSize(
                    Math.max(intent.getIntExtra("width", 0), intent.getIntExtra("height", 0)),
                    Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels));
            if (offset < 0) {
                return BitmapFactory.decodeFile(path, opts);
            }
            byte[] jpeg = new byte[intent.getIntExtra("len", 0)];
            try (FileInputStream in = new FileInputStream(path)) {
                in.skip(offset);
                in.read(jpeg);
            }
            return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);
        } catch (Exception e) {
            // Any failure yields null, which leaves the view empty.
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if it still refers to this instance, so destroying an older preview doesn't
        // drop a newer one.
        if (instance == this) instance = null;
    }
}
