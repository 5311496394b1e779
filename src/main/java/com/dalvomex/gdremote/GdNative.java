/*
 * Exposes methods to the web view's JavaScript that open Android settings pages, ask for the
 * notification permission, change window state and forward capture requests to MainActivity.
 * WebView calls these methods on a background thread. Each UI-touching entry therefore posts a
 * static run* helper to the activity's UI thread, and these helpers share the activity and the
 * notificationsAsked flag. setSessionCount stores the count in lastCount and starts or stops
 * SessionService through applyService. resume replays that count when the app comes back.
 * setupStatus gathers permission and service state into one JSON string for the setup screen.
 */
package com.dalvomex.gdremote;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CutoutHelper;
import unnamed.KeyboardControl;
import unnamed.NotificationChannels;
import unnamed.NotificationSender;
import unnamed.NotificationState;
import unnamed.PlatformCompat;
import unnamed.ServiceStarter;
import unnamed.Strings;
import unnamed.SystemBarsController;
import unnamed.SystemBarsController26;
import unnamed.SystemBarsControllerImpl;

/**
 * Native helpers the web UI calls through the GDNative JavaScript interface:
 * Android settings pages, permission requests, window state and capture requests.
 */
public final class GdNative {

    /**
     * Written on the JavaScript thread by setSessionCount and read on the UI thread by resume,
     * hence volatile. Zero or less means no session service should run.
     */
    private volatile int lastCount;
    /**
     * Read and written only inside runnables posted to the UI thread. runRequestNotifications
     * combines it with the flag persisted in preferences.
     */
    private boolean notificationsAsked;
    private final Activity activity;

    public GdNative(Activity activity) {
        this.activity = activity;
    }

