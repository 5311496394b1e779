package unnamed;

import android.view.View;
import android.view.WindowInsets;

import com.dalvomex.gdremote.MainActivity;

/** Sets MainActivity.imeShown from whether the insets show the soft keyboard, and passes them on. */
public final class ImeInsetsListener implements View.OnApplyWindowInsetsListener {
    private final MainActivity activity;

    public ImeInsetsListener(MainActivity activity) {
        this.activity = activity;
    }

    @SuppressWarnings("deprecation")
    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // Before API 30 the keyboard shows only as a bottom inset larger than the navigation bar's.
        activity.imeShown = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R
                ? insets.isVisible(WindowInsets.Type.ime())
                : insets.getSystemWindowInsetBottom() > insets.getStableInsetBottom();
        return insets;
    }
}
