/*
 * Robolectric tests of the screen-capture flow. hostRequestCapture opens a consent dialog with
 * request code 4201, a granted result starts AndroidHostService with the generation as the gen
 * extra, and nativeResume reports which generation the native core holds. The tests answer the
 * dialog, build the started service from its intent, and fake the media projection binder so a
 * granted result can be turned into a working projection. Because the core keeps generations for
 * the whole process, each request takes a new value from the static lastGen.
 */
package com.dalvomex.gdremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;

/** Consent, AndroidHostService and the native core, through MainActivity and its GDNative bridge. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSharingTest {
    /** The core keeps the newest generation for the whole process, so each request uses a newer one. */
    private static long lastGen = 100;

    /** The projection the consent dialog hands back, seen through the binder its result carries. */
    private static final class Projection extends Binder {
        /**
         * Set when the projection starts or registers a callback. The test calls onStop on it to
         * end the projection.
         */
        IMediaProjectionCallback callback;

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            // Each lookup returns a new dynamic proxy over IMediaProjection that answers calls by
            // method name.
            return (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        // Both methods store their callback argument, so whichever runs last
                        // decides what onStop reaches.
                        case "start": case "registerCallback": callback = (IMediaProjectionCallback) args[0]; return null;
                        case "asBinder": return this;
                        // Virtual display flags pass through unchanged, and the task id is -1.
                        case "applyVirtualDisplayFlags": return args[0];
                        case "getTaskId": return -1;
                    }
                    // Every other method returns true when it returns boolean and null otherwise.
                    return method.getReturnType() == boolean.class ? true : null;
                });
        }
    }

    private static ActivityController<MainActivity> requestCapture(long gen) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // An empty string is the bridge's success result.
        assertEquals("", controller.get().gdNative.hostRequestCapture(String.valueOf(gen)));
        return controller;
    }

    /** Answers the consent dialog the activity opened, which must carry request code 4201. */
    private static void answer(MainActivity activity, int resultCode, Intent data) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4201, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
    }

    /** Runs the service that the consent result started for the generation. */
    private static ServiceController<AndroidHostService> runStartedService(Activity activity, long gen) {
        // The start only queues the intent, so the service is built from it here. A gen extra of
        // -1 would mean the extra is missing.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(AndroidHostService.class.getName(), started.getComponent().getClassName());
        assertEquals(gen, started.getLongExtra("gen", -1));
        return Robolectric.buildService(AndroidHostService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void hostRequestCaptureOpensTheConsentDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A generation that does not parse as a number is refused with bad generation.
        assertEquals("bad generation", activity.gdNative.hostRequestCapture("x"));
        long gen = ++lastGen;
        assertEquals("", activity.gdNative.hostRequestCapture(String.valueOf(gen)));
        assertEquals(4201, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(gen, activity.captureGen);
        assertFalse(activity.singleAppCapture);
        assertEquals("", activity.gdNative.hostRequestCapture(String.valueOf(++lastGen), true));
        // The two-argument call with true marks the capture as single-app.
        assertTrue(activity.singleAppCapture);
        // The flag is static, so it is reset to keep later tests from inheriting it.
        MainActivity.singleAppRequested = false;
    }

    @Test
    public void refusalWaitsAndResumeSharingAsksAgainAfterRecreation() {
        long gen = ++lastGen;
        ActivityController<MainActivity> controller = requestCapture(gen);
        answer(controller.get(), Activity.RESULT_CANCELED, null);
        // A refusal starts no service.
        assertNull(shadowOf(controller.get().getApplication()).getNextStartedService());
        assertEquals(gen, HostBridge.nativeResume());
        // After a refusal, nativeResume must return this generation and the activity's captureGen
        // goes back to -1.
        assertEquals(-1, controller.get().captureGen);

        // A RESUME_SHARING intent brings the refused generation back into captureGen, and
        // recreating the activity keeps it.
        controller.pause().newIntent(new Intent("com.dalvomex.gdremote.RESUME_SHARING")).resume();
        assertEquals(gen, controller.get().captureGen);
        controller.recreate();
        assertEquals(gen, controller.get().captureGen);
    }

    @Test
    public void grantStartsSharingUntilTheProjectionStops() throws Exception {
        long gen = ++lastGen;
        ActivityController<MainActivity> controller = requestCapture(gen);
        Projection projection = new Projection();
        Bundle extras = new Bundle();
        // The projection binder goes under the extra the system uses, so the activity can build a
        // projection from the result.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection);
        answer(controller.get(), Activity.RESULT_OK, new Intent().putExtras(extras));
        ServiceController<AndroidHostService> service = runStartedService(controller.get(), gen);
        ShadowService shadow = shadowOf(service.get());
        assertEquals(44, shadow.getLastForegroundNotificationId());
        assertFalse(shadow.isStoppedBySelf());
        // ShadowLog collects lines by tag. The started line must carry this generation followed by
        // a space, so a longer number with the same prefix does not match.
        assertTrue(ShadowLog.getLogsForTag("GDRemote").stream()
            .anyMatch(log -> log.msg.startsWith("a2a: capture_started gen=" + gen + " ")));
        // While capture runs, nativeResume must not return this generation.
        assertNotEquals(gen, HostBridge.nativeResume());

        projection.callback.onStop();
        // Idling the main looper runs the work the stop posts before the checks read its effects.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(gen, HostBridge.nativeResume());
        assertTrue(shadow.isStoppedBySelf());
        NotificationManager manager = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // The stop posts notification 45, whose tap intent has the RESUME_SHARING action tested
        // above.
        Notification stopped = shadowOf(manager).getNotification(45);
        assertNotNull(stopped);
        assertEquals("com.dalvomex.gdremote.RESUME_SHARING",
            shadowOf(stopped.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void failedSetupReachesTheCore() {
        long gen = ++lastGen;
        ActivityController<MainActivity> controller = requestCapture(gen);
        // RESULT_OK without the projection extra: the service still starts, fails its setup, stops
        // itself, and nativeResume returns the generation.
        answer(controller.get(), Activity.RESULT_OK, new Intent());
        ServiceController<AndroidHostService> service = runStartedService(controller.get(), gen);
        assertEquals(gen, HostBridge.nativeResume());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
