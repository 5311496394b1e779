/*
 * Hosts the Tauri web view, registers the GDNative and GDFiles JavaScript bridges, and runs the
 * screen capture consent flow. startCaptureConsent records the generation in captureGen and
 * launches the system dialog with request code 4201. onActivityResult clears captureGen, reports
 * the answer to HostBridge and, when the capture is granted and still wanted, starts
 * AndroidHostService. captureGen survives recreation through the saved state. A RESUME_SHARING
 * intent makes onResume ask HostBridge for the waiting generation and request consent again.
 * Static fields let Companion.showConnectionRequest skip its notification while the activity is in
 * the foreground.
 */
package com.dalvomex.gdremote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import unnamed.BarStyle;
import unnamed.BarsSetup;
import unnamed.BarsSetup26;
import unnamed.BarsSetup28;
import unnamed.BarsSetup29;
import unnamed.BarsSetup30;
import unnamed.BarsSetupLegacy;
import unnamed.DarkModeCheck;
import unnamed.ImeInsetsListener;
import unnamed.NotificationBuilder;
import unnamed.NotificationChannels;
import unnamed.NotificationSender;
import unnamed.ScrimColors;
import unnamed.ViewInsetsHelper;

public final class MainActivity extends TauriActivity {
    /**
     * Created in onWebViewCreate, so it stays null until the web view exists; onResume checks for
     * that.
     */
    public GdNative gdNative;
    public RustWebView webView;
    public int extraCount;
    /** Whether the activity is in the foreground; request notifications are shown only while it is not. */
    public volatile boolean resumed;
    /**
     * Volatile because GdNative.imeVisible reads it from the JavaScript thread.
     */
    public volatile boolean imeShown;
    /** Generation of the capture whose consent dialog is open, or -1. */
    public long captureGen = -1;
    /** Whether the current capture asked for a single app. */
    public boolean singleAppCapture;
    /** Set by a RESUME_SHARING intent; onResume then asks for capture consent again. */
    public boolean resumeSharingPending;

