/*
 * The Java side of the native core. The core hands out capture generations; these natives tell it
 * about consent, single-app mode and failures, ask it for the generation that waits for consent,
 * and hand it the geometry and the encoded frames of a running capture.
 */
package com.dalvomex.gdremote;

import android.app.Activity;
import android.util.Log;

public final class HostBridge {
    public static final HostBridge INSTANCE = new HostBridge();

    private static final boolean supported = load();

    private static boolean load() {
        try {
            System.loadLibrary("gdremote");
            return true;
        } catch (UnsatisfiedLinkError e) {
            Log.w("GDRemote", "the native core is missing", e);
            return false;
        }
    }

    /** Whether the native core loaded. */
    public boolean getSupported() {
        return supported;
    }

    /** Starts the native host, when the core is there. */
    public void start(Activity activity) {
        if (supported) nativeStart(activity.getPackageName());
    }

    private static native void nativeStart(String packageName);

    /** Whether the generation is still wanted. */
    public static native boolean nativeConsentResult(long gen, boolean granted);

    public static native void nativeCaptureFailed(long gen, String why);

    public static native void nativeSetSingleApp(long gen);

    /** The generation that waits for consent, or -1. */
    public static native long nativeResume();

    /** Sharing of the generation begins with this geometry; whether it is still wanted. */
    public static native boolean nativeCaptureStarted(long gen, int screenW, int screenH, int captureW, int captureH);

    /** One encoded video frame of the generation's capture. */
    public static native void nativeFrame(long gen, byte[] data, long presentationTimeUs, int flags);
}
