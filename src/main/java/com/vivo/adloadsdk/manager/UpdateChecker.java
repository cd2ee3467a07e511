/*
 * Filters an update check against this host and the current plugin, and downloads and installs
 * a plugin for PluginUpdater, which saves it on onDownloadComplete.
 */
package com.vivo.adloadsdk.manager;

import android.content.Context;

import com.vivo.adloadsdk.VLog;
import com.vivo.adloadsdk.manager.base.PluginUpdateListener;
import com.vivo.adloadsdk.manager.check.DownloadCallback;
import com.vivo.adloadsdk.manager.entity.PluginInfo;

import java.io.File;

public class UpdateChecker {
    public PluginUpdateListener listener;

    public UpdateChecker(PluginUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null when the check needs a newer host or is older than the current plugin.
     */
    public PluginInfo checkUpdate(Context context, PluginInfo check) throws Exception {
        long hostVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        if (check.hostSv > hostVersion) {
            VLog.info("UpdateChecker", "plugin " + check.pluginSv + " needs host " + check.hostSv);
            return null;
        }
        com.vivo.adloadsdk.loader.PluginInfo current = PluginManager.getInstance().getCurrentPluginInfo();
        if (current != null && check.pluginSv < current.getPluginId()) {
            return null;
        }
        return check;
    }

    public void download(Context context, PluginInfo info, DownloadCallback callback) {
        File apk = new PluginRequest(info.url).download(context, info, callback);
        if (apk == null) {
            return;
        }
        PluginManager.installPlugin(apk, info, context, true, false, null);
        callback.onDownloadComplete(info);
    }
}