    /** The current activity, checked before a connection request notification is shown. */
    public static volatile WeakReference<MainActivity> activityRef;
    /** The single-app choice of the last consent request, kept for the whole process. */
    public static volatile boolean singleAppRequested;
    /** The request the last connection request notification was shown for. */
    public static volatile String pendingRequest;

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored; 4201 is the code startCaptureConsent
        // launches the dialog with.
        if (requestCode != 4201) return;
        final long gen = captureGen;
        // Cleared before any check so a repeated or late result cannot be handled twice for the
        // same generation.
        captureGen = -1;
        // A negative value means no dialog was tracked, for example after recreation without saved
        // state, and native code is not told anything.
        if (gen < 0) return;
        // Consent needs both RESULT_OK and result data, because the data is handed on to start
        // sharing.
        final boolean granted = (resultCode == RESULT_OK) && (data != null);
        // The native side answers whether the generation is still wanted.
        final boolean stillWanted = HostBridge.nativeConsentResult(gen, granted);
        Log.i("GDRemote", "a2a: consent_result gen=" + gen + " granted=" + granted
                + " stillWanted=" + stillWanted);
        // A refused or unwanted consent ends here once native code has been told. A failure to
        // start the service is reported back with the same generation.
        if (stillWanted && granted) {
            try {
                AndroidHostService.Companion.startSharing(this, gen, resultCode, data, singleAppCapture);
            } catch (Exception ex) {
                Log.w("GDRemote", "the screen sharing service could not be started", ex);
                HostBridge.nativeCaptureFailed(gen, "the screen sharing service could not be started");
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Draw edge to edge behind the system bars; this has to precede super.onCreate.
        DarkModeCheck darkMode = DarkModeCheck.INSTANCE;
        BarStyle statusBarStyle = new BarStyle(0, 0, darkMode);
        BarStyle navigationBarStyle = new BarStyle(ScrimColors.light, ScrimColors.dark, darkMode);
        View decorView = getWindow().getDecorView();
        boolean statusBarDark = darkMode.invoke(decorView.getResources());
        boolean navigationBarDark = darkMode.invoke(decorView.getResources());
        // Bar setup is chosen from the newest matching SDK level down to the legacy variant, and
        // all of it runs before super.onCreate.
        int sdk = Build.VERSION.SDK_INT;
        BarsSetup barsSetup;
        if (sdk >= Build.VERSION_CODES.R) {
            barsSetup = new BarsSetup30();
        } else if (sdk >= Build.VERSION_CODES.Q) {
            barsSetup = new BarsSetup29();
        } else if (sdk >= Build.VERSION_CODES.P) {
            barsSetup = new BarsSetup28();
        } else if (sdk >= Build.VERSION_CODES.O) {
            barsSetup = new BarsSetup26();
        } else {
            barsSetup = new BarsSetupLegacy();
        }
        barsSetup.setUp(statusBarStyle, navigationBarStyle, getWindow(), decorView, statusBarDark, navigationBarDark);
        barsSetup.adjustLayout(getWindow());

        super.onCreate(savedInstanceState);
        // Restores the generation of a dialog that was open when the activity was recreated, so
        // its result still matches. A fresh start uses -1.
        this.captureGen = savedInstanceState != null
                ? savedInstanceState.getLong("gd.captureGen", -1L)
                : -1L;
        // The process-wide choice carries into a recreated activity, so a pending result starts
        // sharing in the same mode.
        singleAppCapture = singleAppRequested;
        // Each new activity replaces the reference that showConnectionRequest checks. Being weak,
        // it does not keep a destroyed activity alive.
        activityRef = new WeakReference<>(this);
        // A null intent or action counts as no request; a match is handled later in onResume.
        resumeSharingPending = "com.dalvomex.gdremote.RESUME_SHARING".equals(
                getIntent() != null ? getIntent().getAction() : null);

        // Check for keyboard presence through the window insets
        View contentView = findViewById(android.R.id.content);
        ViewInsetsHelper.setInsetsListener(contentView, new ImeInsetsListener(this));
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // For an already running activity only the flag is set; the onResume that follows performs
        // the consent request.
        if ("com.dalvomex.gdremote.RESUME_SHARING".equals(intent.getAction())) resumeSharingPending = true;
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, so request notifications are allowed as soon as the
        // activity leaves the foreground.
        this.resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.resumed = true;
        // gdNative is null until the web view has been created.
        if (gdNative != null) {
            gdNative.resume();
        }
        // Reassert the background ready preference on every return.
        if (getSharedPreferences("gd.ready", MODE_PRIVATE).getBoolean("on", false)) {
            ReadyService.Companion.update(this, true);
        }
        // Share again: ask for consent for the session that still waits, if any.
        if (resumeSharingPending) {
            // Cleared first, so each intent triggers at most one attempt even when no session
            // waits.
            resumeSharingPending = false;
            if (HostBridge.INSTANCE.getSupported()) {
                long gen = -1;
                // A throwing native call leaves gen at -1, which is handled like no waiting
                // session.
                try { gen = HostBridge.nativeResume(); } catch (Throwable ignored) {}
                // Reuses the single-app choice of the last consent request.
                if (gen >= 0) startCaptureConsent(gen, singleAppRequested);
                else Log.i("GDRemote", "share again: no session waits any more");
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can match a consent result that arrives after the activity was
        // recreated.
        outState.putLong("gd.captureGen", this.captureGen);
    }

    @Override
    public void onWebViewCreate(RustWebView wv) {
        this.webView = wv;
        this.gdNative = new GdNative(this);
        // GDNative and GDFiles are the global object names the page's JavaScript calls.
        wv.addJavascriptInterface(this.gdNative, "GDNative");
        wv.addJavascriptInterface(new GdFiles(this, wv), "GDFiles");
        HostBridge.INSTANCE.start(this);
    }

    /**
     * Ask the capture permission for one native session.
     *
     * `singleAppWanted` asks for a single app, which Android offers from API 34;
     * below that the whole screen is requested.
     */
    public void startCaptureConsent(long gen, boolean singleAppWanted) {
        MediaProjectionManager mpm =
                (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Single-app capture needs API 34. On API 33, for example, a single-app request becomes a
        // whole-screen request and nativeSetSingleApp is not called.
        final boolean singleApp = singleAppWanted && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE);
        // Native code learns about single-app mode before the dialog opens.
        if (singleApp) HostBridge.nativeSetSingleApp(gen);

        Intent intent;
        if (singleApp) {
            intent = mpm.createScreenCaptureIntent(
                MediaProjectionConfig.createConfigForUserChoice());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On API 34+ a whole-screen request names the default display explicitly; older
            // versions use the plain intent.
            intent = mpm.createScreenCaptureIntent(
                MediaProjectionConfig.createConfigForDefaultDisplay());
        } else {
            intent = mpm.createScreenCaptureIntent();
        }
        // State is recorded before launching, so onActivityResult and a recreated activity find
        // the generation and the mode.
        singleAppRequested = singleApp;
        singleAppCapture = singleApp;
        captureGen = gen;
        Log.i("GDRemote", "a2a: consent_launched gen=" + gen
            + " singleApp=" + singleApp + " sdk=" + Build.VERSION.SDK_INT);
        try {
            startActivityForResult(intent, 4201);
        } catch (Exception ex) {
            // If the dialog cannot be opened, no result will arrive, so the generation is dropped
            // and native code is told at once.
            captureGen = -1;
            Log.w("GDRemote", "the screen sharing dialog could not be opened", ex);
            HostBridge.nativeCaptureFailed(gen, "the screen sharing dialog could not be opened");
        }
    }

    public static final class Companion {

        /** Shows a heads-up notification for a connection request while the app is not in the foreground. */
        public static void showConnectionRequest(Context ctx, String code, String peerLabel, long lifetimeSeconds) {
            Reference<MainActivity> ref = MainActivity.activityRef;
            // The notification is skipped only for a live, resumed activity; a missing or
            // collected activity lets it through.
            if (ref != null) {
                MainActivity a = ref.get();
                if (a != null && a.resumed) return;
            }

            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannels.prepare();
                // The channel is created on every call on API 26+; creating it again with the same
                // id does not reset a user's changes to it.
                manager.createNotificationChannel(new NotificationChannel(
                    "gdremote-requests",
                    "Connection requests",
                    NotificationManager.IMPORTANCE_HIGH));
            }

            Intent intent = new Intent(ctx, MainActivity.class);
            // These flags bring an existing MainActivity to the front instead of stacking a new
            // one. NEW_TASK allows starting it from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent pi = PendingIntent.getActivity(
                ctx, 3, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            NotificationBuilder builder = new NotificationBuilder(ctx, "gdremote-requests");
            builder.notification.icon = R.drawable.ic_notification;
            builder.contentTitle = NotificationBuilder.clampText("Connection request");
            builder.contentText = NotificationBuilder.clampText(peerLabel.concat(" wants to connect to this phone. Tap to answer."));
            builder.priority = Notification.PRIORITY_HIGH;
            builder.category = "call";
            builder.setFlag(Notification.FLAG_AUTO_CANCEL);
            // Time out after 5 to 300 seconds.
            builder.timeoutAfter = Math.max(5, Math.min(300, lifetimeSeconds)) * 1000;
            builder.contentIntent = pi;

            Notification n = builder.build();
            try {
                // The fixed id 43 makes a new request replace one still shown. pendingRequest
                // changes only after a successful post, so a SecurityException leaves the previous
                // value.
                new NotificationSender(ctx).notify(43, n);
                MainActivity.pendingRequest = code;
            } catch (SecurityException ex) {
                Log.w("GDRemote", "notifications are not allowed: the request waits in the app", ex);
            }
        }
    }
}
