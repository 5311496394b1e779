package unnamed;

import android.view.View;

/** The soft keyboard of the view a SystemBarsController works on. */
public final class KeyboardControl {
    public final View view;

    public KeyboardControl(View view) {
        this.view = view;
    }
}
