/*
 * Copies each photo or video in a saved selection list into the restore directory, either as a
 * whole file or as a carved byte range, under the first free numbered name. It runs on its own
 * thread: it loads the list the activity wrote, copies each entry, writes a cache thumbnail for
 * the copy, then reports the count through the activity's handler. All new paths then go to the
 * media scanner, whose listener finishes the batch. A failure on one entry is caught per item, so
 * the rest of the batch still runs.
 */
package nfrt.recoverfree;

import android.media.MediaScannerConnection;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import media.MediaUtils;
import media.PhotoInfo;

class RecoverTask implements Runnable {
        /**
         * Name of the app-private file holding the serialized list; ScanCompletedListener deletes
         * it once every path has been scanned.
         */
        final String listName;
        final RootScanActivity activity;

        RecoverTask(RootScanActivity activity, String listName) {
            this.activity = activity;
            this.listName = listName;
        }

        @Override
        public void run() {
            try {
                ArrayList<PhotoInfo> list = activity.loadPhotoList(listName);
                // loadPhotoList returns null when the list file does not exist; then nothing is
                // copied and no completion message or scan follows.
                if (null == list) {
                    return;
                }

                int num = 0;
                int fileNumber = 0;
                String prefixPath = activity.restoreDir.getAbsolutePath() + "/";
                // One slot per list entry in list order; the whole array is handed to the media
                // scanner and its length is the count ScanCompletedListener waits for.
                String[] flist = new String[list.size()];
                byte[] buffer = new byte[4096];

                for (int i = 0; i < list.size(); ++i) {
                    File restoreFile = null;
                    try {
                        PhotoInfo p_info = list.get(i);

                        // whole files keep a known extension, carved JPEG data is saved as .jpg
                        String postfix = ".mp4";
                        // A negative offset marks a whole source file, which keeps its own
                        // extension if it is in the known set, e.g. "/x/a.PNG" gives ".png"; any
                        // other extension stays ".mp4".
                        if (p_info.offset < 0) {
                            String rawPostfix = "." + MediaUtils.getExtension(p_info.path).toLowerCase();
                            if (null != rawPostfix
                                    && (rawPostfix.equals(".mp4") || rawPostfix.equals(".avi") || rawPostfix.equals(".3gp")
                                    || rawPostfix.equals(".jpg") || rawPostfix.equals(".jpeg") || rawPostfix.equals(".png")
                                    || rawPostfix.equals(".gif") || rawPostfix.equals(".bmp") || rawPostfix.equals(".tif")
                                    || rawPostfix.equals(".tiff"))) {
                                postfix = rawPostfix;
                            }
                        } else {
                            postfix = ".jpg";
                        }
                        // The search resumes after the last number used in this run, and the
                        // exists test is per extension: with 1.jpg and 2.jpg present the first
                        // image becomes 3.jpg and the next search starts at 4, while 1.mp4 would
                        // still be free.
                        int fileNameFrom = fileNumber + 1;
                        for (; fileNameFrom < Integer.MAX_VALUE; ++fileNameFrom) {
                            restoreFile = new File(prefixPath + fileNameFrom + postfix);
                            if (restoreFile.exists()) continue;
                            fileNumber = fileNameFrom;
                            break;
                        }

                        flist[i] = restoreFile.getAbsolutePath();

                        try (FileInputStream fin = new FileInputStream(p_info.path);
                             FileOutputStream fout = new FileOutputStream(restoreFile)) {
                            int total = 0;
                            // A carved entry copies exactly length bytes from offset: with length
                            // 10000 and a 4096-byte buffer it writes 4096, 4096, then min(4096,
                            // 1808) = 1808, after which total is 12288 and the loop stops. A whole
                            // file is copied until read returns -1.
                            if (p_info.offset > 0) fin.skip(p_info.offset);
                            do {
                                int nread = fin.read(buffer);
                                if (nread <= 0) break;
                                fout.write(buffer, 0, p_info.offset < 0 ? nread : Math.min(nread, p_info.length - total));
                                total += nread;
                            } while (p_info.offset < 0 || total < p_info.length);
                        }

                        // The copy is a standalone file, so its thumbnail is decoded from byte 0.
                        activity.writeThumbnail(restoreFile.getAbsolutePath(), postfix, 0);
                        num++;
                    } catch (Throwable err) {
                        // no partial copy is left behind
                        if (null != restoreFile) restoreFile.delete();
                    }
                }

                // Message 338 makes the handler show this count and the restore path, refresh the
                // buttons and open the restored-files dialog.
                Message msg = new Message();
                msg.what = 338;
                msg.obj = String.format(activity.appContext.getString(R.string.recoverEnd), num, activity.restoreDir.getAbsolutePath());
                activity.uiHandler.sendMessage(msg);

                // Reset before scanFile because the listener counts its callbacks in this shared
                // field against flist.length.
                activity.scannedCount=0;
                MediaScannerConnection.scanFile(activity.appContext, flist, null, new ScanCompletedListener(this, flist));

                // recoverClick checks this marker; while it exists, a user without a subscription
                // is sent to the subscription screen instead of restoring.
                if (!activity.doneMarkerFile.exists()) {
                    try {
                        activity.doneMarkerFile.createNewFile();
                    } catch (IOException e) {
                    }
                }

            } catch (Throwable e) {
            }
        }
    }
