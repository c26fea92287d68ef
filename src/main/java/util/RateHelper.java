/*
 * Asks the user to rate the app. The positive button records RATE_DONE as 1 and opens the store
 * page for this package; the negative button records RATE_LATER as 1.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import nfrt.recoverfree.R;

public class RateHelper {
    public static void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.rateMessage)
                .setPositiveButton(R.string.rateNow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Prefs.putInt(Prefs.RATE_DONE, 1);
                        // Builds a market: URI with details?id= and the package name, which the
                        // store app opens as this app's page.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                })
                .setNegativeButton(R.string.rateLater, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Prefs.putInt(Prefs.RATE_LATER, 1);
                    }
                })
                .show();
    }
}
