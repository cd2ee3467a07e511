/*
 * Robolectric tests that drive PluginUpdater against a local PluginServer, which serves the APK
 * and .properties records placed in a temporary folder. Before each test, the folder receives the
 * built demo.apk and a record with pluginSv 9 and hostSv 61. Updater callbacks and the listener's
 * onUpdateComplete both feed the shared results queue, and submit waits on that queue. stored()
 * reads back what PluginManager keeps for a given pluginSv.
 */
package com.vivo.adloadsdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;
import com.vivo.adloadsdk.file.FileUtils;
import com.vivo.adloadsdk.manager.base.PluginUpdateListener;
import com.vivo.adloadsdk.manager.base.PluginUpdater;
import com.vivo.adloadsdk.manager.check.CheckCallback;
import com.vivo.adloadsdk.manager.entity.PluginInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import pluginserver.PluginServer;

@RunWith(RobolectricTestRunner.class)
public class PluginUpdaterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private HttpServer server;
    private String serverUrl;
    /**
     * JUnit creates a fresh instance per test, so the queue starts empty each time. One submit may
     * leave more than one entry, and rejectsPluginsForNewerHostsAndPassesOnFailures reads that
     * second entry.
     */
    private final BlockingQueue<Optional<PluginInfo>> results = new LinkedBlockingQueue<>();

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PluginManager.getInstance().init(app);
        // The relative path is resolved against the working directory, so the tests must run from
        // the project root with target/plugin/demo.apk present.
        Files.copy(new File("target/plugin/demo.apk").toPath(), folder.getRoot().toPath().resolve("demo.apk"));
        serve("demo", "pluginSv=9\nhostSv=61\nclassPaths=com.example.demoplugin\npushId=p1\n");
        // Port 0 lets the system pick a free port, and the next line reads back the port it chose.
        server = PluginServer.start(folder.getRoot(), "127.0.0.1", 0);
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * The server pairs <name>.properties with <name>.apk by name and skips an APK that has no
     * record.
     */
    private void serve(String name, String record) throws Exception {
        Files.write(folder.getRoot().toPath().resolve(name + ".properties"), record.getBytes(StandardCharsets.UTF_8));
    }

    /** The caller's listener, as in the README: it asks the plugin server, here with an md5 of its own when given. */
    private PluginUpdateListener listener(String md5) {
        return new PluginUpdateListener() {
            @Override
            public void checkUpdate(int type, CheckCallback callback) {
                // A null answer is turned into a failure with code 404 instead of a check result.
                PluginInfo check = new PluginRequest(serverUrl).request(app, null);
                if (check == null) {
                    callback.onFailure("no plugin", 404);
                    return;
                }
                // Overriding the server's md5 lets a test force a mismatch, as the "0" in
                // dropsADownloadWhoseMd5DoesNotMatch does.
                if (md5 != null) {
                    check.md5 = md5;
                }
                callback.onCheckComplete(check);
            }

            @Override
            public void onUpdateComplete(PluginInfo info) {
                results.add(Optional.ofNullable(info));
            }
        };
    }

    private Optional<PluginInfo> submit(PluginUpdateListener listener) throws Exception {
        // poll returns null after 20 seconds, so a hung update surfaces as a NullPointerException
        // in the caller rather than a failed assertion.
        new PluginUpdater(listener).submit(app, (info, force) -> results.add(Optional.ofNullable(info)), 0, listener);
        return results.poll(20, TimeUnit.SECONDS);
    }

    /**
     * init runs again before the map is read. The lookup key is pluginSv, and it gives null when
     * nothing is stored under that number.
     */
    private PluginInfo stored(int pluginSv) {
        PluginManager.getInstance().init(app);
        return PluginManager.getInstance().getPluginMap().get(pluginSv);
    }

    @Test
    public void downloadInstallsAndSavesTheNewestPlugin() {
        // poll() has no timeout here, so the test expects download to have called back before it
        // returns; otherwise get() throws.
        BlockingQueue<Optional<PluginInfo>> completed = new LinkedBlockingQueue<>();
        PluginUpdater updater = new PluginUpdater(null);
        updater.download(app, (info, force) -> completed.add(Optional.ofNullable(info)), null, serverUrl);
        PluginInfo installed = completed.poll().get();
        assertEquals(9, installed.pluginSv);
        assertEquals(2, installed.status);
        assertEquals("com.example.demoplugin.DetailActivity", installed.activityInfos.get(0).name);
        assertEquals("com.example.demoplugin.PushReceiver", installed.receiverInfos.get(0).name);
        // The plugin's native library is expected to be unpacked under arm64 inside the plugin
        // directory.
        assertTrue(new File(FileUtils.getPluginDir(app, installed), "arm64/libdemo.so").isFile());
        assertEquals(installed.apkFilePath, stored(9).apkFilePath);

        // Passing the installed plugin as the current one, with the server still offering pluginSv
        // 9, should produce an empty result and leave the single stored entry.
        updater.download(app, (info, force) -> completed.add(Optional.ofNullable(info)), PluginManager.getInstance().getCurrentPluginInfo(), serverUrl);
        assertFalse(completed.poll().isPresent());
        assertEquals(1, PluginManager.getInstance().getPluginMap().size());
    }

    @Test
    public void submitDownloadsNewPluginsAndRefreshesInstalledOnes() throws Exception {
        PluginInfo downloaded = submit(listener(null)).get();
        assertEquals(2, stored(9).status);
        File apk = new File(downloaded.apkFilePath);
        assertTrue(apk.isFile());
        assertEquals("com.example.demoplugin.DetailActivity", stored(9).activityInfos.get(0).name);

        // The installed APK is deleted, and demo2 is offered with the same pluginSv 9 and only the
        // bytes "v2". demo.properties is removed so the server skips demo.apk. The test expects
        // the record fields to be refreshed while apkFilePath stays the same and no file is
        // fetched again, which is why the deleted APK is still absent afterwards.
        apk.delete();
        Files.write(folder.getRoot().toPath().resolve("demo2.apk"), "v2".getBytes(StandardCharsets.UTF_8));
        serve("demo2", "pluginSv=9\nhostSv=61\npushId=p2\npushType=3\nnextRequestTime=600\ntimestamp=1700\n");
        Files.delete(folder.getRoot().toPath().resolve("demo.properties"));
        PluginInfo check = submit(listener(null)).get();
        PluginInfo refreshed = stored(9);
        // The server builds the URL from the request's Host header, so it equals serverUrl plus
        // /files/demo2.apk.
        assertEquals(serverUrl + "/files/demo2.apk", refreshed.url);
        assertEquals(PluginRequest.md5(folder.getRoot().toPath().resolve("demo2.apk").toFile()), refreshed.md5);
        assertEquals("p2", refreshed.pushId);
        assertEquals(3, refreshed.pushType);
        assertEquals(600, refreshed.nextRequestTime);
        assertEquals(1700, refreshed.timestamp);
        assertEquals(downloaded.apkFilePath, refreshed.apkFilePath);
        assertFalse(apk.exists());
        assertEquals(check.url, refreshed.url);
    }

    @Test
    public void rejectsPluginsForNewerHostsAndPassesOnFailures() throws Exception {
        // The record is overwritten with hostSv 62, one above the record the other tests install,
        // and the plugin is expected to be refused with nothing saved.
        serve("demo", "pluginSv=9\nhostSv=62\n");
        assertFalse(submit(listener(null)).isPresent());
        assertTrue(PluginManager.getInstance().getPluginMap().isEmpty());

        // With no APK left, the server answers 404, and the test expects two empty results for
        // this one submit.
        Files.delete(folder.getRoot().toPath().resolve("demo.apk"));
        assertFalse(submit(listener(null)).isPresent());
        assertFalse(results.poll(20, TimeUnit.SECONDS).isPresent());
        assertNull(stored(9));
    }

    @Test
    public void dropsADownloadWhoseMd5DoesNotMatch() throws Exception {
        // A pending record with status 1 is stored first, so the test also checks that a failed
        // verification removes an existing entry.
        PluginInfo pending = new PluginInfo();
        pending.pluginSv = 9;
        pending.status = 1;
        PluginManager.getInstance().savePlugin(pending);

        // "0" can never equal the 32-character hex digest, so the download must be dropped: no
        // stored record and no 9.apk left behind.
        submit(listener("0"));
        assertNull(stored(9));
        assertFalse(new File(FileUtils.getPluginDir(app, pending), "9.apk").exists());
    }
}
