package unnamed;

import android.view.View;
import android.view.Window;

/** Below API 26: system UI flags, and the dark scrim behind the navigation bar, whose icons stay light. */
@SuppressWarnings("deprecation")
public class BarsSetupLegacy extends BarsSetup {
    @Override
    public void setUp(BarStyle statusBarStyle, BarStyle navigationBarStyle, Window window,
            View decorView, boolean statusBarDark, boolean navigationBarDark) {
        drawBehindBars(window, decorView);
        window.setStatusBarColor(statusBarStyle.scrim(statusBarDark));
        window.setNavigationBarColor(navigationBarColor(navigationBarStyle, navigationBarDark));
        setLightBars(window, decorView, !statusBarDark, !navigationBarDark);
    }

    protected void drawBehindBars(Window window, View decorView) {
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    protected int navigationBarColor(BarStyle style, boolean dark) {
        return style.darkScrim;
    }

    protected void setLightBars(Window window, View decorView, boolean lightStatus, boolean lightNavigation) {
        int flags = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(lightStatus
                ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
