/*
 * Reads and writes plugin records and plugin_ready pairs in the database from PluginDbHelper.
 * Every operation brackets its work with openDatabase and closeDatabase. These share one
 * SQLiteDatabase and a counter, so overlapping calls reuse the same connection and only the last
 * release closes it. PluginInfo fields map to columns through putValues on write and the cursor
 * loop in queryPlugins on read. The four converters turn list and object fields into text, and
 * booleans are stored as 1 or 0. Insert and delete methods log exceptions and return 0 or nothing,
 * while the two queries let exceptions propagate after releasing the database.
 */
package com.vivo.adloadsdk.manager.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vivo.adloadsdk.VLog;
import com.vivo.adloadsdk.manager.entity.ActivityInfoConverter;
import com.vivo.adloadsdk.manager.entity.BasePluginConverter;
import com.vivo.adloadsdk.manager.entity.NetTypeConverter;
import com.vivo.adloadsdk.manager.entity.PluginInfo;
import com.vivo.adloadsdk.manager.entity.PluginReady;
import com.vivo.adloadsdk.manager.entity.ReceiverInfoConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PluginDao {

	public PluginDbHelper helper;
	/**
	 * The shared connection, set when openCount goes from 0 to 1 and cleared when it returns to 0.
	 * It is guarded by the synchronized open and close methods.
	 */
	public SQLiteDatabase database;
	public final NetTypeConverter netTypeConverter = new NetTypeConverter();
	/**
	 * The number of callers currently holding the database. Each method here pairs one
	 * openDatabase with one closeDatabase, in finally or on every exit path.
	 */
	public AtomicInteger openCount = new AtomicInteger();
	public final BasePluginConverter basePluginConverter = new BasePluginConverter();
	public final ActivityInfoConverter activityInfoConverter = new ActivityInfoConverter();
	public final ReceiverInfoConverter receiverInfoConverter = new ReceiverInfoConverter();

	public PluginDao(Context context) {
		this.helper = new PluginDbHelper(context);
	}

	/**
	 * Matches rows by pluginSv only, so the other fields of mPluginInfo are ignored. Deleting a
	 * row that does not exist is not an error.
	 */
	public void deletePlugin(PluginInfo mPluginInfo) {
		try {
			SQLiteDatabase database = openDatabase();
			if (database != null) {
				database.delete("plugin", "pluginSv = ?", new String[]{String.valueOf(mPluginInfo.pluginSv)});
			}
		} catch (Exception e) {
			VLog.d("PluginDao", "delete error", e);
		} finally {
			closeDatabase();
		}
	}

	/**
	 * CONFLICT_REPLACE replaces any existing row with the same pluginSv, so this serves as both
	 * insert and update. It returns the row id, or 0 when the database is unavailable or an
	 * exception is caught. SQLite's own failure value of -1 is passed through unchanged.
	 */
	public long insertPlugin(PluginInfo mPluginInfo) {
		try {
			ContentValues contentValues = new ContentValues();
			putValues(mPluginInfo, contentValues);
			SQLiteDatabase database = openDatabase();
			if (database == null) {
				return 0;
			}
			return database.insertWithOnConflict("plugin", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			VLog.d("PluginDao", "insert error", e);
		} finally {
			closeDatabase();
		}
		return 0;
	}

	/**
	 * Uses the same replace-on-conflict as insertPlugin, keyed by pluginSv in plugin_ready, so
	 * each plugin has at most one ready entry.
	 */
	public long insertReady(PluginReady mPluginReady) {
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("pluginSv", mPluginReady.pluginSv);
			contentValues.put("prePluginSv", mPluginReady.prePluginSv);
			SQLiteDatabase database = openDatabase();
			if (database == null) {
				return 0;
			}
			return database.insertWithOnConflict("plugin_ready", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			VLog.d("PluginDao", "insert error", e);
		} finally {
			closeDatabase();
		}
		return 0;
	}

	/**
	 * A null where clause deletes every row in plugin_ready.
	 */
	public void clearReady() {
		try {
			SQLiteDatabase database = openDatabase();
			if (database != null) {
				database.delete("plugin_ready", null, null);
			}
		} catch (Exception e) {
			VLog.d("PluginDao", "delete error", e);
		} finally {
			closeDatabase();
		}
	}

	/**
	 * Builds a map keyed by pluginSv. An empty table, a null database or a closed database yields
	 * an empty map. On any exception, the cursor and database are released before the exception is
	 * rethrown.
	 */
	public ConcurrentHashMap<Integer, PluginInfo> queryPlugins() {
		ConcurrentHashMap<Integer, PluginInfo> pluginMap = new ConcurrentHashMap<>();
		SQLiteDatabase database = openDatabase();
		Cursor cursor = null;
		if (database != null) {
			try {
				if (database.isOpen()) {
					cursor = database.query("plugin", null, null, null, null, null, null);
					if (cursor.moveToFirst()) {
						// Column indexes are looked up once before the loop. A missing column
						// throws, and the catch below releases resources and rethrows.
						int pluginSvIndex = cursor.getColumnIndexOrThrow("pluginSv");
						int hostSvIndex = cursor.getColumnIndexOrThrow("hostSv");
						int pluginSvNIndex = cursor.getColumnIndexOrThrow("pluginSvN");
						int pluginApiVersionIndex = cursor.getColumnIndexOrThrow("pluginApiVersion");
						int applyNetTypeIndex = cursor.getColumnIndexOrThrow("applyNetType");
						int basePluginIndex = cursor.getColumnIndexOrThrow("basePlugin");
						int pushTypeIndex = cursor.getColumnIndexOrThrow("pushType");
						int pushIdIndex = cursor.getColumnIndexOrThrow("pushId");
						int statusIndex = cursor.getColumnIndexOrThrow("status");
						int nextRequestTimeIndex = cursor.getColumnIndexOrThrow("nextRequestTime");
						int apkFilePathIndex = cursor.getColumnIndexOrThrow("apkFilePath");
						int classPathsIndex = cursor.getColumnIndexOrThrow("classPaths");
						int urlIndex = cursor.getColumnIndexOrThrow("url");
						int needPreLoadIndex = cursor.getColumnIndexOrThrow("needPreLoad");
						int md5Index = cursor.getColumnIndexOrThrow("md5");
						int activityInfosIndex = cursor.getColumnIndexOrThrow("activityInfos");
						int receiverInfosIndex = cursor.getColumnIndexOrThrow("receiverInfos");
						int extractSoIndex = cursor.getColumnIndexOrThrow("extractSo");
						int timestampIndex = cursor.getColumnIndexOrThrow("timestamp");
						int isFromStoreIndex = cursor.getColumnIndexOrThrow("isFromStore");
						// moveToFirst has already positioned the cursor on the first row. So each
						// pass reads the current row first and advances at the end, stopping when
						// moveToNext returns false.
						while (true) {
							PluginInfo mPluginInfo = new PluginInfo();
							mPluginInfo.pluginSv = cursor.getInt(pluginSvIndex);
							mPluginInfo.hostSv = cursor.getInt(hostSvIndex);
							mPluginInfo.pluginSvN = cursor.getString(pluginSvNIndex);
							mPluginInfo.pluginApiVersion = cursor.getInt(pluginApiVersionIndex);
							mPluginInfo.applyNetType = this.netTypeConverter.deserialize(cursor.getString(applyNetTypeIndex));
							mPluginInfo.basePlugin = this.basePluginConverter.deserialize(cursor.getString(basePluginIndex));
							mPluginInfo.pushType = cursor.getInt(pushTypeIndex);
							mPluginInfo.pushId = cursor.getString(pushIdIndex);
							mPluginInfo.status = cursor.getInt(statusIndex);
							mPluginInfo.nextRequestTime = cursor.getLong(nextRequestTimeIndex);
							mPluginInfo.apkFilePath = cursor.getString(apkFilePathIndex);
							mPluginInfo.classPaths = cursor.getString(classPathsIndex);
							mPluginInfo.url = cursor.getString(urlIndex);
							// putValues stores booleans as 1 or 0. Any value other than 1 reads
							// back as false.
							mPluginInfo.needPreLoad = cursor.getInt(needPreLoadIndex) == 1;
							mPluginInfo.md5 = cursor.getString(md5Index);
							mPluginInfo.activityInfos = this.activityInfoConverter.deserialize(cursor.getString(activityInfosIndex));
							mPluginInfo.receiverInfos = this.receiverInfoConverter.deserialize(cursor.getString(receiverInfosIndex));
							mPluginInfo.extractSo = cursor.getInt(extractSoIndex) == 1;
							mPluginInfo.timestamp = cursor.getLong(timestampIndex);
							mPluginInfo.isFromStore = cursor.getInt(isFromStoreIndex);
							// pluginSv is the primary key, so each row fills its own map entry and
							// none overwrite another.
							pluginMap.put(mPluginInfo.pluginSv, mPluginInfo);
							if (!cursor.moveToNext()) {
								break;
							}
						}
					}
				}
			} catch (Throwable th) {
				if (cursor != null) {
					cursor.close();
				}
				closeDatabase();
				throw th;
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		closeDatabase();
		return pluginMap;
	}

	/**
	 * Returns the rows unsorted, in the order the query yields them. With no catch block,
	 * exceptions reach the caller after finally has closed the cursor and released the database.
	 */
	public List<PluginReady> queryReady() {
		List<PluginReady> readyList = new ArrayList<>();
		Cursor cursor = null;
		try {
			SQLiteDatabase database = openDatabase();
			if (database != null) {
				cursor = database.query("plugin_ready", null, null, null, null, null, null);
				if (cursor.moveToFirst()) {
					int pluginSvIndex = cursor.getColumnIndexOrThrow("pluginSv");
					int prePluginSvIndex = cursor.getColumnIndexOrThrow("prePluginSv");
					while (true) {
						PluginReady mPluginReady = new PluginReady();
						mPluginReady.pluginSv = cursor.getInt(pluginSvIndex);
						mPluginReady.prePluginSv = cursor.getInt(prePluginSvIndex);
						readyList.add(mPluginReady);
						if (!cursor.moveToNext()) {
							break;
						}
					}
				}
			}
			return readyList;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase();
		}
	}

	/**
	 * Must stay in step with the columns in PluginDbHelper.onCreate and the reads in queryPlugins.
	 * For example, needPreLoad true is written as 1 and read back as true.
	 */
	public final void putValues(PluginInfo plugin, ContentValues contentValues) {
		contentValues.put("pluginSv", plugin.pluginSv);
		contentValues.put("hostSv", plugin.hostSv);
		contentValues.put("pluginSvN", plugin.pluginSvN);
		contentValues.put("pluginApiVersion", plugin.pluginApiVersion);
		contentValues.put("applyNetType", this.netTypeConverter.serialize(plugin.applyNetType));
		contentValues.put("basePlugin", this.basePluginConverter.serialize(plugin.basePlugin));
		contentValues.put("pushType", plugin.pushType);
		contentValues.put("pushId", plugin.pushId);
		contentValues.put("status", plugin.status);
		contentValues.put("nextRequestTime", plugin.getNextRequestTime());
		contentValues.put("apkFilePath", plugin.apkFilePath);
		contentValues.put("classPaths", plugin.classPaths);
		contentValues.put("url", plugin.url);
		contentValues.put("needPreLoad", plugin.needPreLoad ? 1 : 0);
		contentValues.put("md5", plugin.md5);
		contentValues.put("activityInfos", this.activityInfoConverter.serialize(plugin.activityInfos));
		contentValues.put("receiverInfos", this.receiverInfoConverter.serialize(plugin.receiverInfos));
		contentValues.put("extractSo", plugin.isExtractSo() ? 1 : 0);
		contentValues.put("timestamp", plugin.timestamp);
		contentValues.put("isFromStore", plugin.isFromStore);
	}

	// Reference-counted open: only the first caller actually opens the database.
	public final synchronized SQLiteDatabase openDatabase() {
		// Returns null without touching the counter when there is no helper. With two overlapping
		// callers, the count goes to 1 and then 2, and both receive the same instance. A call made
		// after both have closed starts again at 1 and reopens the database.
		if (this.helper == null) {
			return null;
		}
		if (this.openCount.incrementAndGet() == 1) {
			try {
				this.database = this.helper.getWritableDatabase();
			} catch (RuntimeException e) {
				// A failed open takes its count back, so the next caller tries to open again.
				this.openCount.decrementAndGet();
				throw e;
			}
		}
		return this.database;
	}

	// Closes the database once the last caller has released it.
	public final synchronized void closeDatabase() {
		// A caller releasing at count 2 drops it to 1 and the connection stays open. The
		// step to 0 closes the connection and clears database, so the next open fetches a fresh
		// one. Errors from close are ignored.
		if (this.helper == null) {
			return;
		}
		if (this.database == null) {
			return;
		}
		try {
			if (this.openCount.decrementAndGet() == 0) {
				this.database.close();
				this.database = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Removes the ready entry for this pluginSv. Errors are logged, not thrown.
	 */
	public void deleteReady(PluginReady ready) {
		try {
			SQLiteDatabase database = openDatabase();
			if (database != null) {
				database.delete("plugin_ready", "pluginSv = ?", new String[]{String.valueOf(ready.getPluginSv())});
			}
		} catch (Exception e) {
			VLog.d("PluginDao", "delete error", e);
		} finally {
			closeDatabase();
		}
	}

}
