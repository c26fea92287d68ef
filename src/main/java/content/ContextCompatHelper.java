package content;

import android.content.Context;

public class ContextCompatHelper {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
