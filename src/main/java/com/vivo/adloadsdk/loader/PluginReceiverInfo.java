/*
 * Describes a plugin broadcast receiver by its class name and the actions it listens for. It is
 * built from manifest receiver info and carried across processes as a Parcelable.
 */
package com.vivo.adloadsdk.loader;

import android.content.pm.ActivityInfo;
import android.os.BaseBundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.vivo.adloadsdk.VLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PluginReceiverInfo extends PluginComponentInfo implements Parcelable {

    /**
     * Action names come from the receiver's meta-data values, one per key, in the bundle's key
     * iteration order. For example, meta-data {k1: "ACTION_X"} gives actions [ACTION_X]. A
     * receiver with no meta-data yields null, so callers have to skip null entries.
     */
    public static PluginReceiverInfo fromActivityInfo(ActivityInfo receiver) {
        PluginReceiverInfo pluginReceiverInfo = new PluginReceiverInfo();
        pluginReceiverInfo.name = receiver.name;
        BaseBundle metaData = receiver.metaData;
        if (metaData == null) {
            VLog.warn("PluginReceiverInfo", "find unknow receiver " + pluginReceiverInfo.name);
            return null;
        }
        Set<String> keys = metaData.keySet();
        List<String> actions = new ArrayList<>();
        for (String key : keys) {
            actions.add(metaData.getString(key));
        }
        pluginReceiverInfo.actions = actions;
        return pluginReceiverInfo;
    }
    /**
     * Holds String action names, as writeStringList and createStringArrayList expect.
     */
    public List actions;

    public PluginReceiverInfo() {

    }

    /**
     * Reads the name and then the actions, the same order writeToParcel writes them.
     */
    public PluginReceiverInfo(Parcel in) {
        name = in.readString();
        actions = in.createStringArrayList();
    }

    @Override
    public String toString() {
        return "PluginReceiverInfo{" +
                "name='" + name + '\'' +
                ", action=" + actions +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeStringList(actions);
    }

    public static final Parcelable.Creator<PluginReceiverInfo> CREATOR = new Parcelable.Creator<PluginReceiverInfo>() {
        @Override
        public PluginReceiverInfo createFromParcel(Parcel in) {
            return new PluginReceiverInfo(in);
        }

        @Override
        public PluginReceiverInfo[] newArray(int size) {
            return new PluginReceiverInfo[size];
        }
    };
}
