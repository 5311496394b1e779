package unnamed;

import android.view.Window;

/** API 28: the page also reaches into the short edges' cutouts. */
public class BarsSetup28 extends BarsSetup26 {
    @Override
    public void adjustLayout(Window window) {
        CutoutHelper.useShortEdges(window.getAttributes());
    }
}
