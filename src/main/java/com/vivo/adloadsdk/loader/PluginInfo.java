/*
 * Extends the manager's plugin record with what loading needs: a dex output directory, a native
 * library search path, class base paths and a cached class loader. The copy constructor derives
 * these from the record and an Android context, and builds the class loader right away for preload
 * plugins; otherwise PluginLoader creates it on first use. The Parcel constructor and
 * writeToParcel share a fixed field order so the record survives a trip between processes. The
 * class loader is not part of the parcel.
 */
package com.vivo.adloadsdk.loader;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.vivo.adloadsdk.VLog;
import com.vivo.adloadsdk.file.FileUtils;
import com.vivo.adloadsdk.manager.entity.BasePlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class PluginInfo extends com.vivo.adloadsdk.manager.entity.PluginInfo implements Parcelable {
    public String libraryPath;
    /**
     * Directory for optimized dex output. The constructor creates it when it is missing.
     */
    public String dexPath;
    /**
     * Shared by every load of this plugin. It is set at construction for preload plugins, or later
     * by getOrCreateClassLoader.
     */
    public PluginClassLoader classLoader;
    /**
     * Package prefixes split from the record's ';'-separated string; for example, "a.b;c.d" gives
     * two entries. The first entry also locates multi-process containers.
     */
    public String[] classBasePaths;

    public PluginInfo(Context context, com.vivo.adloadsdk.manager.entity.PluginInfo info) {
        this.apkFilePath = info.getApkFilePath();
        this.pluginId = info.pluginSv;
        this.dexPath = FileUtils.getDexPath(context, info);
        this.pluginType = info.pluginType;
        this.state = info.state;
        this.basePlugin = info.basePlugin;
        this.packageName = info.packageName;
        this.sdkVersion = info.sdkVersion;
        this.lastUpdateTime = info.lastUpdateTime;
        this.size = info.size;
        this.dependencyIds = info.getDependencyIds();
        this.channel = info.channel;
        this.installType = info.installType;
        this.mode = info.mode;

        // The dex output directory has to exist before a DexClassLoader can place optimized code
        // in it.
        if(!TextUtils.isEmpty(dexPath)) {
            File dex = new File(dexPath);
            if (!dex.exists()) {
                dex.mkdir();
            }
        }
        initLibraryPath(context, info);

        preLoad = info.isPreLoad();
        setActivityInfos(info.getActivityInfos());
        setReceiverInfos(info.getReceiverInfos());
        if(!TextUtils.isEmpty(info.getClassBasePaths())){
            classBasePaths = info.getClassBasePaths().split(";");
        }
        // Preload plugins get their loader now, so getOrCreateClassLoader finds it later and skips
        // creating one.
        if (preLoad) {
            VLog.info("PluginInfo", "=======> PreLoad plugin " + apkFilePath);
            classLoader = new PluginClassLoader(apkFilePath,
                    dexPath,
                    libraryPath,
                    context.getClassLoader());
        }
        this.activities = info.getActivityInfos();
        this.receivers = info.getReceiverInfos();
    }

    /**
     * Puts the plugin's arm64 library directory first, but only when it exists and holds at least
     * one entry. The host app's native library directory is then appended with the path separator,
     * giving "<pluginDir>/arm64:<hostLibDir>". Otherwise the path is the host directory alone.
     */
    public final void initLibraryPath(Context context, com.vivo.adloadsdk.manager.entity.PluginInfo info) {
        File nativeLibDir = new File(FileUtils.getPluginDir(context, info), "arm64");
        if (nativeLibDir.exists() && nativeLibDir.isDirectory()) {
            String[] list = nativeLibDir.list();
            if (list != null && list.length > 0) {
                libraryPath = nativeLibDir.getPath();
                VLog.info("PluginInfo", "addNativeLibPath " + nativeLibDir);
            }
        }

        if (!TextUtils.isEmpty(libraryPath)) {
            libraryPath += File.pathSeparator + context.getApplicationInfo().nativeLibraryDir;
        } else {
            libraryPath = context.getApplicationInfo().nativeLibraryDir;
        }
    }

    /**
     * Matches declared activities by exact name. A null or empty list, or no match, returns null,
     * which ActivityLoader maps to the standard container.
     */
    public PluginActivityInfo findActivityInfo(String clzName) {
        if (activities == null || activities.size() == 0) return null;

        for (PluginActivityInfo activityInfo : activities) {
            if (TextUtils.equals(activityInfo.name, clzName)) {
                return activityInfo;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "PluginDexInfo{" +
                "oDexPath='" + dexPath + '\'' +
                ", libraryPath='" + libraryPath + '\'' +
                ", classBasePath=" + Arrays.toString(classBasePaths) +
                ", classLoader=" + classLoader +
                ", apkFilePath='" + apkFilePath + '\'' +
                ", version=" + pluginId +
                ", classPatchs='" + classPatchs + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lists are written as a count followed by the items, with 0 for null. The field order here
     * must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(apkFilePath);
        dest.writeInt(pluginId);
        dest.writeString(dexPath);
        dest.writeString(libraryPath);
        // The count written first lets the reader allocate an array of the right size before
        // readStringArray fills it.
        if (this.classBasePaths != null) {
            dest.writeInt(classBasePaths.length);
            dest.writeStringArray(classBasePaths);
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(mode);
        dest.writeString(channel);
        dest.writeInt(pluginType);
        if (dependencyIds != null) {
            dest.writeInt(dependencyIds.size());
            for (int id : dependencyIds) {
                dest.writeInt(id);
            }
        } else {
            dest.writeInt(0);
        }

        dest.writeParcelable(basePlugin, flags);
        dest.writeInt(state);
        dest.writeString(packageName);
        dest.writeInt(sdkVersion);
        dest.writeLong(lastUpdateTime);
        dest.writeString(classPatchs);
        dest.writeString(md5);
        dest.writeInt(preLoad ? 1 : 0);
        dest.writeString(signature);
        dest.writeTypedList(activities);
        dest.writeTypedList(receivers);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeLong(size);
        dest.writeInt(installType);
    }

    /**
     * A count of 0 leaves classBasePaths and dependencyIds null. An empty list written as 0
     * therefore comes back as null, not empty.
     */
    public PluginInfo(Parcel in) {
        this.apkFilePath = in.readString();
        this.pluginId = in.readInt();
        this.dexPath = in.readString();
        this.libraryPath = in.readString();
        int basePathLength = in.readInt();
        if(basePathLength > 0) {
            this.classBasePaths = new String[basePathLength];
            in.readStringArray(this.classBasePaths);
        }
        this.mode = in.readInt();

        this.channel = in.readString();

        this.pluginType = in.readInt();
        int dependSize = in.readInt();
        if (dependSize > 0) {
            this.dependencyIds = new ArrayList<>(dependSize);
            for (int i = 0; i < dependSize; i++) {
                this.dependencyIds.add(in.readInt());
            }
        }

        // The class loader of BasePlugin is passed so readParcelable can find that class.
        this.basePlugin = in.readParcelable(BasePlugin.class.getClassLoader());
        this.state = in.readInt();
        this.packageName = in.readString();
        this.sdkVersion = in.readInt();
        this.lastUpdateTime = in.readLong();
        this.classPatchs = in.readString();
        this.md5 = in.readString();
        this.preLoad = in.readInt() == 1;
        this.signature = in.readString();
        this.activities = in.createTypedArrayList(PluginActivityInfo.CREATOR);
        this.receivers = in.createTypedArrayList(PluginReceiverInfo.CREATOR);
        this.enabled = in.readInt() == 1;
        this.size = in.readLong();
        this.installType = in.readInt();
    }

    public static final Parcelable.Creator<PluginInfo> CREATOR = new Parcelable.Creator<PluginInfo>() {
        @Override
        public PluginInfo createFromParcel(Parcel in) {
            return new PluginInfo(in);
        }

        @Override
        public PluginInfo[] newArray(int size) {
            return new PluginInfo[size];
        }
    };
}
