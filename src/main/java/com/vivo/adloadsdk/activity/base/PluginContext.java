/*
 * A context over the host context whose class loader is the plugin's.
 */
package com.vivo.adloadsdk.activity.base;

import android.content.Context;
import android.content.ContextWrapper;

import com.vivo.adloadsdk.loader.PluginClassLoader;
import com.vivo.adloadsdk.loader.PluginInfo;

public class PluginContext extends ContextWrapper {
    public PluginInfo pluginInfo;
    public PluginClassLoader classLoader;

    /**
     * Built with no base. attachBaseContext accepts a base only once, so init is a one-time call
     * and must run before anything reaches the base context.
     */
    public PluginContext() {
        super(null);
    }

    public void init(PluginInfo pluginInfo, Context base, PluginClassLoader classLoader) {
        this.pluginInfo = pluginInfo;
        this.classLoader = classLoader;
        attachBaseContext(base);
    }

    /**
     * Returns the plugin's loader instead of the base's, so code that loads classes through this
     * context's loader finds plugin classes.
     */
    @Override
    public ClassLoader getClassLoader() {
        return classLoader;
    }
}
