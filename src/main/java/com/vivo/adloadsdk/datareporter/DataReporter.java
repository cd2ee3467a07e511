/*
 * Reports plugin load events (0 start, -1 failure, 1 success). No analytics server is reached:
 * each event is one log line.
 */
package com.vivo.adloadsdk.datareporter;

import com.vivo.adloadsdk.VLog;
import com.vivo.adloadsdk.loader.PluginInfo;

public class DataReporter {

    public static void report(PluginInfo pluginInfo, String page, int status, long cost, String loaderName, Exception e) {
        VLog.info("DataReporter", "plugin = " + (pluginInfo == null ? null : pluginInfo.getPluginId())
                + ", page = " + page + ", status = " + status + ", cost = " + cost
                + ", loader = " + loaderName + ", error = " + e);
    }
}
