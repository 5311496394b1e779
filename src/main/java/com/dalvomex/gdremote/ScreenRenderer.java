/*
 * Renders a SurfaceTexture's external texture as a full-screen quad on an EGL window surface, and
 * keeps GL work on one HandlerThread. The constructor starts that thread and fills direct buffers
 * with the quad's corners and texture coordinates. EGL handles start as the EGL14 NO_ sentinels.
 * runOnRenderThread lets other threads run work on that thread and wait for its result. drawFrame
 * draws only when the renderer is ready, not released and has a surface, then stamps a rising
 * presentation time and swaps buffers.
 */
package com.dalvomex.gdremote;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unnamed.Action;
import unnamed.Messages;
import unnamed.PostedTask;
import unnamed.RendererCallback;
import unnamed.ResultHolder;

/**
 * Draws an external (SurfaceTexture) texture onto a full-screen quad and presents it on an EGL window
 * surface. Every GL-touching operation runs on a dedicated HandlerThread ([renderHandler]/[renderThread]),
 * since an EGL context may only be current on one thread at a time.
 */
public final class ScreenRenderer {

    public static final class Companion {}

    public ScreenRenderer(int width, int height) {
        this.width = width;
        this.height = height;

        // The thread is started before getLooper is called, because getLooper returns null for a
        // thread that is not yet alive.
        HandlerThread renderThread = new HandlerThread("gd-gl");
        renderThread.start();
        this.renderThread = renderThread;
        this.renderHandler = new Handler(this.renderThread.getLooper());

        // drawFrame tests eglSurface against EGL_NO_SURFACE, so these sentinels, not null, mean
        // that no EGL object exists yet.
        this.eglDisplay = EGL14.EGL_NO_DISPLAY;
        this.eglContext = EGL14.EGL_NO_CONTEXT;
        this.eglSurface = EGL14.EGL_NO_SURFACE;
        this.mvpMatrix = new float[16];
        // The corners are in clip space in the order bottom-left, bottom-right, top-left,
        // top-right, which is the order a triangle strip needs. put leaves the position at the end
        // of the buffer, so it is reset to 0, because glVertexAttribPointer reads from the current
        // position.
        this.vertexBuffer = ByteBuffer.allocateDirect(8 * FLOAT_BYTES)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()
            .put(new float[] {
                -1.0f, -1.0f,
                1.0f, -1.0f,
                -1.0f, 1.0f,
                1.0f, 1.0f,
            });
        ((Buffer) this.vertexBuffer).position(0);
        // The texture coordinates pair one to one with those corners, so the corner (-1,-1)
        // samples (0,0), and the same reset to 0 follows.
        this.texCoordBuffer = ByteBuffer.allocateDirect(8 * FLOAT_BYTES)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()
            .put(new float[] {
                0.0f, 0.0f,
                1.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 1.0f,
            });
        ((Buffer) this.texCoordBuffer).position(0);

        // frameRate, surface and released are volatile, so a write on one thread is seen by reads
        // on another.
        this.frameRate = 30;
        this.frameCallback = new RendererCallback(this);
    }

    private static final int FLOAT_BYTES = 4;

    public final HandlerThread renderThread;
    public final Handler renderHandler;
    public EGLDisplay eglDisplay;
    public EGLContext eglContext;
    public EGLSurface eglSurface;
    public EGLConfig config;
    public volatile Surface surface;
    public SurfaceTexture surfaceTexture;
    public int textureId;
    public int program;
    public int positionAttribute;
    public int texCoordAttribute;
    public final float[] mvpMatrix;
    public final FloatBuffer vertexBuffer;
    public final FloatBuffer texCoordBuffer;
    public int mvpMatrixUniform;
    public int width;
    public int height;
    public volatile boolean released;
    public boolean ready;
    public boolean drawPending;
    public long lastPresentationNanos;
    public volatile int frameRate;
    public long lastDrawNanos;
    public final RendererCallback frameCallback;

