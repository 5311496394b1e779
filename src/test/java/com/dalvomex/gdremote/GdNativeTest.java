/*
 * Robolectric tests that call MainActivity's gdNative bridge and read its effects back through
 * shadows: started and stopped activities and services, posted notifications, shared preferences,
 * window flags and the JSON setup status. JUnit makes a new test instance per method, so every
 * test gets a fresh activity already taken through setup by the field initializers. The shadow
 * queues are consumed oldest first, so tests drain starts they do not check before asserting on
 * the next one. Some state outlives a test: the latest wake lock, ReadyService.running and
 * MainActivity.pendingRequest are all static.
 */
package com.dalvomex.gdremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

/** Settings pages, notifications and the app's services, through the GDNative bridge MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
public class GdNativeTest {
    /**
     * The runtime permission these tests grant and whose rationale flag they toggle, kept as a
     * plain string.
     */
    private static final String NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * setup() runs create, start and resume, so the bridge and activity are live before any test
     * body runs.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final ShadowActivity shadowActivity = shadowOf(activity);

    /**
     * Pops the oldest unread started activity. When none is queued the shadow gives null and this
     * throws a NullPointerException, so it is used only where a start is expected.
     */
    private String nextAction() {
        return shadowActivity.getNextStartedActivity().getAction();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void settingsOpenersOpenTheirPages() {
        activity.gdNative.openAppInfo();
        Intent info = shadowActivity.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        // The app-details page addresses the package with a package: URI, while the notification
        // page passes the package name as an extra.
        assertEquals("package:com.dalvomex.gdremote", info.getDataString());
        activity.gdNative.openNotificationSettings();
        Intent notificationPage = shadowActivity.getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notificationPage.getAction());
        assertEquals("com.dalvomex.gdremote", notificationPage.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        activity.gdNative.openWriteSettings();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, nextAction());
        activity.gdNative.openBatterySettings();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextAction());
        activity.gdNative.openAccessibilitySettings();
        Intent accessibility = shadowActivity.getNextStartedActivity();
        // The action is matched as a literal string, and the extra must be the flattened component
        // name of the accessibility service, in package/class form.
        assertEquals("android.settings.ACCESSIBILITY_DETAILS_SETTINGS", accessibility.getAction());
        assertEquals("com.dalvomex.gdremote/com.dalvomex.gdremote.GdAccessibilityService",
                accessibility.getStringExtra(Intent.EXTRA_COMPONENT_NAME));
    }

    @Test
    public void settingsOpenersFallBackWhenTheirPageIsMissing() {
        // With activity checking on, starting an intent that nothing resolves fails. Only the two
        // intents registered below can open, so each opener must fall back to one of them.
        shadowApp.checkActivities(true);
        ResolveInfo page = new ResolveInfo();
        page.activityInfo = new ActivityInfo();
        page.activityInfo.packageName = "com.android.settings";
        page.activityInfo.name = "Settings";
        // The resolve info matches this exact action and package URI, so a fallback must build the
        // same intent to be found.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", app.getPackageName(), null)), page);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), page);
        activity.gdNative.openNotificationSettings();
        // The notification, write-settings and battery openers all fall back to app details, while
        // accessibility falls back to the general accessibility list.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextAction());
        activity.gdNative.openWriteSettings();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextAction());
        activity.gdNative.openBatterySettings();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextAction());
        activity.gdNative.openAccessibilitySettings();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextAction());
    }

    @Test
    public void requestNotificationsAsksWhileAndroidAllowsAndThenOpensSettings() {
        activity.gdNative.requestNotifications();
        // The first call asks for the permission with request code 1001 rather than opening a
        // page.
        assertEquals(1001, shadowActivity.getLastRequestedPermission().requestCode);
        // Denied once, with a rationale: ask again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(NOTIFICATIONS, true);
        // Drains any start left by the first call, so the null check below reflects only the
        // second call.
        shadowActivity.getNextStartedActivity();
        activity.gdNative.requestNotifications();
        // While Android still shows a rationale, the call asks again and opens no page.
        assertNull(shadowActivity.getNextStartedActivity());
        // No rationale any more: only the settings page is left.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(NOTIFICATIONS, false);
        activity.gdNative.requestNotifications();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextAction());
        // The preference file gd.setup records under notificationsAsked that the request was made.
        assertTrue(activity.getSharedPreferences("gd.setup", 0).getBoolean("notificationsAsked", false));
    }

    @Test
    public void sessionCountRunsTheSessionService() {
        // Without the notification permission the count still starts the service, but the call
        // returns notifications-blocked.
        assertEquals("notifications-blocked", activity.gdNative.setSessionCount(3));
        // Checks the window flag with value 128, which is set while the count is above zero and
        // cleared again at zero below.
        assertTrue((activity.getWindow().getAttributes().flags & 128) != 0);
        Intent start = shadowApp.getNextStartedService();
        assertEquals(SessionService.class.getName(), start.getComponent().getClassName());
        // Robolectric only records a service start, so the service is built here from the started
        // intent and given start id 1.
        ServiceController<SessionService> service = Robolectric.buildService(SessionService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // Expects foreground id 41 on the session channel, the count in the text, and a held wake
        // lock while the service runs.
        assertEquals(41, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("gdremote-session", notification.getChannelId());
        assertEquals("3 remote sessions in progress. Tap to return.",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        shadowApp.grantPermissions(NOTIFICATIONS);
        // With the permission granted the result is empty. The start this queues is drained so the
        // resume check reads the next start.
        assertEquals("", activity.gdNative.setSessionCount(2));
        shadowApp.getNextStartedService();
        // The last count is started again when the app comes back.
        controller.pause().resume();
        // The start after resume carries the last count under the count extra: 2, not the earlier
        // 3.
        assertEquals(2, shadowApp.getNextStartedService().getIntExtra("count", 0));

        assertEquals("", activity.gdNative.setSessionCount(0));
        // A count of zero clears the flag and stops the service instead of starting it.
        assertEquals(0, activity.getWindow().getAttributes().flags & 128);
        assertEquals(SessionService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        // The first argument matches start id 1 from startCommand. The service must stop itself,
        // and destroying it must release the wake lock.
        service.get().onTimeout(1, 0);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void readyInBackgroundFollowsTheSwitch() {
        assertEquals("", activity.gdNative.setReadyInBackground(true));
        // Turning the switch on is persisted as on in the gd.ready preferences before the service
        // starts.
        assertTrue(activity.getSharedPreferences("gd.ready", 0).getBoolean("on", false));
        Intent start = shadowApp.getNextStartedService();
        assertEquals(ReadyService.class.getName(), start.getComponent().getClassName());
        ServiceController<ReadyService> service = Robolectric.buildService(ReadyService.class, start).create().startCommand(0, 1);
        // The flag is static, so it reports the service's state independently of this controller
        // and must read false after destroy.
        assertTrue(ReadyService.running);
        assertEquals("gdremote-session", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        // Reasserted on every return while the preference is on.
        controller.pause().resume();
        assertEquals(ReadyService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        assertEquals("", activity.gdNative.setReadyInBackground(false));
        assertFalse(activity.getSharedPreferences("gd.ready", 0).getBoolean("on", true));
        // Switching off writes false and stops the service.
        assertEquals(ReadyService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(ReadyService.running);
        controller.pause().resume();
        // With the preference off and the service destroyed, a resume starts nothing, so the
        // restart on return depends on the preference.
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void setupStatusFollowsTheState() throws Exception {
        JSONObject before = new JSONObject(activity.gdNative.setupStatus());
        assertFalse(before.getBoolean("notifications"));
        assertTrue(before.getBoolean("requestsChannel"));
        assertFalse(before.getBoolean("accessibilityEnabled"));
        assertFalse(before.getBoolean("batteryUnrestricted"));
        assertFalse(before.getBoolean("readyInBackground"));
        // Before any setup every check reads false except requestsChannel. The sdk field is
        // expected to be 35, the emulated API level.
        assertEquals(35, before.getInt("sdk"));

        shadowApp.grantPermissions(NOTIFICATIONS);
        // Once a gdremote-requests channel exists with importance 0, requestsChannel is expected
        // to turn false.
        notifications().createNotificationChannel(new NotificationChannel("gdremote-requests", "Connection requests", 0));
        // The enabled list is colon-separated and uses the short .Class form, so the bridge must
        // find its own entry after another app's entry.
        Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services",
                "other.app/.Service:com.dalvomex.gdremote/.GdAccessibilityService");
        // Ignoring battery optimisations for this package is what batteryUnrestricted reports.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        activity.gdNative.setReadyInBackground(true);
        JSONObject after = new JSONObject(activity.gdNative.setupStatus());
        assertTrue(after.getBoolean("notifications"));
        assertFalse(after.getBoolean("requestsChannel"));
        assertTrue(after.getBoolean("accessibilityEnabled"));
        assertTrue(after.getBoolean("batteryUnrestricted"));
        assertTrue(after.getBoolean("readyInBackground"));
        // A successful background start leaves readyError empty.
        assertEquals("", after.getString("readyError"));

        // Turning notifications off at the manager flips notifications back to false even though
        // the permission stays granted.
        shadowOf(notifications()).setNotificationsEnabled(false);
        assertFalse(new JSONObject(activity.gdNative.setupStatus()).getBoolean("notifications"));
    }

    @Test
    public void hostInputReadyWhileTheAccessibilityServiceIsConnected() {
        // The service is created but not connected, so readiness follows onServiceConnected and
        // onUnbind rather than creation.
        ServiceController<GdAccessibilityService> service = Robolectric.buildService(GdAccessibilityService.class).create();
        assertFalse(activity.gdNative.hostInputReady());
        service.get().onServiceConnected();
        assertTrue(activity.gdNative.hostInputReady());
        service.get().onUnbind(new Intent());
        assertFalse(activity.gdNative.hostInputReady());
    }

    @Test
    public void connectionRequestNotifiesOnlyInTheBackground() {
        MainActivity.Companion.showConnectionRequest(app, "first", "Laptop", 30);
        // While the activity is resumed, no notification with id 43 is posted.
        assertNull(shadowOf(notifications()).getNotification(43));

        controller.pause();
        MainActivity.Companion.showConnectionRequest(app, "second", "Laptop", 900);
        Notification notification = shadowOf(notifications()).getNotification(43);
        assertNotNull(notification);
        assertEquals("gdremote-requests", notification.getChannelId());
        assertEquals("Laptop wants to connect to this phone. Tap to answer.",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With 900 as the last argument, the notification's timeout is expected to be 300000 ms.
        assertEquals(300_000L, notification.getTimeoutAfter());
        // The static pendingRequest holds the id of the latest request, here second.
        assertEquals("second", MainActivity.pendingRequest);
    }
}
