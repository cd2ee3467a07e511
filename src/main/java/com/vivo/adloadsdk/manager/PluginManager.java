/*
 * Keeps the plugin records in a map and in PluginDao's database, in step. init loads the stored
 * records. getPluginInfo gives the loader's view of a record; a view registered by a loader is
 * reused, so its class loader is made once. installPlugin reads a downloaded APK's manifest and
 * native libraries into its record.
 */
package com.vivo.adloadsdk.manager;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.vivo.adloadsdk.VLog;
import com.vivo.adloadsdk.file.FileUtils;
import com.vivo.adloadsdk.loader.PluginActivityInfo;
import com.vivo.adloadsdk.loader.PluginReceiverInfo;
import com.vivo.adloadsdk.manager.base.TaskCallback;
import com.vivo.adloadsdk.manager.db.PluginDao;
import com.vivo.adloadsdk.manager.entity.PluginInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PluginManager {
    private static final PluginManager INSTANCE = new PluginManager();
    public Context context;
    public PluginDao dao;
    /**
     * Keyed by pluginSv, as updatePlugin puts it. init replaces the whole map with what the
     * database holds.
     */
    public ConcurrentHashMap<Integer, PluginInfo> pluginMap = new ConcurrentHashMap<>();
    /**
     * Loader views registered by registerClassLoader, by plugin id.
     */
    public ConcurrentHashMap<Integer, com.vivo.adloadsdk.loader.PluginInfo> loadedPlugins = new ConcurrentHashMap<>();

    public static PluginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Must run before any method that uses dao or context. It resets loadedPlugins, so views
     * registered earlier and their class loaders are dropped. PluginManagerTest calls it a second
     * time to reread stored records.
     */
    public synchronized void init(Context context) {
        this.context = context.getApplicationContext();
        this.dao = new PluginDao(this.context);
        this.loadedPlugins = new ConcurrentHashMap<>();
        this.pluginMap = dao.queryPlugins();
    }

    public ConcurrentHashMap<Integer, PluginInfo> getPluginMap() {
        return pluginMap;
    }

    public void savePlugin(PluginInfo info) {
        updatePlugin(info, true);
    }

    /**
     * With persist false, only the in-memory map changes, and the next init discards it. A record
     * with an existing pluginSv replaces the old entry.
     */
    public void updatePlugin(PluginInfo info, boolean persist) {
        pluginMap.put(info.pluginSv, info);
        if (persist) {
            dao.insertPlugin(info);
        }
    }

    /**
     * A null record, the stored one when a first download fails, is nothing to remove.
     */
    public void removePlugin(PluginInfo info) {
        if (info == null) {
            return;
        }
        // Removes the record from both maps, the database and its folder. getPluginDir creates the
        // folder if needed just before it is deleted.
        pluginMap.remove(info.pluginSv);
        loadedPlugins.remove(info.pluginSv);
        dao.deletePlugin(info);
        FileUtils.deleteFile(FileUtils.getPluginDir(context, info));
    }

    public com.vivo.adloadsdk.loader.PluginInfo getPluginInfo(int pluginId) {
        // The same int serves as key for the registered views and for the records.
        com.vivo.adloadsdk.loader.PluginInfo loaded = loadedPlugins.get(pluginId);
        if (loaded != null) {
            return loaded;
        }
        PluginInfo info = pluginMap.get(pluginId);
        // An unregistered record gets a fresh view on each call. An unknown id gives null, for
        // example 5 after removePlugin of record 5.
        return info == null ? null : new com.vivo.adloadsdk.loader.PluginInfo(context, info);
    }

    /**
     * Picks the status-2 record with the highest pluginSv. For example, records 3 and 5 at status
     * 2 and 6 at status 1 give 5. Returns null when none has status 2.
     */
    public com.vivo.adloadsdk.loader.PluginInfo getCurrentPluginInfo() {
        PluginInfo current = null;
        for (PluginInfo info : pluginMap.values()) {
            if (info.status == 2 && (current == null || info.pluginSv > current.pluginSv)) {
                current = info;
            }
        }
        return current == null ? null : getPluginInfo(current.pluginSv);
    }

    /**
     * From now on, getPluginInfo for this id returns this same view, until init or removePlugin
     * drops it.
     */
    public void registerClassLoader(com.vivo.adloadsdk.loader.PluginInfo pluginInfo, ClassLoader classLoader) {
        loadedPlugins.put(pluginInfo.getPluginId(), pluginInfo);
    }

    /**
     * Reads the archive's manifest without installing it as an app. A null PackageInfo leaves both
     * lists empty, and the remaining steps still run. With save false the record stays out of the
     * map and database; UpdateChecker.download installs this way and leaves saving to its
     * callback.
     */
    public static void installPlugin(File apk, PluginInfo info, Context context, boolean extractSo, boolean save, TaskCallback callback) {
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apk.getPath(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA);
        List<PluginActivityInfo> activities = new ArrayList<>();
        List<PluginReceiverInfo> receivers = new ArrayList<>();
        if (packageInfo != null && packageInfo.activities != null) {
            for (ActivityInfo activity : packageInfo.activities) {
                activities.add(PluginActivityInfo.fromActivityInfo(activity));
            }
        }
        if (packageInfo != null && packageInfo.receivers != null) {
            for (ActivityInfo receiver : packageInfo.receivers) {
                PluginReceiverInfo receiverInfo = PluginReceiverInfo.fromActivityInfo(receiver);
                // fromActivityInfo can return null for a receiver, and such receivers are skipped.
                if (receiverInfo != null) {
                    receivers.add(receiverInfo);
                }
            }
        }
        info.setActivityInfos(activities);
        info.setReceiverInfos(receivers);
        if (extractSo) {
            // The arm64 folder sits inside the plugin folder, for example files/plugins/7/arm64.
            extractLibraries(apk, new File(FileUtils.getPluginDir(context, info), "arm64"));
        }
        info.extractSo = extractSo;
        info.apkFilePath = apk.getPath();
        // Status 2 makes the record eligible for getCurrentPluginInfo.
        info.status = 2;
        if (save) {
            getInstance().savePlugin(info);
        }
        if (callback != null) {
            // Every install reports forceUpdate as true.
            callback.onTaskComplete(info, true);
        }
    }

    /**
     * Unpacks lib/arm64-v8a/*.so, the folder that loader.PluginInfo.initLibraryPath reads.
     */
    private static void extractLibraries(File apk, File dir) {
        // Any IOException ends the whole extraction and is only logged. Libraries written before
        // it stay on disk, and the caller is not told.
        try (ZipFile zip = new ZipFile(apk)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (!name.startsWith("lib/arm64-v8a/") || !name.endsWith(".so")) {
                    continue;
                }
                // Created only once a matching entry appears, so an APK without arm64 libraries
                // leaves no folder.
                dir.mkdirs();
                try (InputStream in = zip.getInputStream(entry);
                     OutputStream out = new FileOutputStream(new File(dir, new File(name).getName()))) {
                    in.transferTo(out);
                }
            }
        } catch (IOException e) {
            VLog.d("PluginManager", "extract so error", e);
        }
    }
}
