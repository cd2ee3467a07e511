/*
 * Progress of a plugin download. Error code 1 is an md5 mismatch.
 */
package com.vivo.adloadsdk.manager.check;

import com.vivo.adloadsdk.manager.entity.PluginInfo;

public interface DownloadCallback {
    void onDownloadStart(long total, long start);

    void onProgressUpdate(int progress);

    void onDownloadComplete(PluginInfo plugin);

    void onError(int errorCode, String msg);

    void onPaused();
}
