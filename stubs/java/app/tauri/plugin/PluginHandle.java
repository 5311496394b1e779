/*
 * Stand-in for Tauri's handle of one loaded plug-in; TauriActivity only casts the values of
 * PluginManager.d to it.
 */
package app.tauri.plugin;

public final class PluginHandle {
}
