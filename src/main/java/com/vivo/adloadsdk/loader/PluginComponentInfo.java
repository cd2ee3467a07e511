/*
 * Common part of a plugin's declared components: the class name.
 */
package com.vivo.adloadsdk.loader;

public class PluginComponentInfo {
    public String name;
}
