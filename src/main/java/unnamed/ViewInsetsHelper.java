package unnamed;

import android.view.View;

public final class ViewInsetsHelper {
    /** The listener receives the window insets that reach the view. */
    public static void setInsetsListener(View view, View.OnApplyWindowInsetsListener listener) {
        view.setOnApplyWindowInsetsListener(listener);
    }
}
