package unnamed;

import android.util.Log;

import java.util.concurrent.CountDownLatch;

/**
 * Runs a body posted to another thread, keeps its result in the holder and counts the latch down,
 * also when the body fails.
 */
public final class PostedTask implements Runnable {
    private final ResultHolder holder;
    private final Action body;
    private final CountDownLatch latch;
    /** Tells posted tasks apart in the log. */
    private final int kind;

    public PostedTask(ResultHolder holder, Action body, CountDownLatch latch, int kind) {
        this.holder = holder;
        this.body = body;
        this.latch = latch;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            holder.value = body.invoke();
        } catch (Exception e) {
            Log.w("GDRemote", "task " + kind + ": " + e.getMessage(), e);
        } finally {
            latch.countDown();
        }
    }
}