    /**
     * Target of this package's app details page, used as the fallback by every opener below when
     * its specific page fails.
     */
    private Intent appInfoIntent() {
        return new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.fromParts("package", activity.getPackageName(), null));
    }

    /**
     * Starts the session service with the given count, or stops it when the count is zero.
     * Returns an error text, or an empty string on success.
     */
    private String applyService(int count) {
        Intent intent = new Intent(activity, SessionService.class);
        // A count of zero or less stops the service and reports success with an empty string.
        if (count <= 0) {
            activity.stopService(intent);
            return "";
        }
        intent.putExtra("count", count);
        try {
            int sdk = Build.VERSION.SDK_INT;
            // API 26 and later require the foreground start; older versions use a plain
            // startService.
            if (sdk >= Build.VERSION_CODES.O) {
                ServiceStarter.startForegroundService(activity, intent);
            } else {
                activity.startService(intent);
            }
            // The service has already been started at this point. On API 33+ without the
            // notification permission, the caller still gets "notifications-blocked" instead of
            // success.
            if (sdk >= Build.VERSION_CODES.TIRAMISU && PlatformCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                return "notifications-blocked";
            }
            return "";
        } catch (Exception e) {
            Log.w("GDRemote", "could not start the session service", e);
            String message = e.getMessage();
            // Falls back to the exception's class name, so a failure never reads as success. An
            // IllegalStateException without a message yields "IllegalStateException".
            return message == null ? e.getClass().getSimpleName() : message;
        }
    }

    /** Asks for the notification permission at most once per instance. */
    private void askForNotifications() {
        // Below API 33 no runtime permission exists, so nothing is asked and the flag stays unset.
        if (!notificationsAsked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationsAsked = true;
            // The flag is set even when the permission is already granted, so later calls skip the
            // check. 1001 is the same request code runRequestNotifications uses.
            if (PlatformCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                PlatformCompat.requestPermissions(activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 1001);
            }
        }
    }

    /**
     * Returns false instead of throwing when startActivity fails, for example when no activity
     * handles the action, so callers can try a fallback page.
     */
    private boolean open(Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.w("GDRemote", "could not open " + intent.getAction(), e);
            return false;
        }
    }

    /**
     * The run* helpers do the work of the matching public methods and are always reached through
     * runOnUiThread.
     */
    private static void runOpenAccessibilitySettings(GdNative gn) {
        String component = new ComponentName(gn.activity, GdAccessibilityService.class).flattenToString();
        Intent intent = new Intent("android.settings.ACCESSIBILITY_DETAILS_SETTINGS")
                .putExtra("android.intent.extra.COMPONENT_NAME", component);
        // The per-service page is tried only on API 30+. Below that, or when opening it fails, the
        // general accessibility list is opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && gn.open(intent)) {
            return;
        }
        gn.open(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
    }

    private static void runOpenAppInfo(GdNative gn) {
        gn.open(gn.appInfoIntent());
    }

    private static void runOpenBatterySettings(GdNative gn) {
        if (!gn.open(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"))) {
            gn.open(gn.appInfoIntent());
        }
    }

    private static void runOpenNotificationSettings(GdNative gn) {
        Intent intent;
        // API 26+ has a per-app notification page keyed by package name; older versions go
        // straight to the app details page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                    .putExtra("android.provider.extra.APP_PACKAGE", gn.activity.getPackageName());
        } else {
            intent = gn.appInfoIntent();
        }
        if (!gn.open(intent)) {
            gn.open(gn.appInfoIntent());
        }
    }

    private static void runOpenWriteSettings(GdNative gn) {
        // The write-settings page is opened for this package's URI, with the app details page as
        // the fallback.
        if (!gn.open(new Intent("android.settings.action.MANAGE_WRITE_SETTINGS",
                Uri.fromParts("package", gn.activity.getPackageName(), null)))) {
            gn.open(gn.appInfoIntent());
        }
    }

    private static void runRequestNotifications(GdNative gn) {
        // Persisting the asked flag in the gd.setup preferences lets it outlive the process,
        // unlike the instance field.
        SharedPreferences prefs = gn.activity.getSharedPreferences("gd.setup", Context.MODE_PRIVATE);
        // Below API 33 the permission counts as granted.
        boolean granted = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && PlatformCompat.checkSelfPermission(gn.activity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED);
        boolean asked = prefs.getBoolean("notificationsAsked", false) || gn.notificationsAsked;
        // The dialog is shown when the permission is missing and either it was never asked or
        // Android still reports a rationale after a denial. So the first call asks, a call after
        // one denial asks again, and a call after Android stops offering the dialog falls through.
        // An already granted permission also falls through, to the settings page.
        if (!granted && (!asked
                || PlatformCompat.shouldShowRequestPermissionRationale(gn.activity, "android.permission.POST_NOTIFICATIONS"))) {
            // Both flags are set before the request, so a repeated call is treated as already
            // asked.
            prefs.edit().putBoolean("notificationsAsked", true).apply();
            gn.notificationsAsked = true;
            PlatformCompat.requestPermissions(gn.activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 1001);
            return;
        }
        // No dialog can be shown any more: open the settings page instead.
        gn.openNotificationSettings();
    }

    private static void runSetFullscreen(GdNative gn, boolean on) {
        Window window = gn.activity.getWindow();
        View decorView = window.getDecorView();
        KeyboardControl keyboard = new KeyboardControl(decorView);
        int sdk = Build.VERSION.SDK_INT;
        SystemBarsController controller;
        if (sdk >= Build.VERSION_CODES.R) {
            controller = new SystemBarsControllerImpl(window, keyboard, 1);
        } else if (sdk >= Build.VERSION_CODES.O) {
            controller = new SystemBarsController26(window, keyboard, 0);
        } else {
            controller = new SystemBarsControllerImpl(window, keyboard, 0);
        }
        if (on) {
            // On API 28+ the window attributes go through CutoutHelper.useShortEdges and are
            // written back with setAttributes, since changing the returned object alone does not
            // update the window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                CutoutHelper.useShortEdges(attributes);
                window.setAttributes(attributes);
            }
            controller.hideSystemBars();
            // Swipe-to-show is enabled on the same controller after hiding. Turning fullscreen off
            // only shows the bars and leaves the window attributes as they were.
            controller.allowSwipeToShow();
            return;
        }
        controller.showSystemBars();
    }

    private static void runSetOrientation(GdNative gn, String orientation) {
        // "landscape" maps to sensor landscape, "portrait" to sensor portrait, and any other
        // string, including null, to full user.
        // Calling equals on the literal avoids a null check.
        gn.activity.setRequestedOrientation("landscape".equals(orientation)
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : "portrait".equals(orientation)
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
    }

    private static void runSetSessionCount(GdNative gn, int count) {
        Window window = gn.activity.getWindow();
        // Keep the screen on while sessions are connected.
        if (count > 0) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Only a positive count prompts for notifications, and askForNotifications limits that to
        // one prompt per instance.
        if (count > 0) {
            gn.askForNotifications();
        }
    }

    private static void runShowKeyboard(GdNative gn) {
        // Without a focused view, the activity's content view becomes the target.
        View currentFocus = gn.activity.getWindow().getCurrentFocus();
        if (currentFocus == null) {
            currentFocus = gn.activity.findViewById(android.R.id.content);
        }
        InputMethodManager manager = (InputMethodManager) gn.activity.getSystemService("input_method");
        // Focus is requested first because the soft input is shown for the focused view.
        currentFocus.requestFocus();
        manager.showSoftInput(currentFocus, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Whether the accessibility input service is currently connected. */
    @JavascriptInterface
    public boolean hostInputReady() {
        // Answers from GdAccessibilityService's static instance field, without binding or reading
        // settings.
        return GdAccessibilityService.instance != null;
    }

    /** Whether a keyboard is currently on screen (see MainActivity). */
    @JavascriptInterface
    public boolean imeVisible() {
        // Any activity other than MainActivity answers false. imeShown is volatile, so a value set
        // on the UI thread is seen on this thread.
        MainActivity main = (activity instanceof MainActivity) ? (MainActivity) activity : null;
        if (main != null) {
            return main.imeShown;
        }
        return false;
    }

    /**
     * Asks the activity to show the screen capture dialog for the given session generation.
     * Returns an error text, or an empty string when the dialog was requested.
     */
    @JavascriptInterface
    public String hostRequestCapture(String generation) {
        return hostRequestCapture(generation, false);
    }

    /** Like {@link #hostRequestCapture(String)}, optionally asking for a single app on Android 14+. */
    @JavascriptInterface
    public String hostRequestCapture(String generation, boolean singleApp) {
        // A null or non-numeric generation fails at once with "bad generation"; "42" becomes 42
        // and is passed on.
        Long gen = Strings.toLongOrNull(generation);
        if (gen == null) return "bad generation";
        MainActivity main = (activity instanceof MainActivity) ? (MainActivity) activity : null;
        if (main == null) return "no activity";
        // The dialog starts later on the UI thread, so an empty result only means the request was
        // posted, not that consent was given. The answer arrives in MainActivity.onActivityResult.
        main.runOnUiThread(() -> main.startCaptureConsent(gen, singleApp));
        return "";
    }

    @JavascriptInterface
    public void notifyIncoming(String request) {
    }

    /** App details page — for permissions that cannot be granted in place. */
    @JavascriptInterface
    public void openAppInfo() { activity.runOnUiThread(() -> runOpenAppInfo(this)); }

    /** This app's notification settings page, from where notifications can be turned back on. */
    @JavascriptInterface
    public void openNotificationSettings() { activity.runOnUiThread(() -> runOpenNotificationSettings(this)); }

    /**
     * Asks for the notification permission when Android still allows the dialog,
     * otherwise opens the app's notification settings.
     */
    @JavascriptInterface
    public void requestNotifications() {
        activity.runOnUiThread(() -> runRequestNotifications(this));
    }

    /** Write-settings page. */
    @JavascriptInterface
    public void openWriteSettings() { activity.runOnUiThread(() -> runOpenWriteSettings(this)); }

    /** The battery optimization list, or the app info page when that cannot be opened. */
    @JavascriptInterface
    public void openBatterySettings() { activity.runOnUiThread(() -> runOpenBatterySettings(this)); }

    /**
     * This service's accessibility page on Android 11+, or the general
     * accessibility list when that page cannot be opened.
     */
    @JavascriptInterface
    public void openAccessibilitySettings() { activity.runOnUiThread(() -> runOpenAccessibilitySettings(this)); }

    /** Focuses the current view (or the content view) and shows the soft keyboard. */
    @JavascriptInterface
    public void showKeyboard() { activity.runOnUiThread(() -> runShowKeyboard(this)); }

    /** Restarts the session service after a return to the app while sessions are connected. */
    public void resume() {
        // Called from MainActivity.onResume, not from JavaScript. The volatile count is read once,
        // and applyService's error text is dropped here.
        int count = this.lastCount;
        if (count > 0) {
            applyService(count);
        }
    }

    /** Sets the screen-on flag and the session service for the number of connected sessions. */
    @JavascriptInterface
    public String setSessionCount(int count) {
        // Stored first so that resume always replays the latest count.
        this.lastCount = count;
        // The window flags change later on the UI thread. The service is started or stopped right
        // away on the calling thread, and its error text or empty string goes back to the page.
        activity.runOnUiThread(() -> runSetSessionCount(this, count));
        return applyService(count);
    }

    /** Turns the background ready service on or off and returns its answer. */
    @JavascriptInterface
    public String setReadyInBackground(boolean on) {
        // Only turning on prompts for notifications; the prompt is posted to the UI thread while
        // update runs on the calling thread.
        if (on) {
            activity.runOnUiThread(() -> askForNotifications());
        }
        return ReadyService.Companion.update(activity, on);
    }

    /** Permissions and service state for the setup screen, as JSON. */
    @JavascriptInterface
    public String setupStatus() throws JSONException {
        NotificationSender sender = new NotificationSender(activity);
        int sdk = Build.VERSION.SDK_INT;
        // Counts as permitted below API 33. The reported notifications value also requires
        // NotificationState.areEnabled on the sender's manager.
        boolean permitted = !(sdk >= Build.VERSION_CODES.TIRAMISU
                && PlatformCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED);
        boolean requestsChannel;
        if (sdk >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) activity.getSystemService("notification");
            NotificationChannel channel = NotificationChannels.getRequestsChannel(manager);
            // A missing requests channel counts as usable; only an existing channel with
            // importance IMPORTANCE_NONE, the blocked level, makes this false.
            requestsChannel = channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        } else {
            requestsChannel = true;
        }
        String enabled = Settings.Secure.getString(activity.getContentResolver(), "enabled_accessibility_services");
        ComponentName name = new ComponentName(activity, GdAccessibilityService.class);
        // The setting may be null, which is treated as an empty list. For "a/.A:b/.B" each
        // colon-separated entry is parsed back to a ComponentName and compared, stopping at the
        // first match. A malformed entry parses to null and never matches.
        List<String> services = Strings.split(enabled == null ? "" : enabled, new char[]{':'});
        boolean accessibilityEnabled = false;
        Iterator<String> iterator = services.iterator();
        while (iterator.hasNext()) {
            if (name.equals(ComponentName.unflattenFromString(iterator.next()))) {
                accessibilityEnabled = true;
                break;
            }
        }
        PowerManager power = (PowerManager) activity.getSystemService("power");
        // ReadyService's static state is read directly, and a null last error becomes an empty
        // string in the JSON.
        String readyError = ReadyService.lastError;
        return new JSONObject()
                .put("sdk", sdk)
                .put("notifications", permitted && NotificationState.areEnabled(sender.manager))
                .put("requestsChannel", requestsChannel)
                .put("accessibilityEnabled", accessibilityEnabled)
                .put("accessibilityConnected", GdAccessibilityService.instance != null)
                .put("batteryUnrestricted", power.isIgnoringBatteryOptimizations(activity.getPackageName()))
                .put("readyInBackground", activity.getSharedPreferences("gd.ready", Context.MODE_PRIVATE).getBoolean("on", false))
                .put("readyRunning", ReadyService.running)
                .put("readyError", readyError != null ? readyError : "")
                .put("singleAppPossible", sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                .put("writeSettings", Settings.System.canWrite(activity))
                .toString();
    }

    /**
     * Fullscreen and orientation changes are posted to the UI thread and return nothing to the
     * page.
     */
    @JavascriptInterface public void setFullscreen(boolean on) { activity.runOnUiThread(() -> runSetFullscreen(this, on)); }

    @JavascriptInterface public void setOrientation(String orientation) { activity.runOnUiThread(() -> runSetOrientation(this, orientation)); }
}
