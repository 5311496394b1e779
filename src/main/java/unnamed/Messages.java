package unnamed;

import android.util.Log;

/** Joins a message with its detail, logs it and gives it back. */
public final class Messages {
    public static String withDetail(String message, String detail) {
        String text = message + detail;
        Log.w("GDRemote", text);
        return text;
    }
}
