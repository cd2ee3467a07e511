/*
 * Plugin file locations: files/plugins/<pluginSv> for each plugin, with its dex folder inside.
 */
package com.vivo.adloadsdk.file;

import android.content.Context;

import com.vivo.adloadsdk.manager.entity.PluginInfo;

import java.io.File;

public class FileUtils {

    /**
     * Made on demand, so every call leaves the folder existing. For example, pluginSv 7 gives
     * files/plugins/7 under the app's files folder.
     */
    public static File getPluginDir(Context context, PluginInfo entity) {
        File dir = new File(new File(context.getFilesDir(), "plugins"), String.valueOf(entity.pluginSv));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Builds only the path: the plugin folder exists afterwards, but the dex folder itself is not
     * created here.
     */
    public static String getDexPath(Context context, PluginInfo entity) {
        return new File(getPluginDir(context, entity), "dex").getPath();
    }

    /**
     * Depth-first, so children go before their parent, since File.delete removes only empty
     * folders. A plain file lists as null and is deleted directly. Delete results are not checked.
     */
    public static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
