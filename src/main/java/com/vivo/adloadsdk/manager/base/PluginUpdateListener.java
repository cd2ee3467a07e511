/*
 * Handed in by the SDK's caller: checks for an update of the given type and hears the result.
 */
package com.vivo.adloadsdk.manager.base;

import com.vivo.adloadsdk.manager.check.CheckCallback;
import com.vivo.adloadsdk.manager.entity.PluginInfo;

public interface PluginUpdateListener {
    void checkUpdate(int type, CheckCallback callback);

    void onUpdateComplete(PluginInfo info);
}
