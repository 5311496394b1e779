/*
 * Stand-in for Tauri's Android plug-in registry, which the real app gets from the Tauri runtime.
 * It holds only the members TauriActivity uses: the manager INSTANCE, and register(activity), which
 * adds an activity to the map activities and makes it the currentActivity.
 */
package app.tauri.plugin;

import java.util.LinkedHashMap;

import unnamed.HostActivity;

public final class PluginManager {
    public static final PluginManager INSTANCE = new PluginManager();
    /** Registered activities, in the order they were registered. */
    public static final LinkedHashMap<HostActivity, HostActivity> activities = new LinkedHashMap<>();
    /** The current activity. */
    public static HostActivity currentActivity;

    public static void register(HostActivity activity) {
        activities.put(activity, activity);
        currentActivity = activity;
    }
}
