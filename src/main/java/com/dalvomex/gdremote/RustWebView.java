/* The web view that shows the app's page; the page reaches Java through its JavaScript bridges. */
package com.dalvomex.gdremote;

import android.content.Context;
import android.webkit.WebView;

public final class RustWebView extends WebView {
    public RustWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }
}
