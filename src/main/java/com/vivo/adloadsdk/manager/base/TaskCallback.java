/*
 * Handed in by the SDK's caller: hears the end of an update task.
 */
package com.vivo.adloadsdk.manager.base;

import com.vivo.adloadsdk.manager.entity.PluginInfo;

public interface TaskCallback {
    void onTaskComplete(PluginInfo info, boolean forceUpdate);
}
