/*
 * Answer of an update check: the plugin record found, or a failure.
 */
package com.vivo.adloadsdk.manager.check;

import com.vivo.adloadsdk.manager.entity.PluginInfo;

public interface CheckCallback {
    void onCheckComplete(PluginInfo check);

    void onFailure(String errorMsg, int code);
}
