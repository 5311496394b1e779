package unnamed;

import android.view.WindowManager;

public final class CutoutHelper {
    /** Lets the window's content reach into cutouts on the short edges. */
    public static void useShortEdges(WindowManager.LayoutParams attributes) {
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
