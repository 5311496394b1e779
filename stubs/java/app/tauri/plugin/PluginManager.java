/*
 * Stand-in for Tauri's Android plug-in registry, which the real app gets from the Tauri runtime.
 * It holds only the members TauriActivity uses: the manager a, b(activity) that registers an
 * activity in the map b and makes it the current activity c, and the plug-in map d.
 */
package app.tauri.plugin;

import java.util.LinkedHashMap;

import unnamed.HostActivity;

public final class PluginManager {
    public static final PluginManager a = new PluginManager();
    /** Registered activities, in the order they were registered. */
    public static final LinkedHashMap b = new LinkedHashMap();
    /** The current activity. */
    public static HostActivity c;
    /** Loaded plug-ins by name. */
    public static final LinkedHashMap d = new LinkedHashMap();

    public static void b(HostActivity activity) {
        b.put(activity, activity);
        c = activity;
    }
}
