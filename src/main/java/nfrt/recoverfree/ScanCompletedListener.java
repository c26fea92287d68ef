/*
 * Counts media-scanner callbacks for one restore batch. Once every path has been reported it
 * deletes the saved list file, posts message 339 for the completion toast, and opens a content
 * picker pointed at the restore directory.
 */
package nfrt.recoverfree;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Message;

class ScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
        final RecoverTask task;
        final String[] paths;

        ScanCompletedListener(RecoverTask task, String[] paths) {
            this.task = task;
            this.paths = paths;

        }

        @Override
        public void onScanCompleted(String s, Uri uri) {
            // The count lives on the activity and is zeroed by RecoverTask before the scan starts;
            // only the callback that brings it to paths.length triggers the cleanup.
            if(++task.activity.scannedCount>=paths.length){
                task.activity.deleteFile(task.listName);

                Message msg=new Message();
                msg.what = 339;
                task.activity.uiHandler.sendMessage(msg);


                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_GET_CONTENT);

                Uri uri1 = Uri.fromFile(task.activity.restoreDir);
                intent.setDataAndType(uri1, "*/*");

                task.activity.appContext.startActivity(intent);

            }
        }
    }
