/*
 * Shares the screen for one capture generation, as a foreground service of type mediaProjection.
 * It takes the MediaProjection from the consent result, sizes the capture with CaptureGeometry and
 * tells the core, then renders the virtual display through ScreenRenderer onto a video encoder's
 * input surface and hands the encoded frames to the core. A failed setup is reported with
 * HostBridge.nativeCaptureFailed and stops the service; so does a stopped projection, which also
 * leaves a notification whose tap opens MainActivity with RESUME_SHARING.
 */
package com.dalvomex.gdremote;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import java.nio.ByteBuffer;

import unnamed.Messages;
import unnamed.NotificationSender;
import unnamed.ServiceStarter;

public final class AndroidHostService extends Service {
    public static final class Companion {
        /** Starts sharing for the generation with the consent dialog's result. */
        public static void startSharing(Context ctx, long gen, int resultCode, Intent data, boolean singleApp) {
            Intent intent = new Intent(ctx, AndroidHostService.class)
                .putExtra("gen", gen)
                .putExtra("resultCode", resultCode)
                .putExtra("data", data)
                .putExtra("singleApp", singleApp);
            ServiceStarter.startForegroundService(ctx, intent);
        }
    }

    private long gen = -1;
    private MediaProjection projection;
    private MediaCodec encoder;
    private ScreenRenderer renderer;
    private VirtualDisplay display;
    private Thread drainThread;
    private volatile boolean stopping;

    private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            releaseCapture();
            HostBridge.nativeCaptureFailed(gen, "the screen sharing was stopped");
            showStopped();
            end();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // A new consent replaces the capture that runs.
        releaseCapture();
        gen = intent.getLongExtra("gen", -1);
        Notification notification = ReadyService.notification(this, "Sharing this phone's screen.",
            Notification.FLAG_ONGOING_EVENT, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(44, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(44, notification);
        }
        String error;
        try {
            error = startCapture(intent.getIntExtra("resultCode", 0),
                (Intent) intent.getParcelableExtra("data"), intent.getBooleanExtra("singleApp", false));
        } catch (Exception e) {
            error = Messages.withDetail("screen sharing could not start: ", String.valueOf(e.getMessage()));
        }
        if (error != null) {
            releaseCapture();
            HostBridge.nativeCaptureFailed(gen, error);
            end();
        }
        return START_NOT_STICKY;
    }

    /** Null when sharing runs, else what went wrong. */
    @SuppressWarnings("deprecation")
    private String startCapture(int resultCode, Intent data, boolean singleApp) throws Exception {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        projection = data == null ? null : manager.getMediaProjection(resultCode, data);
        if (projection == null) {
            return Messages.withDetail("screen sharing could not start: ", "no projection for the consent");
        }
        projection.registerCallback(projectionCallback, new Handler(Looper.getMainLooper()));

        DisplayMetrics metrics = new DisplayMetrics();
        ((DisplayManager) getSystemService(DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics);
        // Video encoders want even sizes.
        CaptureGeometry geometry = new CaptureGeometry(metrics.widthPixels, metrics.heightPixels,
            metrics.widthPixels & ~1, metrics.heightPixels & ~1);
        Log.i("GDRemote", "a2a: capture_started gen=" + gen + " singleApp=" + singleApp + " " + geometry);
        if (!HostBridge.nativeCaptureStarted(gen, geometry.screenW, geometry.screenH,
                geometry.captureW, geometry.captureH)) {
            return Messages.withDetail("screen sharing could not start: ", "the session no longer wants it");
        }

        renderer = new ScreenRenderer(geometry.captureW, geometry.captureH);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
            geometry.captureW, geometry.captureH);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 4_000_000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, renderer.frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        Surface input = encoder.createInputSurface();
        if (!renderer.start(input)) {
            return Messages.withDetail("screen sharing could not start: ", "the renderer could not be set up");
        }
        display = projection.createVirtualDisplay("gdremote", geometry.captureW, geometry.captureH,
            metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, renderer.surface, null, null);
        if (display == null) {
            return Messages.withDetail("screen sharing could not start: ", "no virtual display");
        }
        encoder.start();
        stopping = false;
        MediaCodec codec = encoder;
        long sharedGen = gen;
        drainThread = new Thread(() -> drain(codec, sharedGen), "gd-encoder");
        drainThread.start();
        return null;
    }

    /** Hands each encoded frame to the core until the capture stops. */
    private void drain(MediaCodec codec, long sharedGen) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (!stopping) {
                int index = codec.dequeueOutputBuffer(info, 100_000L);
                if (index < 0) continue;
                ByteBuffer buffer = codec.getOutputBuffer(index);
                byte[] frame = new byte[info.size];
                buffer.position(info.offset);
                buffer.get(frame);
                HostBridge.nativeFrame(sharedGen, frame, info.presentationTimeUs, info.flags);
                codec.releaseOutputBuffer(index, false);
            }
        } catch (IllegalStateException e) {
            // The encoder was stopped under the loop.
        }
    }

    private void releaseCapture() {
        stopping = true;
        if (display != null) display.release();
        display = null;
        if (drainThread != null) {
            try {
                drainThread.join(500);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        drainThread = null;
        if (encoder != null) {
            try {
                encoder.stop();
            } catch (IllegalStateException ignored) {
                // Never started.
            }
            encoder.release();
        }
        encoder = null;
        if (renderer != null) renderer.release();
        renderer = null;
        if (projection != null) {
            // Unregistered first, so stopping it does not call onStop again.
            projection.unregisterCallback(projectionCallback);
            projection.stop();
        }
        projection = null;
    }

    /** Tapping it opens MainActivity with RESUME_SHARING, which asks for consent again. */
    private void showStopped() {
        Intent resume = new Intent(this, MainActivity.class)
            .setAction("com.dalvomex.gdremote.RESUME_SHARING")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(this, 2, resume,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        new NotificationSender(this).notify(45,
            ReadyService.notification(this, "Screen sharing stopped. Tap to share again.",
                Notification.FLAG_AUTO_CANCEL, pending));
    }

    private void end() {
        stopForeground(Service.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        releaseCapture();
        super.onDestroy();
    }
}
