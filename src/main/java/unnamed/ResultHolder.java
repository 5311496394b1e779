package unnamed;

/** Carries a result from the thread that computes it to the thread that waits for it. */
public final class ResultHolder {
    public volatile Object value;
}
