package unnamed;

/** Hides and shows the window's status and navigation bars. */
public abstract class SystemBarsController {
    public abstract void hideSystemBars();

    /** Lets a swipe from the edge show the hidden bars for a while. */
    public abstract void allowSwipeToShow();

    public abstract void showSystemBars();
}
