/*
 * Runs an Android service that holds the audio cache map currently in use. It starts file
 * downloads into that map and has separate services save and load maps by filename. Control moves
 * through local broadcasts: FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater each report back to an inner receiver, and the service re-broadcasts the
 * outcomes under its own AudioCache actions. Maps are handed to the saver, and read back after a
 * load, through the static registry keyed by cache filename. A count of active downloads keeps the
 * service in the foreground. When that count drops to zero, the service saves the map if it
 * changed and leaves the foreground.
 */
package com.garrofen.mukninsyaikh;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.garrofen.mukninsyaikh.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every AudioCacheApi method works on currentMap. When currentMap is null, as it is after
 * onDestroy, each one returns a neutral value such as false, "" or CacheItem.empty() instead of
 * failing.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Passed as the first argument to every AudioCacheMap this service creates, and returned by
	 * defaultCapacity().
	 */
	private static final int DEFAULT_CAPACITY = 1024;
	/**
	 * Shared by all instances and keyed by cache filename. It stays null until the first
	 * putCacheMap. A ConcurrentHashMap rejects null keys and values, which is why putCacheMap
	 * removes the entry for a null map and both accessors turn away null or empty names.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Holds URIs with a download in flight and is set back to null whenever it becomes empty.
	 * isDownloading and every removal site therefore check for null first.
	 */
	private Set<String> downloadingUris = null;
	/**
	 * Raised only in startForegroundNotification and lowered on each terminal download event.
	 * Negative values are clamped to zero. Reaching zero triggers saveIfModified and
	 * stopForeground.
	 */
	private int activeDownloads = 0;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * The empty string means no cache file has been selected yet, and selectCache treats that case
	 * as a first selection that keeps the in-memory entries.
	 */
	private String currentFilename = "";
	/**
	 * Name of the save in flight, or "" when there is none. startSaver ignores a second request
	 * for this name, and the saver receiver ignores replies for any other name.
	 */
	private String saveFilename;
	/**
	 * Name of the ordinary load in flight, or "" when there is none. It guards startLoader against
	 * duplicates and filters loader CANCELLED, FILE_NOT_FOUND and ERROR replies.
	 */
	private String loadFilename;
	/**
	 * A load waiting for the current save to finish. Every saver outcome starts it and then clears
	 * it.
	 */
	private String pendingFilename = "";
	private StatusListener statusListener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * isModified compares lastUpdateTime with lastSavedTime. The map counts as changed when a
	 * status change is newer than the start of the last successful save.
	 */
	private long lastUpdateTime;
	private long lastSavedTime;
	/**
	 * Stamped when a save starts. On SAVED it is copied into lastSavedTime, not the time of
	 * receipt. Example: the save starts at 1000, a status changes at 1500 and SAVED arrives at
	 * 2000. lastSavedTime becomes 1000, which is below 1500, so the map still counts as modified.
	 */
	private long saveStartTime;
	/**
	 * Assigned in onCreate. Every broadcast helper and receiver registration uses it, so none of
	 * them may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Attached to every map this service adopts, so the map's own deletions are reported the same
	 * way as deleteCache reports them: DELETED on success, otherwise ERROR with a formatted
	 * message naming the path.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDeleted(String uri, String filePath, boolean success)
		{
			if (success)
				broadcastDeleted(uri, filePath);
			else
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
		}
	};
	/**
	 * Created together with the service object. onCreate attaches itemListener to it, replaces it
	 * if it is null or AudioCacheMap.EMPTY, and onDestroy detaches it and sets it to null.
	 */
	private AudioCacheMap currentMap = new AudioCacheMap(DEFAULT_CAPACITY, mapListener);
	/**
	 * Each status change stamps lastUpdateTime, which marks the map modified for the next
	 * saveIfModified. It then broadcasts STATUS_CHANGE with the state's enum name and the URI, and
	 * finally forwards the change to statusListener if one is set.
	 */
	private StatusListener itemListener = new StatusListener()
	{
		@Override
		public final void onStatusChanged(final String uri, final CacheState state)
		{
			lastUpdateTime = System.currentTimeMillis();
			final Intent intent = new Intent();
			intent.setAction("com.garrofen.mukninsyaikh.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.garrofen.mukninsyaikh.extra.STATUS", state.name());
			intent.putExtra("com.garrofen.mukninsyaikh.extra.FILE", uri);
			broadcastManager.sendBroadcast(intent);
			if (statusListener != null)
				statusListener.onStatusChanged(uri, state);
		}
	};
	/**
	 * Each of the three saver outcomes acts only when its filename equals saveFilename. It then
	 * clears saveFilename so later saves of that name are accepted again, and starts any pending
	 * load. Only SAVED advances lastSavedTime, so after CANCELLED or ERROR the map stays modified.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.garrofen.mukninsyaikh.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.garrofen.mukninsyaikh.extra.FILENAME");
				if (filename == null || !filename.equals(saveFilename))
					return;
				lastSavedTime = saveStartTime;
				final Intent saved = new Intent();
				saved.setAction("com.garrofen.mukninsyaikh.AudioCache.broadcast.SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra("com.garrofen.mukninsyaikh.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(saved);
				saveFilename = "";
				// A load requested while a save was running starts here, after the save finishes,
				// so the loader does not read the file while it is being written.
				if (pendingFilename != null && pendingFilename.length() > 0)
				{
					startLoader(pendingFilename);
					pendingFilename = "";
				}
			}
			else if ("com.garrofen.mukninsyaikh.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.garrofen.mukninsyaikh.extra.FILENAME");
				if (filename == null || !filename.equals(saveFilename))
					return;
				broadcastCancelled(filename);
				saveFilename = "";
				if (pendingFilename != null && pendingFilename.length() > 0)
				{
					startLoader(pendingFilename);
					pendingFilename = "";
				}
			}
			else if ("com.garrofen.mukninsyaikh.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.garrofen.mukninsyaikh.extra.FILENAME");
				if (filename == null || !filename.equals(saveFilename))
					return;
				broadcastError();
				saveFilename = "";
				if (pendingFilename != null && pendingFilename.length() > 0)
				{
					startLoader(pendingFilename);
					pendingFilename = "";
				}
			}
		}
	}
	/**
	 * Handles loader replies. A reply carrying MERGE_AND_DELETE comes from mergeCache, which does
	 * not set loadFilename, so such replies are routed before any check against loadFilename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.garrofen.mukninsyaikh.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.garrofen.mukninsyaikh.extra.FILENAME");
				if (filename == null || filename.length() == 0)
					return;
				// Merge path. This runs only when the loaded name differs from currentFilename and
				// a map is registered under it. currentMap's entries are merged into the loaded
				// map, which then becomes currentMap. The source file is deleted, marked not found
				// and dropped from the registry. LOADED is broadcast only when the merge happened.
				if (intent.getBooleanExtra("com.garrofen.mukninsyaikh.extra.MERGE_AND_DELETE", false))
				{
					boolean merged = false;
					if (filename != null && filename.length() > 0)
					{
						if (!filename.equals(currentFilename))
						{
							AudioCacheMap map = getCacheMap(filename);
							if (map != null)
							{
								if (map != null)
								{
									// Rewired so that status changes and deletions in the adopted
									// map reach this service.
									map.deleteListener = mapListener;
									map.statusListener = itemListener;
									if (map != currentMap)
									{
										if (currentMap != null)
											map.merge(currentMap);
									}
									currentMap = map;
									// Registered under currentFilename, not the merged file's
									// name, so the combined map is what the next save of the
									// current cache writes.
									putCacheMap(currentFilename, currentMap);
								}
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The delete runs asynchronously, and its result
								// does not affect the merge.
								File cacheFile = getFileStreamPath(filename);
								String cachePath = cacheFile.getAbsolutePath();
								if (cacheFile.exists())
								{
									FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() 
									{
										// The result of deleting the merged cache file is not used.
										@Override
										public final void onComplete(boolean success)
										{
										}
									});
									fileDeleter.execute(cachePath);
								}
								// After this mark, mergeCache returns early for this name, so the
								// same file is never merged twice.
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0)
								{
									if (cacheMaps != null)
										cacheMaps.remove(filename);
								}
								merged = true;
							}
						}
					}
					if (merged)
					{
						lastUpdateTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				}
				else if (filename.equals(currentFilename))
				{
					switchCache(filename, true);
					if (filename.equals(pendingFilename))
						pendingFilename = "";
					lastUpdateTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					// Cleared only here and on CANCELLED, FILE_NOT_FOUND and ERROR. Until then,
					// startLoader ignores a repeat request for the same name.
					loadFilename = "";
				}
				return;
			}
			else if ("com.garrofen.mukninsyaikh.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.garrofen.mukninsyaikh.extra.FILENAME");
				if (filename == null || !filename.equals(loadFilename))
					return;
				broadcastCancelled(filename);
				loadFilename = "";
			}
			else if ("com.garrofen.mukninsyaikh.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.garrofen.mukninsyaikh.extra.FILENAME");
				// A merge source that is missing is marked so that mergeCache stops asking for it.
				// markNotFound ignores a null or empty name.
				if (intent.getBooleanExtra("com.garrofen.mukninsyaikh.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				// A missing file for an ordinary load is reported as a generic ERROR with an empty
				// FILE extra.
				if (filename == null || !filename.equals(loadFilename))
					return;
				broadcastError();
				loadFilename = "";
			}
			else if ("com.garrofen.mukninsyaikh.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.garrofen.mukninsyaikh.extra.FILENAME");
				// Loader errors for merge requests are dropped with no broadcast.
				if (intent.getBooleanExtra("com.garrofen.mukninsyaikh.extra.MERGE_AND_DELETE", false))
					return;
				if (filename == null || !filename.equals(loadFilename))
					return;
				broadcastError();
				loadFilename = "";
			}
		}
	}
	/**
	 * Handles replies from AudioCacheUpdater, which the DOWNLOADED handler starts for downloads
	 * that belong to another cache file. SAVED fires the autoplay intent and broadcasts
	 * DOWNLOADED. All three outcomes release the download slot when the URI is still tracked, and
	 * CANCELLED and ERROR broadcast nothing.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.garrofen.mukninsyaikh.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String uri = intent.getStringExtra("com.garrofen.mukninsyaikh.extra.KEY");
				if (uri == null || uri.length() == 0)
					return;
				final String filePath = intent.getStringExtra("com.garrofen.mukninsyaikh.extra.PATH");
				if (intent.getBooleanExtra("com.garrofen.mukninsyaikh.extra.AUTOPLAY", false))
				{
					// A PendingIntent that was cancelled throws CanceledException. The exception
					// is swallowed, so autoplay is simply skipped.
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.garrofen.mukninsyaikh.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null)
					{
						try {
							autoplayIntent.send();
						}
						catch (PendingIntent.CanceledException e) {
						}
					}
				}
				if (isDownloading(uri))
				{
					if (downloadingUris != null)
					{
						downloadingUris.remove(uri);
						if (downloadingUris.isEmpty())
							downloadingUris = null;
					}
					broadcastDownloaded(uri, filePath);
					--activeDownloads;
					// Clamped at zero. The last finished download saves a changed map and removes
					// the foreground notification, because stopForeground(true) also removes it.
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfModified();
						stopForeground(true);
					}
				}
				else
					broadcastDownloaded(uri, filePath);
			}
			else if ("com.garrofen.mukninsyaikh.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String uri = intent.getStringExtra("com.garrofen.mukninsyaikh.extra.KEY");
				if (uri == null || uri.length() == 0)
					return;
				if (isDownloading(uri))
				{
					if (downloadingUris != null)
					{
						downloadingUris.remove(uri);
						if (downloadingUris.isEmpty())
							downloadingUris = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfModified();
						stopForeground(true);
					}
				}
			}
			else if ("com.garrofen.mukninsyaikh.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String uri = intent.getStringExtra("com.garrofen.mukninsyaikh.extra.KEY");
				if (uri == null || uri.length() == 0)
					return;
				if (isDownloading(uri))
				{
					if (downloadingUris != null)
					{
						downloadingUris.remove(uri);
						if (downloadingUris.isEmpty())
							downloadingUris = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfModified();
						stopForeground(true);
					}
				}
			}
		}
	}
	/**
	 * Every downloader event carries the cache filename that was current when download() started
	 * it. isCurrent is true when that is still the selected cache. Events for another cache are
	 * still applied when currentMap contains the URI, and DOWNLOADED is also forwarded to the
	 * updater for that other file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.garrofen.mukninsyaikh.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = filename != null && filename.equals(currentFilename);
			if ("com.garrofen.mukninsyaikh.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.garrofen.mukninsyaikh.extra.FROM_URI");
				if (uri == null || uri.length() == 0)
					return;
				// download() already tracks the URI, and adding it again to the set changes
				// nothing.
				if (!isCurrent && !currentMap.containsItem(uri))
					return;
				String filePath = intent.getStringExtra("com.garrofen.mukninsyaikh.extra.TO_PATH");
				currentMap.setItemStatus(uri, CacheState.DOWNLOADING);
				trackDownload(uri);
				broadcastDownloading(uri, filePath);
			}
			if ("com.garrofen.mukninsyaikh.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uri = intent.getStringExtra("com.garrofen.mukninsyaikh.extra.FROM_URI");
				if (uri == null || uri.length() == 0)
					return;
				// When the download is for another cache and currentMap lacks the URI, the local
				// update is skipped, but the forwarding step below still runs.
				if (!isCurrent && !currentMap.containsItem(uri))
						;
				else
				{
					String filePath = intent.getStringExtra("com.garrofen.mukninsyaikh.extra.TO_PATH");
					// The flag is set when a file arrives and cleared by deleteCache.
					currentMap.setItemFlag(uri, true);
					currentMap.setItemStatus(uri, CacheState.DOWNLOADED);
					if (intent.getBooleanExtra("com.garrofen.mukninsyaikh.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.garrofen.mukninsyaikh.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Computed before the URI is removed from downloadingUris, because
					// isDownloading would return false afterwards and the slot would never be
					// released.
					boolean releaseService = isCurrent || isDownloading(uri);
					if (downloadingUris != null)
					{
						downloadingUris.remove(uri);
						if (downloadingUris.isEmpty())
							downloadingUris = null;
					}
					broadcastDownloaded(uri, filePath);
					if (releaseService)
					{
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					}
				}
				// Forwards the result to AudioCacheUpdater so the other cache file records the
				// download. All the downloader's extras are copied, including AUTOPLAY and
				// AUTOPLAY_INTENT. The explicit puts then overwrite the filename, key and path.
				if (!isCurrent)
				{
					// The download belongs to another cache file, so let the updater record it there.
					String filePath = intent.getStringExtra("com.garrofen.mukninsyaikh.extra.TO_PATH");
					if (filename == null || filename.isEmpty() || uri == null || uri.isEmpty() || filePath == null || filePath.isEmpty())
						return;
					Intent updateIntent = new Intent("com.garrofen.mukninsyaikh.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
					if (intent != null)
						updateIntent.putExtras(intent.getExtras());
					updateIntent.putExtra("com.garrofen.mukninsyaikh.extra.AUDIO_CACHE_FILENAME", filename);
					updateIntent.putExtra("com.garrofen.mukninsyaikh.extra.KEY", uri);
					updateIntent.putExtra("com.garrofen.mukninsyaikh.extra.PATH", filePath);
					// From API 26, a service started from the background must use
					// startForegroundService.
					if (Build.VERSION.SDK_INT >= 26)
						startForegroundService(updateIntent);
					else
						startService(updateIntent);
				}
			}
			else if ("com.garrofen.mukninsyaikh.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.garrofen.mukninsyaikh.extra.FROM_URI");
				if (uri == null || uri.length() == 0)
					return;
				if (!isCurrent && !currentMap.containsItem(uri))
					return;
				long progressBytes = intent.getLongExtra("com.garrofen.mukninsyaikh.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.garrofen.mukninsyaikh.extra.TOTAL_BYTES", 0);
				String toPath = intent.getStringExtra("com.garrofen.mukninsyaikh.extra.TO_PATH");
				// Only the last path segment is shown, so "/sdcard/audio/a.mp3" displays as
				// "a.mp3". A path without any separator is shown whole.
				String fileName = "";
				if (toPath != null)
				{
					fileName = toPath;
					int slashIndex = toPath.lastIndexOf('/');
					if (slashIndex < 0)
						slashIndex = toPath.lastIndexOf('\\');
					if (slashIndex >= 0)
						fileName = toPath.substring(slashIndex + 1);
				}
				// The shared builder is updated in place, and the notification is reposted under
				// the same id that startForeground used, replacing the one on screen.
				Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build();
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
			else if ("com.garrofen.mukninsyaikh.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.garrofen.mukninsyaikh.extra.FROM_URI");
				if (uri == null || uri.length() == 0)
					return;
				if (!isCurrent && !currentMap.containsItem(uri))
					return;
				currentMap.setItemStatus(uri, CacheState.CANCELLED);
				// A download for the current cache, or one still tracked, releases its slot.
				// Example: if two downloads are active and this one is cancelled, the count drops
				// to 1 and the service stays in the foreground.
				if (isCurrent || isDownloading(uri))
				{
					if (downloadingUris != null)
					{
						downloadingUris.remove(uri);
						if (downloadingUris.isEmpty())
							downloadingUris = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfModified();
						stopForeground(true);
					}
				}
			}
			else if ("com.garrofen.mukninsyaikh.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.garrofen.mukninsyaikh.extra.FROM_URI");
				if (uri == null || uri.length() == 0)
					return;
				if (!isCurrent && !currentMap.containsItem(uri))
					return;
				currentMap.setItemStatus(uri, CacheState.ERROR);
				String errorMessage = intent.getStringExtra("com.garrofen.mukninsyaikh.extra.ERROR_MESSAGE");
				// With a message, the ERROR broadcast names the URI. Without one, broadcastError
				// sends ERROR with an empty FILE extra.
				if (errorMessage != null && errorMessage.length() > 0)
				{
					final Intent errorIntent = new Intent();
					errorIntent.setAction("com.garrofen.mukninsyaikh.AudioCache.broadcast.ERROR");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra("com.garrofen.mukninsyaikh.extra.ERROR_MESSAGE", errorMessage);
					errorIntent.putExtra("com.garrofen.mukninsyaikh.extra.FILE", uri);
					broadcastManager.sendBroadcast(errorIntent);
				}
				else
					broadcastError();
				if (isCurrent || isDownloading(uri))
				{
					if (downloadingUris != null)
					{
						downloadingUris.remove(uri);
						if (downloadingUris.isEmpty())
							downloadingUris = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfModified();
						stopForeground(true);
					}
				}
			}
		}
	}
	static int defaultCapacity()
	{
		return DEFAULT_CAPACITY;
	}	
	/**
	 * Every call must be matched by one decrement on a terminal event, or the service never leaves
	 * the foreground.
	 */
	private void startForegroundNotification(final Notification notification)
	{
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}
	/**
	 * A null map removes the entry. An empty or null name is ignored before the registry is
	 * created.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap)
	{
		if (filename == null || filename.length() == 0)
			return;
		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		if (cacheMaps != null)
		{
			if (cacheMap != null)
				cacheMaps.put(filename, cacheMap);
			else
				cacheMaps.remove(filename);
		}
	}
	/**
	 * Returns null for an empty name, for an unregistered name, or before any map has been
	 * registered.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		if (filename == null || filename.length() == 0)
			return null;
		AudioCacheMap cacheMap = null;
		if (cacheMaps != null)
			cacheMap = cacheMaps.get(filename);
		return cacheMap;
	}
	/**
	 * Stored as a boolean under "notfound_" plus the filename in the private "AudioCacheService"
	 * preferences. apply() commits in memory at once and writes to disk asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename == null || filename.length() == 0)
			return;
		SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (sharedPrefs == null)
			return;
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		if (prefsEditor == null)
			return;
		prefsEditor.putBoolean("notfound_" + filename, true);
		prefsEditor.apply();
	}
	private static boolean isNotFound(Context context, String filename)
	{
		if (filename == null || filename.length() == 0)
			return false;
		SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (sharedPrefs == null)
			return false;
		return sharedPrefs.getBoolean("notfound_" + filename, false);
	}
	/**
	 * The saver receives only the filename, so the map is registered under that name first. A
	 * second request for a name already being saved is ignored until the saver replies.
	 * saveStartTime is recorded for the SAVED bookkeeping.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap)
	{
		if (filename == null || filename.length() == 0 || cacheMap == null)
			return;
		if (filename.equals(saveFilename))
			return;
		Intent saverIntent = new Intent(this, AudioCacheSaver.class);
		putCacheMap(filename, cacheMap);
		saverIntent.putExtra("com.garrofen.mukninsyaikh.extra.FILENAME", filename);
		saveFilename = filename;
		saveStartTime = System.currentTimeMillis();
		if (Build.VERSION.SDK_INT >= 26)
			startForegroundService(saverIntent);
		else
			startService(saverIntent);
	}
	/**
	 * Ignores a load already in flight for this name. A request matching pendingFilename consumes
	 * the pending entry.
	 */
	final void startLoader(String filename)
	{
		if (filename == null || filename.length() == 0)
			return;
		if (filename.equals(loadFilename))
			return;
		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra("com.garrofen.mukninsyaikh.extra.FILENAME", filename);
		loadFilename = filename;
		startService(loaderIntent);
		if (filename.equals(pendingFilename))
			pendingFilename = "";
	}
	/**
	 * With no registered map, the current map (a fresh empty one unless merging) is registered at
	 * once and a load is started; the LOADED broadcast later merges it into the loaded map.
	 */
	private void switchCache(String filename, boolean merge)
	{
		AudioCacheMap cacheMap = getCacheMap(filename);
		if (cacheMap == null)
		{
			// Without merge, the cache starts from a fresh empty map. With merge, the current
			// entries are kept and registered under the new name, and a later LOADED merges them
			// into the map read from disk.
			if (!merge || currentMap == null)
				currentMap = new AudioCacheMap(DEFAULT_CAPACITY, mapListener);
			currentMap.statusListener = itemListener;
			putCacheMap(filename, currentMap);
			startLoader(filename);
		}
		else
		{
			cacheMap.deleteListener = mapListener;
			cacheMap.statusListener = itemListener;
			if (merge)
			{
				if (currentMap != null && cacheMap != currentMap)
					cacheMap.merge(currentMap);
			}
			// In both branches, currentFilename is updated only after the map has been chosen.
			currentMap = cacheMap;
		}
		currentFilename = filename;
	}	
	/**
	 * The map is registered under its own name before saving. selectCache calls this before
	 * switching, so the outgoing map is written under the old name.
	 */
	private void saveCurrent()
	{
		putCacheMap(currentFilename, currentMap);
		saveItem(currentFilename);
	}
	private boolean isModified()
	{
		if (lastUpdateTime > lastSavedTime)
			return true;
		return false;
	}
	/**
	 * Does nothing when no status changed since the last successful save start. startSaver also
	 * ignores an empty currentFilename.
	 */
	private void saveIfModified()
	{
		if (isModified())
		{
			startSaver(currentFilename, currentMap);
		}
	}
	/**
	 * Built once and reused for the foreground notification and every progress update. The
	 * "audio_cache" channel it names is created in onCreate on API 26 and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
				.setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}
	/**
	 * Always saves currentMap, whatever the filename. SAVE_CACHE with another name therefore
	 * writes the current map under that name.
	 */
	private void saveItem(String filename)
	{
		startSaver(filename, currentMap);
	}
	private void trackDownload(String uri)
	{
		if (downloadingUris == null)
			downloadingUris = new ArraySet<String>();
		downloadingUris.add(uri);
	}
	/**
	 * Returns early for an empty name, a name marked not found, or the selected cache. The loader
	 * is started with MERGE_AND_DELETE and loadFilename is left untouched, so this merge load does
	 * not block or cancel an ordinary one.
	 */
	public final void mergeCache(String filename)
	{
		if (filename.length() <= 0)
			return;
		if (isNotFound(AudioCacheService.this, filename))
			return;
		if (filename.equals(currentFilename))
			return;
		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra("com.garrofen.mukninsyaikh.extra.FILENAME", filename);
		loaderIntent.putExtra("com.garrofen.mukninsyaikh.extra.MERGE_AND_DELETE", true);
		startService(loaderIntent);
	}
	/**
	 * There are three cases. The same name does nothing. A first selection switches with merge,
	 * keeping entries added before any cache was chosen. Otherwise the current map is saved under
	 * its old name and the cache switches to a fresh map. With no currentMap, it switches without
	 * merging or saving.
	 */
	public final void selectCache(String filename)
	{
		if (filename.length() <= 0)
			return;
		if (currentMap != null)
		{
			if (filename.equals(currentFilename))
				return;
			if (currentFilename == null || currentFilename.length() <= 0)
			{
				switchCache(filename, true);
				return;
			}
			saveCurrent();
		}
		switchCache(filename, false);
	}
	public final String getCachePath()
	{
		if (currentMap != null)
			return currentMap.getDirectory();
		return "";
	}
	final boolean isDownloading(String uri)
	{
		if (downloadingUris != null && uri != null && downloadingUris.contains(uri))
			return true;
		return false;
	}
	public final boolean startDownload(String uri)
	{
		return download(uri, false, false, null);
	}
	/**
	 * Returns true when the URI is already downloading, is already cached with its file present,
	 * or a download was started. It returns false for a missing map or URI, or when no network is
	 * available. Example: with overwrite false, a complete item whose file was deleted skips the
	 * early return and downloads again.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isDownloading(uri))
			return true;
		if (currentMap == null || uri == null || uri.length() == 0)
			return false;
		if (!overwrite)
		{
			if (currentMap.isComplete(uri))
			{
				String filePath = currentMap.getItemPath(uri);
				File file = new File(filePath);
				if (file.exists())
				{
					currentMap.setItemStatus(uri, CacheState.READY);
					broadcastAlreadyInCache(uri, filePath);
					return true;
				}
			}
		}
		// At this point the URI is neither tracked nor served from the cache. Without a network,
		// nothing is queued or counted.
		if (NetworkChecker.isAvailable() == false)
			return false;
		currentMap.setItemStatus(uri, CacheState.QUEUED);
		File cacheDir = new File(currentMap.getDirectory());
		// The target directory is created before the downloader starts. mkdirs returns false when
		// it already exists, which is ignored.
		cacheDir.mkdirs();
		String toFilename = currentMap.makeFilename(uri);
		currentMap.setItemFilename(uri, toFilename);
		Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
		downloaderIntent.putExtra("com.garrofen.mukninsyaikh.extra.FROM_URI", uri);
		downloaderIntent.putExtra("com.garrofen.mukninsyaikh.extra.TO_PATH", currentMap.getItemPath(uri));
		downloaderIntent.putExtra("com.garrofen.mukninsyaikh.extra.ACCEPT_HEADER", "audio/*");
		downloaderIntent.putExtra("com.garrofen.mukninsyaikh.extra.AUTOPLAY", autoplay);
		// The downloader echoes this name back, and FileDownloaderReceiver compares it with
		// currentFilename to decide where the result belongs.
		downloaderIntent.putExtra("com.garrofen.mukninsyaikh.extra.AUDIO_CACHE_FILENAME", currentFilename);
		downloaderIntent.putExtra("com.garrofen.mukninsyaikh.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null)
			downloaderIntent.putExtra("com.garrofen.mukninsyaikh.extra.AUTOPLAY_INTENT", autoplayIntent);
		downloaderIntent.putExtra("com.garrofen.mukninsyaikh.extra.OVERWRITE", overwrite);
		// HTML responses are listed as unacceptable, and the list goes to the downloader with the
		// other extras.
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		downloaderIntent.putStringArrayListExtra("com.garrofen.mukninsyaikh.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		// Content text is reset because the shared builder may still hold the last progress file's
		// name.
		Notification notification = getNotificationBuilder().setContentText("").build();
		// The count is raised and the service enters the foreground before the downloader starts,
		// so a quick terminal broadcast finds a slot to release.
		startForegroundNotification(notification);
		startService(downloaderIntent);
		trackDownload(uri);
		return true;
	}
	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The outcome arrives later as the
	 * downloader's CANCELLED broadcast.
	 */
	public final void cancelDownload(String uri)
	{
		if (currentMap == null || uri == null || uri.length() == 0)
			return;
		CacheState state = currentMap.getStatus(uri);
		if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING)
		{
			Intent cancelIntent = new Intent("com.garrofen.mukninsyaikh.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			cancelIntent.putExtra("com.garrofen.mukninsyaikh.extra.FROM_URI", uri);
			cancelIntent.putExtra("com.garrofen.mukninsyaikh.extra.TIMESTAMP", System.currentTimeMillis());
			cancelIntent.putExtra("com.garrofen.mukninsyaikh.extra.AUDIO_CACHE_FILENAME", currentFilename);
			startService(cancelIntent);
		}
	}
	/**
	 * Returns true whenever the item is complete, even though the delete finishes asynchronously
	 * and may fail later. Failure is reported only by an ERROR broadcast. It returns false without
	 * a network. A complete item whose file is already missing is reset silently, with no DELETED
	 * broadcast.
	 */
	public final boolean deleteCache(final String uri)
	{
		if (currentMap == null || uri == null || uri.length() == 0)
			return false;
		if (NetworkChecker.isAvailable() == false)
			return false;
		if (currentMap.isComplete(uri))
		{
			final String filePath = currentMap.getItemPath(uri);
			if (filePath != null && filePath.length() > 0)
			{
				File file = new File(filePath);
				if (file.exists())
				{
					FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() 
					{
						@Override
						public final void onComplete(boolean success)
						{
							if (success)
							{
								currentMap.setItemFlag(uri, false);
								currentMap.setItemStatus(uri, CacheState.READY);
								broadcastDeleted(uri, filePath);
							}
							else
								broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
						}
					});
					fileDeleter.execute(filePath);
				}
				else
				{
					currentMap.setItemFlag(uri, false);
					currentMap.setItemStatus(uri, CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}
	/**
	 * The setters and getters below delegate to currentMap and do nothing, or return the fallback,
	 * when it is null.
	 */
	public final void setItemValue(String uri, int value)
	{
		if (currentMap != null)
			currentMap.setItemValue(uri, value);
	}
	public final void setItemFlag(String uri, boolean flag)
	{
		if (currentMap != null)
			currentMap.setItemFlag(uri, flag);
	}
	public final void setItemStatus(String uri, CacheState status)
	{
		if (currentMap != null)
			currentMap.setItemStatus(uri, status);
	}
	public final void setItemValueWithStatus(String uri, int value, CacheState status)
	{
		if (currentMap != null)
			currentMap.setItemValueWithStatus(uri, value, status);
	}
	public final CacheItem getItem(String uri)
	{
		if (currentMap != null)
			return currentMap.getItem(uri);
		return CacheItem.empty();
	}
	public final boolean containsItem(String uri)
	{
		if (currentMap != null)
			return currentMap.containsItem(uri);
		return false;
	}
	public final boolean isComplete(String uri)
	{
		if (currentMap != null)
			return currentMap.isComplete(uri);
		return false;
	}
	public final String getItemPath(String uri)
	{
		if (currentMap != null)
			return currentMap.getItemPath(uri);
		return "";
	}
	public final String getItemDirectory(String uri)
	{
		if (currentMap != null)
			return currentMap.getItemDirectory(uri);
		return "";
	}
	/**
	 * Every outgoing broadcast adds CATEGORY_DEFAULT. An intent filter matches only if it lists
	 * every category of the intent, so receivers must include that category.
	 */
	final void broadcastDownloading(String uri, String filePath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.garrofen.mukninsyaikh.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garrofen.mukninsyaikh.extra.FROM_URI", uri);
		intent.putExtra("com.garrofen.mukninsyaikh.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastDownloaded(String uri, String filePath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.garrofen.mukninsyaikh.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garrofen.mukninsyaikh.extra.FROM_URI", uri);
		intent.putExtra("com.garrofen.mukninsyaikh.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastAlreadyInCache(String uri, String filePath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.garrofen.mukninsyaikh.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garrofen.mukninsyaikh.extra.FROM_URI", uri);
		intent.putExtra("com.garrofen.mukninsyaikh.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastDeleted(String uri, String filePath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.garrofen.mukninsyaikh.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garrofen.mukninsyaikh.extra.FROM_URI", uri);
		intent.putExtra("com.garrofen.mukninsyaikh.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}	
	/**
	 * Sends ERROR with an empty FILE extra and no message. Listeners cannot tell which item
	 * failed.
	 */
	final void broadcastError()
	{
		final Intent intent = new Intent();
		intent.setAction("com.garrofen.mukninsyaikh.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garrofen.mukninsyaikh.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastErrorMessage(String uri, String errorMessage)
	{
		final Intent intent = new Intent();
		intent.setAction("com.garrofen.mukninsyaikh.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garrofen.mukninsyaikh.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.garrofen.mukninsyaikh.extra.FILE", uri);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastLoaded(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.garrofen.mukninsyaikh.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garrofen.mukninsyaikh.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.garrofen.mukninsyaikh.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garrofen.mukninsyaikh.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Callers bind to reach this instance through ServiceBinder.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) 
	{
		return true;
	}
	
	/**
	 * broadcastManager must be set first, because the receiver registrations use it. The channel
	 * is created before download() can post a foreground notification. Each receiver is registered
	 * at most once, and the saver and loader in-flight names start empty.
	 */
	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) 
		{
			NotificationChannel channel = new NotificationChannel(
				"audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// AudioCacheMap.EMPTY is swapped for a real map so that status changes have somewhere to
		// go.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
			currentMap = new AudioCacheMap(DEFAULT_CAPACITY, mapListener);
		currentMap.statusListener = itemListener;
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garrofen.mukninsyaikh.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.garrofen.mukninsyaikh.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.garrofen.mukninsyaikh.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.garrofen.mukninsyaikh.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.garrofen.mukninsyaikh.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garrofen.mukninsyaikh.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.garrofen.mukninsyaikh.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.garrofen.mukninsyaikh.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				saveFilename = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garrofen.mukninsyaikh.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.garrofen.mukninsyaikh.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.garrofen.mukninsyaikh.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.garrofen.mukninsyaikh.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadFilename = "";
			}
		}
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garrofen.mukninsyaikh.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.garrofen.mukninsyaikh.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.garrofen.mukninsyaikh.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}
	/**
	 * START and SET_ITEM do nothing here. SAVE_CACHE and LOAD_CACHE fall back to the current cache
	 * name when none is given, and ONLY_IF_CHANGED skips an unmodified save. START_NOT_STICKY
	 * means the system does not restart the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.garrofen.mukninsyaikh.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.garrofen.mukninsyaikh.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.garrofen.mukninsyaikh.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
			boolean ifChanged = intent.getBooleanExtra("com.garrofen.mukninsyaikh.extra.ONLY_IF_CHANGED", false);
			if (ifChanged == false || isModified())
				saveItem(filename);
		}
		else if (action.equals("com.garrofen.mukninsyaikh.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.garrofen.mukninsyaikh.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
			startLoader(filename);
		}
		else if (action.equals("com.garrofen.mukninsyaikh.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.garrofen.mukninsyaikh.AudioCache.action.DOWNLOAD"))
		{
			String uri = intent.getStringExtra("com.garrofen.mukninsyaikh.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.garrofen.mukninsyaikh.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.garrofen.mukninsyaikh.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.garrofen.mukninsyaikh.extra.AUTOPLAY_INTENT");
			download(uri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.garrofen.mukninsyaikh.AudioCache.action.DELETE"))
		{
			String uri = intent.getStringExtra("com.garrofen.mukninsyaikh.extra.FROM_URI");
			deleteCache(uri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Receivers are unregistered first, so the final save's reply never reaches this instance. The
	 * save still finds the map, because startSaver registers it in the static registry. Listeners
	 * are then detached and currentMap set to null, so the API methods return their fallbacks.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saveFilename = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadFilename = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfModified();
		if (currentMap != null)
		{
			currentMap.statusListener = null;
			currentMap.deleteListener = null;
		}
		currentMap = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
}
