/*
 * A stateless singleton listener. A create event from any LifecycleHost calls
 * Rust.onFirstActivityCreate and then Rust.onFirstActivityCreateWry, in that order, and every
 * other lifecycle callback does nothing.
 */
package com.dalvomex.gdremote;

import unnamed.LifecycleHost;
import unnamed.LifecycleListener;

public final class WryLifecycleObserver implements LifecycleListener {
    public static final WryLifecycleObserver INSTANCE = new WryLifecycleObserver();

    @Override
    public final void onCreate(LifecycleHost owner) {
        Rust.onFirstActivityCreate();
        Rust.onFirstActivityCreateWry();
    }

    @Override
    public final void onStart(LifecycleHost owner) {
    }

    @Override
    public final void onResume(LifecycleHost owner) {
    }

    @Override
    public final void onPause(LifecycleHost owner) {
    }

    @Override
    public final void onStop(LifecycleHost owner) {
    }

    @Override
    public final void onDestroy(LifecycleHost owner) {
    }
}