    /**
     * Needs a current GL context on the calling thread. A failed compile fetches the info log
     * before deleting the shader, hands the log to Messages.withDetail and yields 0, a value GL
     * never uses as a shader name.
     */
    public static int compileShader(int type, String sourceCode) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, sourceCode);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] != 0) {
            return shader;
        }
        String log = GLES20.glGetShaderInfoLog(shader);
        GLES20.glDeleteShader(shader);
        Messages.withDetail("shader: ", log);
        return 0;
    }

    public final void drawFrame() {
        // Cleared before the checks, so the flag resets even when the frame is skipped.
        this.drawPending = false;
        if (this.released || !this.ready || Objects.equals(this.eglSurface, EGL14.EGL_NO_SURFACE)) {
            return;
        }
        GLES20.glViewport(0, 0, this.width, this.height);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(this.program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // GL_TEXTURE_EXTERNAL_OES is the texture target a SurfaceTexture renders into.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureId);
        GLES20.glUniformMatrix4fv(this.mvpMatrixUniform, 1, false, this.mvpMatrix, 0);
        GLES20.glEnableVertexAttribArray(this.positionAttribute);
        GLES20.glVertexAttribPointer(this.positionAttribute, 2, GLES20.GL_FLOAT, false, 2 * FLOAT_BYTES,
            this.vertexBuffer);
        GLES20.glEnableVertexAttribArray(this.texCoordAttribute);
        GLES20.glVertexAttribPointer(this.texCoordAttribute, 2, GLES20.GL_FLOAT, false, 2 * FLOAT_BYTES,
            this.texCoordBuffer);
        // As a triangle strip, vertices 0-1-2 and 1-2-3 make the quad's two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(this.positionAttribute);
        GLES20.glDisableVertexAttribArray(this.texCoordAttribute);
        // Stamps must rise. If nanoTime gives 5000 and the last stamp was 4500, 5500 is used,
        // which is at least 1000 ns after the previous stamp.
        long presentationNanos = Math.max(System.nanoTime(), this.lastPresentationNanos + 1000L);
        this.lastPresentationNanos = presentationNanos;
        EGLExt.eglPresentationTimeANDROID(this.eglDisplay, this.eglSurface, presentationNanos);
        // A failed swap is only logged with the hex EGL error, and lastDrawNanos is still updated.
        if (!EGL14.eglSwapBuffers(this.eglDisplay, this.eglSurface)) {
            Log.w("GDRemote",
                "renderer: eglSwapBuffers failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        this.lastDrawNanos = System.nanoTime();
    }

    /**
     * Runs the body on the render thread: inline if the caller is already on it, otherwise posts it
     * and waits up to the given timeout. Returns null if the body failed, could not be posted or did
     * not finish in time.
     */
    public final Object runOnRenderThread(long timeoutMs, Action body) {
        Object result;
        // Running the body inline is required here, because posting from the render thread and
        // then awaiting would block the looper that must run the task, so the latch could only
        // time out.
        if (Thread.currentThread() == this.renderThread) {
            try {
                result = body.invoke();
            } catch (Exception e) {
                Log.w("GDRemote", "renderer: " + e.getMessage(), e);
                result = null;
            }
        } else {
            ResultHolder holder = new ResultHolder();
            CountDownLatch latch = new CountDownLatch(1);
            result = null;
            try {
                // post returns false once the looper has quit. After a timeout the task stays
                // queued and may still run, but its value is dropped.
                if (this.renderHandler.post(new PostedTask(holder, body, latch, 4))) {
                    if (latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                        result = holder.value;
                    }
                }
            } catch (InterruptedException e) {
                // sneakyThrow never returns. The throw lets the compiler end this branch, while
                // the InterruptedException reaches the caller undeclared.
                throw sneakyThrow(e);
            }
        }
        return result;
    }

    public final EGLSurface createEglSurface(Surface outputSurface) {
        // The attribute list holds only EGL_NONE, which gives default attributes.
        // eglDisplay and config must already be set.
        EGLSurface createdSurface = EGL14.eglCreateWindowSurface(this.eglDisplay, this.config,
            outputSurface, new int[] { EGL14.EGL_NONE }, 0);
        if (createdSurface == null || createdSurface.equals(EGL14.EGL_NO_SURFACE)) {
            Messages.withDetail("eglCreateWindowSurface failed: 0x", Integer.toHexString(EGL14.eglGetError()));
            return null;
        }
        return createdSurface;
    }

    private static final String VERTEX_SHADER =
        "uniform mat4 uMvpMatrix;\n"
        + "attribute vec4 aPosition;\n"
        + "attribute vec2 aTexCoord;\n"
        + "varying vec2 vTexCoord;\n"
        + "void main() {\n"
        + "  gl_Position = uMvpMatrix * aPosition;\n"
        + "  vTexCoord = aTexCoord;\n"
        + "}\n";

    private static final String FRAGMENT_SHADER =
        "#extension GL_OES_EGL_image_external : require\n"
        + "precision mediump float;\n"
        + "uniform samplerExternalOES uTexture;\n"
        + "varying vec2 vTexCoord;\n"
        + "void main() {\n"
        + "  gl_FragColor = texture2D(uTexture, vTexCoord);\n"
        + "}\n";

    /**
     * Sets up EGL, the program and the input SurfaceTexture on the render thread, drawing onto the
     * output surface. Afterwards surface is where the frames to draw go. False when a step failed.
     */
    public final boolean start(Surface outputSurface) {
        return Boolean.TRUE.equals(runOnRenderThread(5000L, () -> setUp(outputSurface)));
    }

    private Boolean setUp(Surface outputSurface) {
        this.eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (this.eglDisplay == null || this.eglDisplay.equals(EGL14.EGL_NO_DISPLAY)
                || !EGL14.eglInitialize(this.eglDisplay, version, 0, version, 1)) {
            this.eglDisplay = EGL14.EGL_NO_DISPLAY;
            Messages.withDetail("eglInitialize failed: 0x", Integer.toHexString(EGL14.eglGetError()));
            return false;
        }
        // RGB 888, OpenGL ES 2 and EGL_RECORDABLE_ANDROID, so the encoder can take the
        // frames.
        int[] attributes = {
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE,
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(this.eglDisplay, attributes, 0, configs, 0, 1, count, 0)
                || count[0] == 0 || configs[0] == null) {
            Messages.withDetail("eglChooseConfig failed: 0x", Integer.toHexString(EGL14.eglGetError()));
            return false;
        }
        this.config = configs[0];
        EGLContext context = EGL14.eglCreateContext(this.eglDisplay, this.config, EGL14.EGL_NO_CONTEXT,
            new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
        if (context == null || context.equals(EGL14.EGL_NO_CONTEXT)) {
            Messages.withDetail("eglCreateContext failed: 0x", Integer.toHexString(EGL14.eglGetError()));
            return false;
        }
        this.eglContext = context;
        EGLSurface created = createEglSurface(outputSurface);
        if (created == null) {
            return false;
        }
        this.eglSurface = created;
        if (!EGL14.eglMakeCurrent(this.eglDisplay, created, created, context)) {
            Messages.withDetail("eglMakeCurrent failed: 0x", Integer.toHexString(EGL14.eglGetError()));
            return false;
        }
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        if (vertexShader == 0 || fragmentShader == 0) {
            return false;
        }
        this.program = GLES20.glCreateProgram();
        GLES20.glAttachShader(this.program, vertexShader);
        GLES20.glAttachShader(this.program, fragmentShader);
        GLES20.glLinkProgram(this.program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(this.program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            Messages.withDetail("program: ", GLES20.glGetProgramInfoLog(this.program));
            return false;
        }
        this.positionAttribute = GLES20.glGetAttribLocation(this.program, "aPosition");
        this.texCoordAttribute = GLES20.glGetAttribLocation(this.program, "aTexCoord");
        this.mvpMatrixUniform = GLES20.glGetUniformLocation(this.program, "uMvpMatrix");
        Matrix.setIdentityM(this.mvpMatrix, 0);

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        this.textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        this.surfaceTexture = new SurfaceTexture(this.textureId);
        this.surfaceTexture.setDefaultBufferSize(this.width, this.height);
        this.surfaceTexture.setOnFrameAvailableListener(texture -> onFrameAvailable(), this.renderHandler);
        this.surface = new Surface(this.surfaceTexture);
        this.ready = true;
        return true;
    }

    /**
     * On the render thread: takes the newest frame into the texture and schedules a draw, at most
     * frameRate times a second. A draw already pending picks the new frame up.
     */
    private void onFrameAvailable() {
        if (this.released || !this.ready) {
            return;
        }
        this.surfaceTexture.updateTexImage();
        if (this.drawPending) {
            return;
        }
        this.drawPending = true;
        long intervalNanos = 1_000_000_000L / Math.max(1, this.frameRate);
        long waitNanos = this.lastDrawNanos + intervalNanos - System.nanoTime();
        if (waitNanos <= 0) {
            this.renderHandler.post(this.frameCallback);
        } else {
            this.renderHandler.postDelayed(this.frameCallback, TimeUnit.NANOSECONDS.toMillis(waitNanos));
        }
    }

    /** Frees the GL and EGL objects on the render thread, then ends that thread. */
    public final void release() {
        this.released = true;
        runOnRenderThread(1000L, () -> {
            this.ready = false;
            this.renderHandler.removeCallbacks(this.frameCallback);
            if (this.surface != null) {
                this.surface.release();
            }
            if (this.surfaceTexture != null) {
                this.surfaceTexture.release();
            }
            if (!Objects.equals(this.eglDisplay, EGL14.EGL_NO_DISPLAY)) {
                EGL14.eglMakeCurrent(this.eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
                if (!Objects.equals(this.eglSurface, EGL14.EGL_NO_SURFACE)) {
                    EGL14.eglDestroySurface(this.eglDisplay, this.eglSurface);
                }
                if (!Objects.equals(this.eglContext, EGL14.EGL_NO_CONTEXT)) {
                    EGL14.eglDestroyContext(this.eglDisplay, this.eglContext);
                }
                EGL14.eglReleaseThread();
                EGL14.eglTerminate(this.eglDisplay);
            }
            this.eglDisplay = EGL14.EGL_NO_DISPLAY;
            this.eglContext = EGL14.EGL_NO_CONTEXT;
            this.eglSurface = EGL14.EGL_NO_SURFACE;
            return null;
        });
        this.renderThread.quitSafely();
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
