package unnamed;

import android.view.View;
import android.view.Window;

/** Lets the window draw edge to edge behind its system bars; each subclass does it for one API level. */
public abstract class BarsSetup {
    public abstract void setUp(BarStyle statusBarStyle, BarStyle navigationBarStyle, Window window,
            View decorView, boolean statusBarDark, boolean navigationBarDark);

    /** Lays the window out for display cutouts where the level has them. */
    public void adjustLayout(Window window) {
    }
}
