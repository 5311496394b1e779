package unnamed;

/** Translucent scrims that keep the navigation bar's icons readable over the page. */
public final class ScrimColors {
    public static final int light = 0xE6FFFFFF;
    public static final int dark = 0x801B1B1B;
}
