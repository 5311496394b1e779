package unnamed;

import com.dalvomex.gdremote.ScreenRenderer;

/** The renderer's frame callback: posted to the render thread, it draws a frame. */
public final class RendererCallback implements Runnable {
    private final ScreenRenderer renderer;
    /** Tells the renderer's callbacks apart; 0 is the frame callback. */
    private final int kind;

    public RendererCallback(ScreenRenderer renderer, int kind) {
        this.renderer = renderer;
        this.kind = kind;
    }

    @Override
    public void run() {
        renderer.drawFrame();
    }
}
