package unnamed;

import android.view.Window;

/** API 26 to 29: the system UI flags of SystemBarsControllerImpl. */
public class SystemBarsController26 extends SystemBarsControllerImpl {
    public SystemBarsController26(Window window, KeyboardControl keyboard, int mode) {
        super(window, keyboard, mode);
    }
}
