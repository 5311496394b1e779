/* The native core's hooks for the activity's creation. */
package com.dalvomex.gdremote;

public final class Rust {
    static {
        System.loadLibrary("gdremote");
    }

    public static native void onFirstActivityCreate();

    public static native void onFirstActivityCreateWry();
}
