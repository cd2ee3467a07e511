/*
 * Talks to the plugin server at the address given by the caller. request asks it for the newest
 * plugin record (GET <serverUrl>/request, answered with the record as JSON); download fetches a
 * record's url into the plugin's folder and checks its md5.
 */
package com.vivo.adloadsdk.manager;

import android.content.Context;

import com.vivo.adloadsdk.VLog;
import com.vivo.adloadsdk.file.FileUtils;
import com.vivo.adloadsdk.manager.check.DownloadCallback;
import com.vivo.adloadsdk.manager.entity.PluginInfo;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class PluginRequest {
    /**
     * Base address that request appends /request to. download reads the record's own url instead,
     * so UpdateChecker passes that url here.
     */
    public String serverUrl;

    public PluginRequest(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Returns null when the server has no plugin newer than current, or fails.
     */
    public PluginInfo request(Context context, com.vivo.adloadsdk.loader.PluginInfo current) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "/request").openConnection();
            // Any non-200 answer gives null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            JSONObject json;
            try (InputStream in = connection.getInputStream()) {
                json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            PluginInfo info = new PluginInfo();
            // pluginSv and url are required: a missing one throws JSONException, which is caught
            // below and gives null. The other fields fall back to null, 0 or false.
            info.pluginSv = json.getInt("pluginSv");
            info.pluginSvN = json.optString("pluginSvN", null);
            info.hostSv = json.optInt("hostSv");
            info.url = json.getString("url");
            info.md5 = json.optString("md5", null);
            info.classPaths = json.optString("classPaths", null);
            info.needPreLoad = json.optBoolean("needPreLoad");
            info.pushId = json.optString("pushId", null);
            info.pushType = json.optInt("pushType");
            info.nextRequestTime = json.optLong("nextRequestTime");
            info.timestamp = json.optLong("timestamp");
            // Only a strictly newer plugin passes. The server's pluginSv is compared with the
            // view's pluginId: with current id 5, pluginSv 5 gives null and 6 is returned.
            if (current != null && info.pluginSv <= current.getPluginId()) {
                return null;
            }
            return info;
        } catch (Exception e) {
            VLog.d("PluginRequest", "request error", e);
            return null;
        }
    }

    /**
     * Returns the downloaded APK, or null on failure; an md5 mismatch deletes the file and gives
     * onError(1, ...).
     */
    public File download(Context context, PluginInfo info, DownloadCallback callback) {
        // Saved as files/plugins/<pluginSv>/<pluginSv>.apk, replacing an earlier download of the
        // same version.
        File file = new File(FileUtils.getPluginDir(context, info), info.pluginSv + ".apk");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(info.url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A non-200 answer becomes an exception, so it takes the same cleanup path: the
                // file is deleted and onError(2, ...) is called.
                throw new Exception("http " + connection.getResponseCode());
            }
            if (callback != null) {
                // Passes the reported length, which is -1 when the server sends none, and 0 as
                // start. No onProgressUpdate call follows.
                callback.onDownloadStart(connection.getContentLengthLong(), 0);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                in.transferTo(out);
            }
            // String.valueOf turns a null md5 into the text null, which no hex digest equals, so a
            // record without md5 fails here. Case is ignored, so an upper-case md5 matches.
            if (!md5(file).equalsIgnoreCase(String.valueOf(info.md5))) {
                file.delete();
                if (callback != null) {
                    callback.onError(1, "md5 mismatch " + info.url);
                }
                return null;
            }
            return file;
        } catch (Exception e) {
            VLog.d("PluginRequest", "download error", e);
            // Also clears a partly written file. Code 2 covers network errors, I/O errors and
            // failures while computing the md5 alike.
            file.delete();
            if (callback != null) {
                callback.onError(2, String.valueOf(e));
            }
            return null;
        }
    }

    /**
     * Reads in 8 KB blocks and returns 32 lower-case hex characters, two per digest byte. %02x
     * keeps the leading zero, so byte 0x0a gives 0a.
     */
    public static String md5(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
