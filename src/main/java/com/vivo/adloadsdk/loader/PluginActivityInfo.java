/*
 * Holds the parts of a manifest ActivityInfo that the loaders need to pick a container, and
 * carries them across processes as a Parcelable.
 */
package com.vivo.adloadsdk.loader;

import android.content.pm.ActivityInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class PluginActivityInfo extends PluginComponentInfo implements Parcelable {
    public int configChanges;
    /**
     * Stays null when the manifest names no process, which resolveActivityClass treats as the host
     * process.
     */
    public String processName;
    public int launchMode;
    public int flags;
    public int theme;
    public int softInputMode;
    public int screenOrientation;

    /**
     * Copies the selected fields. An empty processName is left null, so an activity without its
     * own process runs in a container in the host process.
     */
    public static PluginActivityInfo fromActivityInfo(ActivityInfo activity){
        PluginActivityInfo pluginActivityInfo = new PluginActivityInfo();
        pluginActivityInfo.name = activity.name;
        pluginActivityInfo.launchMode = activity.launchMode;
        pluginActivityInfo.softInputMode = activity.softInputMode;
        pluginActivityInfo.configChanges = activity.configChanges;
        pluginActivityInfo.screenOrientation = activity.screenOrientation;
        if(!TextUtils.isEmpty(activity.processName)) {
            pluginActivityInfo.processName = activity.processName;
        }
        pluginActivityInfo.theme = activity.theme;
        pluginActivityInfo.flags = activity.flags;
        return pluginActivityInfo;
    }

    public PluginActivityInfo(){

    }

    /**
     * Fields are read in exactly the order writeToParcel writes them: name, launchMode, theme,
     * softInputMode, configChanges, screenOrientation, processName, flags. Changing one side alone
     * shifts every later field.
     */
    public PluginActivityInfo(Parcel in){
        name = in.readString();
        launchMode = in.readInt();
        theme = in.readInt();
        softInputMode = in.readInt();
        configChanges = in.readInt();
        screenOrientation = in.readInt();
        processName = in.readString();
        flags = in.readInt();
    }

    @Override
    public String toString() {
        return "PluginActivityInfo{" +
                "name='" + name + '\'' +
                ", launchMode=" + launchMode +
                ", theme=" + theme +
                ", softInputMode=" + softInputMode +
                ", configChanges=" + configChanges +
                ", screenOrientation=" + screenOrientation +
                ", flprocessName=" + processName +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is the contract with the Parcel constructor above.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(launchMode);
        dest.writeInt(theme);
        dest.writeInt(softInputMode);
        dest.writeInt(configChanges);
        dest.writeInt(screenOrientation);
        dest.writeString(processName);
        dest.writeInt(this.flags);
    }

    /**
     * PluginInfo's Parcel constructor uses this creator to rebuild its activities list.
     */
    public static final Parcelable.Creator<PluginActivityInfo> CREATOR = new Parcelable.Creator<PluginActivityInfo>() {
        @Override
        public PluginActivityInfo createFromParcel(Parcel in) {
            return new PluginActivityInfo(in);
        }

        @Override
        public PluginActivityInfo[] newArray(int size) {
            return new PluginActivityInfo[size];
        }
    };
}
