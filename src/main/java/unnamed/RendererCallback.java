package unnamed;

import com.dalvomex.gdremote.ScreenRenderer;

/** The renderer's frame callback: posted to the render thread, it draws a frame. */
public final class RendererCallback implements Runnable {
    private final ScreenRenderer renderer;

    public RendererCallback(ScreenRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void run() {
        renderer.drawFrame();
    }
}
