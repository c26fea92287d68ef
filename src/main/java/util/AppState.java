/*
 * Reads the stored use count and ends the current process immediately.
 */
package util;

import android.os.Process;

public class AppState {
    public static int getUsage() {
        return Prefs.getInt(Prefs.USE_COUNT);
    }

    public static void exit() {
        Process.killProcess(Process.myPid());
    }
}
