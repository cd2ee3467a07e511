/*
 * The base plugin a plugin builds on, named by its pluginSv.
 */
package com.vivo.adloadsdk.manager.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class BasePlugin implements Parcelable {
    public int pluginSv;

    public BasePlugin() {
    }

    /**
     * Reads the single int that writeToParcel writes. If fields are added, both methods must keep
     * the same order.
     */
    public BasePlugin(Parcel in) {
        pluginSv = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pluginSv);
    }

    /**
     * Parcel.readValue uses this creator when ParcelConverter restores a stored base plugin, such
     * as the one with pluginSv 1 in PluginManagerTest.
     */
    public static final Parcelable.Creator<BasePlugin> CREATOR = new Parcelable.Creator<BasePlugin>() {
        @Override
        public BasePlugin createFromParcel(Parcel in) {
            return new BasePlugin(in);
        }

        @Override
        public BasePlugin[] newArray(int size) {
            return new BasePlugin[size];
        }
    };
}
