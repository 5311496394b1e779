package unnamed;

import android.app.Activity;
import android.content.Context;

/** Runtime permissions, which exist from API 23, the level below this app's minimum. */
public final class PlatformCompat {
    /** 0 when granted, -1 when not. */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
