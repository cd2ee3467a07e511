/*
 * A plugin record, one row of the plugin table keyed by pluginSv. Status 2 marks an installed
 * plugin.
 */
package com.vivo.adloadsdk.manager.entity;

import com.vivo.adloadsdk.loader.PluginActivityInfo;
import com.vivo.adloadsdk.loader.PluginReceiverInfo;

import java.util.List;

public class PluginInfo {
    public int pluginId;
    /**
     * Version key of the record: it keys PluginManager's maps, names the plugin's folder and is
     * what request compares to decide whether a plugin is newer.
     */
    public int pluginSv;
    public String pluginSvN;
    public int hostSv;
    public int pluginApiVersion;
    public List<Integer> applyNetType;
    public BasePlugin basePlugin;
    public int pushType;
    public String pushId;
    /**
     * Set to 2 by installPlugin, and getCurrentPluginInfo considers only status 2.
     */
    public int status;
    public long nextRequestTime;
    /**
     * Path of the downloaded APK, set by installPlugin.
     */
    public String apkFilePath;
    /**
     * In the tests these are semicolon-separated package prefixes, for example
     * com.example.demoplugin;com.example.shared. getClassBasePaths reads them back.
     */
    public String classPaths;
    public String url;
    public boolean needPreLoad;
    public String md5;
    /**
     * installPlugin fills this from the APK manifest, the accessors below read it, and PluginDao
     * stores it through the Parcel converters.
     */
    public List<PluginActivityInfo> activityInfos;
    public List<PluginReceiverInfo> receiverInfos;
    /**
     * True when installPlugin unpacked the arm64 libraries into the plugin folder.
     */
    public boolean extractSo;
    public long timestamp;
    public int isFromStore;
    public int pluginType;
    public int state;
    public String packageName;
    public int sdkVersion;
    public long lastUpdateTime;
    public long size;
    public List<Integer> dependencyIds;
    public String channel;
    public int installType;
    public int mode;
    public boolean preLoad;
    public List<PluginActivityInfo> activities;
    public List<PluginReceiverInfo> receivers;
    public String classPatchs;
    public String signature;
    public boolean enabled;

    public String getApkFilePath() {
        return apkFilePath;
    }

    public int getPluginId() {
        return pluginId;
    }

    public List<Integer> getDependencyIds() {
        return dependencyIds;
    }

    /**
     * Reads needPreLoad, the field request fills, not preLoad.
     */
    public boolean isPreLoad() {
        return needPreLoad;
    }

    public List<PluginActivityInfo> getActivityInfos() {
        return activityInfos;
    }

    public void setActivityInfos(List<PluginActivityInfo> activityInfos) {
        this.activityInfos = activityInfos;
    }

    public List<PluginReceiverInfo> getReceiverInfos() {
        return receiverInfos;
    }

    public void setReceiverInfos(List<PluginReceiverInfo> receiverInfos) {
        this.receiverInfos = receiverInfos;
    }

    /**
     * Returns classPaths as the single stored string.
     */
    public String getClassBasePaths() {
        return classPaths;
    }

    public long getNextRequestTime() {
        return nextRequestTime;
    }

    public void setNextRequestTime(long nextRequestTime) {
        this.nextRequestTime = nextRequestTime;
    }

    public boolean isExtractSo() {
        return extractSo;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public void setPushType(int pushType) {
        this.pushType = pushType;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
