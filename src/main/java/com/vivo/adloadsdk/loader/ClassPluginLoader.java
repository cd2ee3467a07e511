/*
 * Loads a class from a plugin, treating the page argument as the fully qualified class name and
 * returning the Class object.
 */
package com.vivo.adloadsdk.loader;

import android.content.Context;

/**
 * Load a class in plugin
 *
 */
public class ClassPluginLoader extends PluginLoader {

    @Override
    public Object loadComponent(Context context, PluginInfo pluginInfo, String page, Object extra) throws PluginLoadException {
        return loadClass(context, pluginInfo, page, (Void) extra);
    }

    /**
     * Uses the cached or newly created plugin class loader. Any lookup failure is wrapped, so
     * loadWithInfo reports it and returns null.
     */
    public Class loadClass(Context context, PluginInfo pluginInfo, String page, Void extra) throws PluginLoadException {
        ClassLoader classLoader = getOrCreateClassLoader(pluginInfo, context);
        try {
            return classLoader.loadClass(page);
        } catch (Exception e) {
            throw new PluginLoadException(e);
        }
    }

    @Override
    public Context createContext(Context context, PluginInfo pluginInfo) {
        return null;
    }

}
