/*
 * The start: runs MainActivity under Robolectric, the app's host here, and prints what the web
 * page's setup screen would read from GDNative.
 */
package com.dalvomex.gdremote;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("GDRemote started: " + activity.gdNative.setupStatus());
    }
}
