/*
 * Tests the loaders against plugin 7, installed before each test from target/plugin/demo.apk with
 * its libraries extracted and its record saved. The ActivityLoader tests check which container
 * activity is started and with which extras. The ClassPluginLoader test checks class resolution
 * and that one class loader is kept per plugin. A Parcel round trip checks that the loader view
 * keeps its fields. Failures are detected by reading back the DataReporter log line with status -1
 * from ShadowLog.
 */
package com.vivo.adloadsdk.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import com.vivo.adloadsdk.VLog;
import com.vivo.adloadsdk.activity.SingleTaskContainerActivity;
import com.vivo.adloadsdk.activity.StandardContainerActivity;
import com.vivo.adloadsdk.manager.PluginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LoaderTest {
    private Application app;

    /** Plugin 7, installed from the test APK: a singleTask DetailActivity and one receiver. */
    @Before
    public void installPlugin() {
        app = RuntimeEnvironment.getApplication();
        // init must run first, since installPlugin with save true writes through the manager's
        // dao.
        PluginManager.getInstance().init(app);
        com.vivo.adloadsdk.manager.entity.PluginInfo record = new com.vivo.adloadsdk.manager.entity.PluginInfo();
        record.pluginSv = 7;
        record.status = 2;
        // Two prefixes: the whitelist accepts names under either, as the check on
        // com.example.shared.Util shows.
        record.classPaths = "com.example.demoplugin;com.example.shared";
        record.dependencyIds = Arrays.asList(3, 4);
        // Both extractSo and save are true, so the record reaches the map and database with status
        // 2 and getPluginInfo(7) finds it.
        PluginManager.installPlugin(new File("target/plugin/demo.apk"), record, app, true, true, null);
    }

    private static boolean reported(int status) {
        // The trailing comma, which DataReporter writes after the status, keeps a status from
        // matching a longer number that starts with it.
        return ShadowLog.getLogsForTag("DataReporter").stream().anyMatch(log -> log.msg.contains("status = " + status + ","));
    }

    @Test
    public void startsPagesInTheContainerOfTheirLaunchMode() {
        ActivityLoader loader = new ActivityLoader();
        // 0 means the page was started. DetailActivity is declared singleTask, so the singleTask
        // container is chosen.
        assertEquals(0, loader.loadById(app, new Intent(), 7, "com.example.demoplugin.DetailActivity"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SingleTaskContainerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(7, started.getIntExtra("plugin_id", 0));
        assertEquals("com.example.demoplugin.DetailActivity", started.getStringExtra("plugin_page"));
        // The start comes from the application context, which needs NEW_TASK to launch an
        // activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A page the manifest does not declare falls back to the standard container.
        // loadWithCurrent uses the current plugin, which here is 7.
        assertEquals(0, loader.loadWithCurrent(app, new Intent(), "com.example.demoplugin.Undeclared"));
        assertEquals(StandardContainerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusesUnknownPluginsAndNonContainerPrefixes() {
        ActivityLoader loader = new ActivityLoader();
        // Plugin 8 has no record, so the result is null with a status -1 report.
        assertNull(loader.loadById(app, new Intent(), 8, "Page"));
        assertTrue(reported(-1));
        // Cleared so the next check sees only the second failure's report.
        ShadowLog.clear();
        // A prefix naming a class that is not a ContainerProxyActivity subclass is refused, and
        // nothing is started.
        assertNull(loader.loadById(app, new Intent(), 7, VLog.class.getName() + "/Page"));
        assertTrue(reported(-1));
        assertNull(shadowOf(app).getNextStartedActivity());

        // A container-class prefix picks that container, and the text after the slash becomes the
        // page extra.
        assertEquals(0, loader.loadById(app, new Intent(), 7, StandardContainerActivity.class.getName() + "/Page"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(StandardContainerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Page", started.getStringExtra("plugin_page"));
    }

    @Test
    public void loadsClassesThroughOneClassLoaderPerPlugin() {
        ClassPluginLoader loader = new ClassPluginLoader();
        PluginInfo info = PluginManager.getInstance().getPluginInfo(7);
        // A host class comes back as the very same Class object.
        assertSame(VLog.class, loader.loadWithInfo(app, null, info, VLog.class.getName()));
        PluginClassLoader classLoader = info.classLoader;
        assertTrue(classLoader.isWhitelisted("com.example.shared.Util"));

        // Loading DetailActivity by id gives null and a -1 report.
        assertNull(loader.loadById(app, null, 7, "com.example.demoplugin.DetailActivity"));
        assertTrue(reported(-1));
        // The failed load reused the registered view, so the class loader is still the same
        // object.
        assertSame(classLoader, PluginManager.getInstance().getPluginInfo(7).classLoader);
    }

    @Test
    public void survivesAParcelRoundTrip() {
        PluginInfo info = PluginManager.getInstance().getPluginInfo(7);
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // Rewinds to the start so that CREATOR reads what writeToParcel wrote.
        parcel.setDataPosition(0);
        PluginInfo copy = PluginInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(7, copy.getPluginId());
        // classBasePaths is an array on the view, so it is compared element by element.
        assertArrayEquals(info.classBasePaths, copy.classBasePaths);
        assertEquals(Arrays.asList(3, 4), copy.dependencyIds);
        assertEquals(info.libraryPath, copy.libraryPath);
        // The singleTask launch mode read from the APK manifest survives the round trip.
        assertEquals(android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK, copy.findActivityInfo("com.example.demoplugin.DetailActivity").launchMode);
        assertEquals(Arrays.asList("com.example.demoplugin.PUSH"), copy.receivers.get(0).actions);
    }
}
