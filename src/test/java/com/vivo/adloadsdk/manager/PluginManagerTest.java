/*
 * Tests PluginManager and PluginDao against the database plugin.db. One test checks that the map
 * and the table stay in step across a reinit, Parcel-encoded columns included. Another checks that
 * plugin_ready keeps one row per pluginSv and that inserts cope with a damaged database file. The
 * last checks that a changed schema version empties both the records and the plugin folders.
 */
package com.vivo.adloadsdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.vivo.adloadsdk.file.FileUtils;
import com.vivo.adloadsdk.loader.PluginActivityInfo;
import com.vivo.adloadsdk.loader.PluginReceiverInfo;
import com.vivo.adloadsdk.manager.db.PluginDao;
import com.vivo.adloadsdk.manager.entity.BasePlugin;
import com.vivo.adloadsdk.manager.entity.PluginInfo;
import com.vivo.adloadsdk.manager.entity.PluginReady;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts from the stored records.
        PluginManager.getInstance().init(app);
    }

    private static PluginInfo record(int pluginSv, int status) {
        PluginInfo info = new PluginInfo();
        info.pluginSv = pluginSv;
        info.status = status;
        return info;
    }

    @Test
    public void keepsRecordsAndDatabaseInStep() {
        PluginManager manager = PluginManager.getInstance();
        PluginInfo older = record(3, 2);
        PluginActivityInfo page = new PluginActivityInfo();
        page.name = "a.Page";
        // 2 is ActivityInfo.LAUNCH_SINGLE_TASK.
        page.launchMode = 2;
        PluginReceiverInfo receiver = new PluginReceiverInfo();
        receiver.name = "a.Receiver";
        receiver.actions = Collections.singletonList("a.ACTION");
        older.activityInfos = Collections.singletonList(page);
        older.receiverInfos = Collections.singletonList(receiver);
        older.basePlugin = new BasePlugin();
        older.basePlugin.pluginSv = 1;
        older.applyNetType = Arrays.asList(1, 4);
        manager.savePlugin(older);
        manager.savePlugin(record(5, 2));
        manager.savePlugin(record(6, 1));
        // Record 6 has status 1, so even with a higher pluginSv it loses to 5.
        assertEquals(5, manager.getCurrentPluginInfo().getPluginId());

        older.url = "http://plugins/3.apk";
        older.nextRequestTime = 1798156800000L;
        // Saving again under pluginSv 3 replaces that row instead of adding one, as the count of 2
        // after reinit confirms.
        manager.updatePlugin(older, true);
        // getPluginDir creates this folder, so its absence afterwards shows that removePlugin
        // deleted it.
        File newerDir = FileUtils.getPluginDir(app, record(5, 2));
        manager.removePlugin(manager.getPluginMap().get(5));
        assertFalse(newerDir.exists());

        // Reinit reads only the database, where records 3 and 6 remain.
        manager.init(app);
        assertEquals(2, manager.getPluginMap().size());
        PluginInfo stored = manager.getPluginMap().get(3);
        assertEquals("http://plugins/3.apk", stored.url);
        assertEquals(1798156800000L, stored.nextRequestTime);
        // These columns go through the Parcel converters, so nested values must survive the trip
        // to Base64 and back.
        assertEquals(2, stored.activityInfos.get(0).launchMode);
        assertEquals("a.Page", stored.activityInfos.get(0).name);
        assertEquals(Collections.singletonList("a.ACTION"), stored.receiverInfos.get(0).actions);
        assertEquals(1, stored.basePlugin.pluginSv);
        assertEquals(Arrays.asList(1, 4), stored.applyNetType);
        // With 5 gone, 3 is the only status-2 record.
        assertEquals(3, manager.getCurrentPluginInfo().getPluginId());
        // The removed record is gone from both maps.
        assertNull(manager.getPluginInfo(5));
    }

    @Test
    public void keepsOneReadyEntryPerPlugin() {
        PluginDao dao = new PluginDao(app);
        PluginReady ready = new PluginReady();
        ready.pluginSv = 4;
        ready.prePluginSv = 2;
        dao.insertReady(ready);
        ready.prePluginSv = 3;
        // The second insert for pluginSv 4 replaces the first, so prePluginSv ends as 3.
        dao.insertReady(ready);
        PluginReady other = new PluginReady();
        other.pluginSv = 5;
        // prePluginSv stays 0.
        dao.insertReady(other);

        List<PluginReady> all = dao.queryReady();
        assertEquals(2, all.size());
        assertEquals(3, all.stream().filter(r -> r.pluginSv == 4).findFirst().get().prePluginSv);
        dao.deleteReady(other);
        assertEquals(1, dao.queryReady().size());
        dao.clearReady();
        assertTrue(dao.queryReady().isEmpty());

        File file = app.getDatabasePath("plugin.db");
        // Replaces the database file with a folder of the same name, so it cannot be opened.
        // insertReady must not throw.
        assertTrue(file.delete() && file.mkdir());
        dao.insertReady(ready);
        // Once the folder is gone, the next insert creates a fresh database, which holds only this
        // row.
        assertTrue(file.delete());
        dao.insertReady(ready);
        assertEquals(1, dao.queryReady().size());
    }

    @Test
    public void schemaChangeWipesRecordsAndFiles() {
        // Run for two stored versions, 2 and 4, each differing from the one PluginDao expects.
        for (int version : new int[]{2, 4}) {
            PluginManager.getInstance().savePlugin(record(9, 2));
            File pluginDir = FileUtils.getPluginDir(app, record(9, 2));
            SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("plugin.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            // Writes the version directly, so the next PluginDao open sees a changed schema.
            db.setVersion(version);
            db.close();

            // Opening through PluginDao wipes both the rows and the plugin's folder.
            assertTrue(new PluginDao(app).queryPlugins().isEmpty());
            assertFalse(pluginDir.exists());
        }
    }
}
