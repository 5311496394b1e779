/*
 * Links an activity's lifecycle to Tauri's PluginManager through that class's static members.
 * onCreate passes the activity to PluginManager.b. onDestroy removes the activity from the
 * LinkedHashMap held in the field PluginManager.b, and if PluginManager.c was this activity, it
 * moves c to another entry. The other overrides call the superclass and then walk
 * PluginManager.d's values.
 */
package com.dalvomex.gdremote;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import unnamed.HostActivity;

public abstract class TauriActivity extends WryActivity {
    public final PluginManager getPluginManager() {
        return PluginManager.a;
    }

    @Override
    public final boolean isDefaultHandlingEnabled() {
        return false;
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (Object value : PluginManager.d.values()) {
            PluginHandle plugin = (PluginHandle) value;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PluginManager pluginManager = PluginManager.a;
        PluginManager.b(this);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        for (Object value : PluginManager.d.values()) {
            PluginHandle plugin = (PluginHandle) value;
        }
        // LinkedHashMap keeps insertion order, so the fallback below is the earliest-inserted key
        // still present.
        LinkedHashMap activities = PluginManager.b;
        // Removal happens before the check, so this activity can never be picked as its own
        // replacement.
        activities.remove(this);
        if (Objects.equals(PluginManager.c, this)) {
            // Fall back to the first remaining activity, or null if none is left.
            Iterable keys = activities.keySet();
            Object first = null;
            if (keys instanceof List) {
                List list = (List) keys;
                if (!list.isEmpty()) {
                    first = list.get(0);
                }
            } else {
                Iterator iterator = keys.iterator();
                if (iterator.hasNext()) {
                    first = iterator.next();
                }
            }
            // For example, with keys A, B and this activity, removing this one while c equals it
            // sets c to A.
            PluginManager.c = (HostActivity) first;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (Object value : PluginManager.d.values()) {
            PluginHandle plugin = (PluginHandle) value;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (Object value : PluginManager.d.values()) {
            PluginHandle plugin = (PluginHandle) value;
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        for (Object value : PluginManager.d.values()) {
            PluginHandle plugin = (PluginHandle) value;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for (Object value : PluginManager.d.values()) {
            PluginHandle plugin = (PluginHandle) value;
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        for (Object value : PluginManager.d.values()) {
            PluginHandle plugin = (PluginHandle) value;
        }
    }
}
