/*
 * Runs plugin update checks on a pool of two threads, and separately offers a blocking
 * download-and-install path. submit wraps the context, type and listener in an UpdateTask, whose
 * run asks the listener to check for an update. The CheckCallback it supplies does one of two
 * things. If PluginManager already holds a record with status 2, it refreshes that record's
 * metadata. Otherwise it downloads the plugin through UpdateChecker and saves it on completion.
 * download instead requests, fetches and installs a plugin on the calling thread.
 */
package com.vivo.adloadsdk.manager.base;

import android.content.Context;

import com.vivo.adloadsdk.VLog;
import com.vivo.adloadsdk.manager.PluginManager;
import com.vivo.adloadsdk.manager.PluginRequest;
import com.vivo.adloadsdk.manager.UpdateChecker;
import com.vivo.adloadsdk.manager.check.CheckCallback;
import com.vivo.adloadsdk.manager.check.DownloadCallback;
import com.vivo.adloadsdk.manager.entity.PluginInfo;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PluginUpdater {
	/**
	 * A fixed pool of two threads, so at most two UpdateTasks run at once and further submissions
	 * wait in the queue.
	 */
	public ExecutorService executor;
	public PluginUpdater(PluginUpdateListener listener) {
		this.executor = Executors.newFixedThreadPool(2);
	}

	/**
	 * If executor is null, the task is dropped without any callback.
	 */
	public void submit(Context context, TaskCallback callback, int type, PluginUpdateListener listener) {
		UpdateTask task = new UpdateTask(context.getApplicationContext(), type, callback, listener);
		if (this.executor != null) {
			this.executor.submit(task);
		}
	}

	/**
	 * Runs on the calling thread. When request returns null, nothing is downloaded, yet the
	 * callback still receives onTaskComplete(null, true). When the downloaded file is missing, the
	 * method logs and returns without calling the callback.
	 */
	public final void download(Context context, TaskCallback callback, com.vivo.adloadsdk.loader.PluginInfo currentPluginInfo, String serverUrl) {
		PluginRequest pluginRequest = new PluginRequest(serverUrl);
		PluginInfo pluginInfo = pluginRequest.request(context, currentPluginInfo);
		if (pluginInfo != null) {
			File download = pluginRequest.download(context, pluginInfo, null);
			if (download == null || !download.exists()) {
				VLog.i("Downloader", "download faild");
				return;
			}
			PluginManager.installPlugin(download, pluginInfo, context, true, true, null);
		}
		if (callback != null) {
			callback.onTaskComplete(pluginInfo, true);
		}
	}

	public static class UpdateTask implements Runnable {
		public Context context;
		public UpdateChecker checker;
		public TaskCallback callback;
		public int updateType;
		/**
		 * Starts false and is read only in onFailure, where it is passed to the TaskCallback.
		 */
		public boolean forceUpdate = false;
		public PluginUpdateListener listener;


		public UpdateTask(Context context, int updateType, TaskCallback callback, PluginUpdateListener listener) {
			this.context = context.getApplicationContext();
			this.updateType = updateType;
			this.callback = callback;
			this.listener = listener;
			this.checker = new UpdateChecker(listener);
		}

		@Override
		public void run() {
			// A negative update type makes the task end without contacting the listener.
			if (this.updateType >= 0) {
				checkAndUpdate(this.updateType);
			}
		}

		public final void checkAndUpdate(int updateType) {
			if (this.listener == null) {
				return;
			}
			this.listener.checkUpdate(updateType, new CheckCallback() {
				@Override
				public void onCheckComplete(PluginInfo check) {
					try {
						PluginInfo pluginInfo = null;
						if (check != null) {
							// The listener's result is filtered through UpdateChecker.checkUpdate.
							// A null from it means there is no update, and onUpdateComplete then
							// receives null.
							PluginInfo checkUpdate = UpdateTask.this.checker.checkUpdate(UpdateTask.this.context, check);
							if (checkUpdate != null) {
								ConcurrentHashMap<Integer, PluginInfo> pluginMap = PluginManager.getInstance().getPluginMap();
								if (pluginMap != null) {
									PluginInfo info = pluginMap.get(checkUpdate.pluginSv);
									// A stored record with status 2 is refreshed in place: push
									// id, push type, md5, url, next request time and timestamp are
									// copied from the check and written through updatePlugin, with
									// no download.
									if (info != null && info.status == 2) {
										info.setPushId(check.pushId);
										info.setPushType(check.pushType);
										info.setMd5(check.md5);
										info.setUrl(check.url);
										info.setNextRequestTime(check.nextRequestTime);
										info.setTimestamp(check.timestamp);
										PluginManager.getInstance().updatePlugin(info, true);
									} else {
										// The result is saved only in onDownloadComplete, and any
										// save failure is logged rather than propagated.
										UpdateTask.this.checker.download(UpdateTask.this.context, checkUpdate, new DownloadCallback() {
											@Override
											public void onDownloadStart(long total, long start) {
											}

											@Override
											public void onProgressUpdate(int progress) {
											}

											@Override
											public void onDownloadComplete(PluginInfo plugin) {
												try {
													PluginManager.getInstance().savePlugin(plugin);
												} catch (Throwable th) {
													VLog.d("BaseUpdateTask", "onDownloadComplete error", th);
												}
											}

											@Override
											public void onError(int errorCode, String msg) {
												// Only error code 1 removes info, the map entry
												// looked up above. Other codes leave it stored.
												if (errorCode == 1) {
													PluginManager.getInstance().removePlugin(info);
												}
											}


											@Override
											public void onPaused() {

											}
										});
									}
								}
							}
							pluginInfo = checkUpdate;
						}
						// Reached after either branch. The TaskCallback is not called on this
						// success path.
						UpdateTask.this.listener.onUpdateComplete(pluginInfo);
					} catch (Throwable th) {
						VLog.d("BaseUpdateTask", "checkAndUpdate error", th);
					}
				}

				@Override
				public void onFailure(String errorMsg, int code) {
					try {
						// On check failure, both the TaskCallback and the listener receive a null
						// result.
						UpdateTask.this.callback.onTaskComplete(null, UpdateTask.this.forceUpdate);
						UpdateTask.this.listener.onUpdateComplete(null);
					} catch (Throwable th) {
						VLog.d("BaseUpdateTask", "checkAndUpdate error", th);
					}
				}
			});
		}
	}
}
