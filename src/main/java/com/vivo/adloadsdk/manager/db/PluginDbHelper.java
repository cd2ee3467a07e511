/*
 * SQLite helper for plugin.db at schema version 3. The plugin table holds one row per plugin,
 * keyed by pluginSv. The plugin_ready table pairs a pluginSv with a prePluginSv. Any version
 * change, up or down, drops both tables, recreates them and deletes the plugin file directories,
 * so no stored plugin survives a schema change.
 */
package com.vivo.adloadsdk.manager.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vivo.adloadsdk.file.FileUtils;

import java.io.File;

public class PluginDbHelper extends SQLiteOpenHelper {

	public Context context;
	public static final String DB_NAME = "plugin.db";
	/**
	 * Changing VERSION in either direction wipes all stored plugins and their files through
	 * onUpgrade or onDowngrade.
	 */
	private static final int VERSION = 3;

	public PluginDbHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column names must match those PluginDao writes in putValues and reads in its queries.
		// getColumnIndexOrThrow there throws on a missing column.
		String createPluginTable = "CREATE TABLE plugin("
				+ "pluginSv INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "pluginSvN TEXT," + "hostSv INTEGER," + "prePluginSv TEXT,"
				+ "pluginApiVersion INTEGER," + "applyNetType TEXT," +
				"basePlugin TEXT," + "pushType INTEGER," + "pushId INTEGER," + "status INTEGER," + "nextRequestTime LONG," + "apkFilePath TEXT,"
				+ "classPaths TEXT," + "url TEXT," + "needPreLoad INTEGER," + "md5 TEXT,"
				+ "activityInfos TEXT," + "receiverInfos TEXT," + "extractSo INTEGER,"
				+ "pluginType INTEGER," + "timestamp LONG," + "isFromStore INTEGER)";

		String createPluginReady = "CREATE TABLE plugin_ready(pluginSv INTEGER PRIMARY KEY AUTOINCREMENT,prePluginSv TEXT)";
		db.execSQL(createPluginTable);
		db.execSQL(createPluginReady);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS plugin");
		db.execSQL("DROP TABLE IF EXISTS plugin_ready");
		onCreate(db);
		clearPluginFiles();
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS plugin");
		db.execSQL("DROP TABLE IF EXISTS plugin_ready");
		onCreate(db);
		clearPluginFiles();
	}

	/**
	 * Deletes both the plugin and plugins directories under the app files directory. Errors are
	 * swallowed, so a failed delete does not interrupt the table rebuild that came before it.
	 */
	public final void clearPluginFiles() {
		try {
			FileUtils.deleteFile(new File(this.context.getFilesDir(), "plugin"));
			FileUtils.deleteFile(new File(this.context.getFilesDir(), "plugins"));
		} catch (Throwable th) {
		}
	}
}
