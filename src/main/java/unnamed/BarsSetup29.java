package unnamed;

import android.graphics.Color;
import android.view.View;
import android.view.Window;

/** API 29: a transparent navigation bar whose contrast the system keeps. */
public class BarsSetup29 extends BarsSetup28 {
    @Override
    public void setUp(BarStyle statusBarStyle, BarStyle navigationBarStyle, Window window,
            View decorView, boolean statusBarDark, boolean navigationBarDark) {
        super.setUp(statusBarStyle, navigationBarStyle, window, decorView, statusBarDark, navigationBarDark);
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(true);
    }

    @Override
    protected int navigationBarColor(BarStyle style, boolean dark) {
        return Color.TRANSPARENT;
    }
}
