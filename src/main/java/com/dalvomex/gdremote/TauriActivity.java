/*
 * Links an activity's lifecycle to Tauri's PluginManager through that class's static members.
 * onCreate passes the activity to PluginManager.register. onDestroy removes the activity from the
 * LinkedHashMap held in the field PluginManager.activities, and if PluginManager.currentActivity
 * was this activity, it moves currentActivity to another entry.
 */
package com.dalvomex.gdremote;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import app.tauri.plugin.PluginManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;

import unnamed.HostActivity;

public abstract class TauriActivity extends WryActivity {
    public final PluginManager getPluginManager() {
        return PluginManager.INSTANCE;
    }

    @Override
    public final boolean isDefaultHandlingEnabled() {
        return false;
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PluginManager.register(this);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // LinkedHashMap keeps insertion order, so the fallback below is the earliest-inserted key
        // still present.
        LinkedHashMap<HostActivity, HostActivity> activities = PluginManager.activities;
        // Removal happens before the check, so this activity can never be picked as its own
        // replacement.
        activities.remove(this);
        if (Objects.equals(PluginManager.currentActivity, this)) {
            // Fall back to the first remaining activity, or null if none is left.
            HostActivity first = null;
            Iterator<HostActivity> iterator = activities.keySet().iterator();
            if (iterator.hasNext()) {
                first = iterator.next();
            }
            // For example, with keys A, B and this activity, removing this one while it is the
            // current activity sets currentActivity to A.
            PluginManager.currentActivity = first;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public final void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }
}
