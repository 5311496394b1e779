/*
 * Hides and shows a window's status and navigation bars, and lets a swipe reveal them. Mode 1 goes
 * through the window's insets controller. Any other mode value reads, changes and writes back the
 * decor view's system UI flags.
 */
package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

/** Mode 1 works through API 30's WindowInsetsController, mode 0 through the old system UI flags. */
@SuppressWarnings("deprecation")
public class SystemBarsControllerImpl extends SystemBarsController {
    /**
     * The flag path sets both bits to hide the bars and clears the same two bits to show them.
     */
    private static final int BARS_HIDDEN = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    protected final Window window;
    protected final KeyboardControl keyboard;
    private final int mode;

    public SystemBarsControllerImpl(Window window, KeyboardControl keyboard, int mode) {
        this.window = window;
        this.keyboard = keyboard;
        this.mode = mode;
    }

    @Override
    public void hideSystemBars() {
        if (mode == 1) {
            window.getInsetsController().hide(WindowInsets.Type.systemBars());
        } else {
            setFlags(BARS_HIDDEN, 0);
        }
    }

    @Override
    public void allowSwipeToShow() {
        if (mode == 1) {
            window.getInsetsController().setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            // Sticky immersive takes the place of plain immersive in a single write, and any hide
            // bits already set are kept.
            setFlags(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    @Override
    public void showSystemBars() {
        if (mode == 1) {
            window.getInsetsController().show(WindowInsets.Type.systemBars());
        } else {
            setFlags(0, BARS_HIDDEN);
            // Clearing the view flags alone would leave a window-level fullscreen flag, if one is
            // set, still hiding the status bar.
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void setFlags(int set, int clear) {
        View decorView = window.getDecorView();
        // Set bits are ORed in before clear bits are masked out, so a bit named in both ends up
        // cleared. With FULLSCREEN and IMMERSIVE set, allowSwipeToShow leaves FULLSCREEN plus
        // IMMERSIVE_STICKY.
        decorView.setSystemUiVisibility((decorView.getSystemUiVisibility() | set) & ~clear);
    }
}
