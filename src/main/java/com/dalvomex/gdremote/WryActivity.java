/*
 * The activity that hosts the web view. onCreate hands the lifecycle to WryLifecycleObserver, so
 * that its create event calls the native create hooks, then makes a RustWebView the content view
 * and passes it to onWebViewCreate.
 */
package com.dalvomex.gdremote;

import android.os.Bundle;

import unnamed.HostActivity;

public abstract class WryActivity extends HostActivity {
    public abstract boolean isDefaultHandlingEnabled();

    public abstract void onWebViewCreate(RustWebView webView);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        addLifecycleListener(WryLifecycleObserver.INSTANCE);
        super.onCreate(savedInstanceState);
        RustWebView webView = new RustWebView(this);
        setContentView(webView);
        onWebViewCreate(webView);
    }
}
