/*
 * Robolectric tests that each build a fresh MainActivity with setup() and check what start leaves
 * in place: the web view, its JavaScript interfaces, the plug-in registry and the edge-to-edge
 * window. They then drive the gdNative bridge for the bars, orientation and the soft keyboard.
 * PluginManager keeps its registry in static fields shared by every test in the process, so the
 * test that checks its order clears it first.
 */
package com.dalvomex.gdremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import app.tauri.plugin.PluginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Start, the bars, the window and the keyboard, through MainActivity and its GDNative bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsTheWebViewWithItsBridgesAndRegisters() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.resumed);
        // The web view must be the first child of the content frame.
        assertSame(activity.webView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        ShadowWebView webView = shadowOf(activity.webView);
        // GDNative must be the same object the tests call as gdNative, and GDFiles a separate
        // GdFiles bridge.
        assertSame(activity.gdNative, webView.getJavascriptInterface("GDNative"));
        assertTrue(webView.getJavascriptInterface("GDFiles") instanceof GdFiles);
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(HostBridge.INSTANCE.getSupported());
        // Registration makes the newest activity current in the static registry.
        assertSame(activity, PluginManager.currentActivity);
        // Edge to edge: the decor no longer fits the system windows and the navigation bar is see-through.
        Window window = activity.getWindow();
        assertFalse(window.decorFitsSystemWindows());
        // The navigation bar colour must be 0, fully transparent.
        assertEquals(0, window.getNavigationBarColor());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                window.getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void destroyFallsBackToTheFirstRemainingActivity() {
        // The registry is static and earlier tests leave activities in it, so it is emptied for
        // the order checks below to hold.
        PluginManager.activities.clear();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(second.get(), PluginManager.currentActivity);
        // Destroying the current activity removes it and makes the first remaining entry, in
        // insertion order, current.
        second.pause().stop().destroy();
        assertFalse(PluginManager.activities.containsKey(second.get()));
        assertSame(first.get(), PluginManager.currentActivity);
        first.pause().stop().destroy();
        // Destroying the last activity leaves no current activity and an empty map.
        assertNull(PluginManager.currentActivity);
        assertTrue(PluginManager.activities.isEmpty());
    }

    @Test
    public void fullscreenHidesAndShowsTheBars() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WindowInsetsController controller = activity.getWindow().getInsetsController();
        activity.gdNative.setFullscreen(true);
        // The bars count as hidden when their bits are missing from the requested visible types.
        // Swipe-to-show behaviour and short-edges cutout mode come with fullscreen.
        assertEquals(0, controller.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, controller.getSystemBarsBehavior());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        activity.gdNative.setFullscreen(false);
        // Leaving fullscreen puts every system-bar bit back into the requested visible types.
        assertEquals(WindowInsets.Type.systemBars(), controller.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
    }

    @Test
    public void orientationFollowsTheName() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.gdNative.setOrientation("landscape");
        // The landscape and portrait names are expected to give requested orientations 6 and 7,
        // and null gives 13.
        assertEquals(6, activity.getRequestedOrientation());
        activity.gdNative.setOrientation("portrait");
        assertEquals(7, activity.getRequestedOrientation());
        activity.gdNative.setOrientation(null);
        assertEquals(13, activity.getRequestedOrientation());
    }

    @Test
    public void showKeyboardFocusesTheContentAndShowsTheKeyboard() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.gdNative.showKeyboard();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(manager).isSoftInputVisible());
    }

    @Test
    public void imeVisibleFollowsTheInsets() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View content = activity.findViewById(android.R.id.content);
        // The insets are dispatched straight to the content view, so imeVisible reports the last
        // insets the listener saw, not any real keyboard.
        content.dispatchApplyWindowInsets(new WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), true).build());
        assertTrue(activity.gdNative.imeVisible());
        content.dispatchApplyWindowInsets(new WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), false).build());
        assertFalse(activity.gdNative.imeVisible());
    }
}
