package unnamed;

import android.view.View;
import android.view.Window;

/** API 26: the navigation bar's icons can be dark too, so its scrim follows the mode. */
@SuppressWarnings("deprecation")
public class BarsSetup26 extends BarsSetupLegacy {
    @Override
    protected int navigationBarColor(BarStyle style, boolean dark) {
        return style.scrim(dark);
    }

    @Override
    protected void setLightBars(Window window, View decorView, boolean lightStatus, boolean lightNavigation) {
        super.setLightBars(window, decorView, lightStatus, lightNavigation);
        int flags = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(lightNavigation
                ? flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
}
