/*
 * Opens the preferences store and counts one more use.
 */
package util;

import android.content.Context;

public class AppSetup {
    public static void init(Context context) {
        Prefs.init(context);
        Prefs.putInt(Prefs.USE_COUNT, Prefs.getInt(Prefs.USE_COUNT) + 1);
    }
}
