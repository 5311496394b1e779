/* The GDFiles JavaScript bridge, registered on the web view next to GDNative. */
package com.dalvomex.gdremote;

import android.app.Activity;

public final class GdFiles {
    private final Activity activity;
    private final RustWebView webView;

    public GdFiles(Activity activity, RustWebView webView) {
        this.activity = activity;
        this.webView = webView;
    }
}
