/*
 * A plugin_ready row: a plugin and the plugin it follows.
 */
package com.vivo.adloadsdk.manager.entity;

public class PluginReady {
    public int pluginSv;
    public int prePluginSv;

    public int getPluginSv() {
        return pluginSv;
    }
}
