/*
 * Keeps a map from download URIs to cached audio files for a named cache, and drives helper
 * services (a downloader, a loader, a saver and an updater) by starting them with intents and
 * reacting to their local broadcasts through four inner receivers. onCreate must run before any
 * command: it sets the cache directory, creates the notification channel and registers the
 * receivers that turn helper replies into cache state and client broadcasts. The fields
 * loadingFileName and savingFileName stop a second load or save of the same name while one is in
 * flight. pendingDownloads and activeDownloads count started downloads, so the foreground
 * notification is dropped and the cache saved once the last one ends. The static caches registry
 * outlives one instance, letting selectCache and mergeCache find a named cache again, and status
 * changes on the selected cache stamp lastChangeTime for save-only-if-changed requests.
 */
package com.elvovex.lagu_terpopuler_offline;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages downloading and caching of audio files. A cache is identified by its
 * file name; the entries inside a cache are keyed by the URI they were downloaded from.
 * Cache events are sent out as local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheHost
	{
	// Caches registered by file name
	private static Map<String,AudioCacheMap> caches;

	/**
	 * Name of the selected cache. Empty means none is selected yet, and selectCache then carries
	 * the current map over under the new name. It is also the fallback name for save and load
	 * commands and tags each download request so replies can be matched to it.
	 */
	private String currentFileName="";
	/**
	 * File name whose load is in flight; startLoader drops a repeat request for the same name
	 * until a loader reply clears it. It is null until onCreate sets it to empty.
	 */
	private String loadingFileName;
	/**
	 * File name whose save is in flight. Saver replies for any other name are ignored, so
	 * lastSaveTime moves only for the save this service last started.
	 */
	private String savingFileName;
	/**
	 * Load to start once a saver reply arrives. startLoader and a matching LOADED reply clear it
	 * when that name gets loaded another way.
	 */
	private String queuedFileName="";

	// Broadcast manager, used to notify clients of cache events.
	LocalBroadcastManager broadcastManager;

	// Reports the outcome of deleting an evicted file.
	private AudioCacheMap.EvictionListener deleteListener=new AudioCacheMap.EvictionListener()
		{
		// The map calls this after trying to delete the file of an evicted entry. Success sends
		// DELETED with the key and path, and failure sends ERROR with a localized message naming
		// the path.
		@Override
		public final void onEvicted(String cacheKey,String cachePath,boolean success)
			{
			if(success)
				{
				broadcastDeleted(cacheKey,cachePath);
				}
			else
				{
				broadcastErrorFor(cacheKey,getString(R.string.unable_to_delete_file,cachePath));
				}
			}
		};

	// Sends out status broadcast on state change.
	private AudioCacheHost.StatusListener statusListener=new AudioCacheHost.StatusListener()
		{
		// Every status change on a map wired to this listener stamps lastChangeTime, so
		// hasPendingChanges is true until the next matching SAVED reply. The state goes out by its
		// enum name together with the watched file name, and the external listener, if set, then
		// receives the same call.
		@Override
		public final void onStatusChanged(String watchedFileName,CacheItem.CacheState state)
			{
			lastChangeTime=System.currentTimeMillis();
			Intent intent=new Intent();
			intent.setAction("com.example.lagu_terpopuler_offline.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.example.lagu_terpopuler_offline.extra.STATUS",state.name());
			intent.putExtra("com.example.lagu_terpopuler_offline.extra.FILE",watchedFileName);
			broadcastManager.sendBroadcast(intent);
			if(externalListener!=null)
				externalListener.onStatusChanged(watchedFileName,state);
			}
		};
	/**
	 * Second receiver of status changes, called after the broadcast is sent; while it is null the
	 * forwarding is skipped.
	 */
	private AudioCacheHost.StatusListener externalListener;

	// Currently selected cache.
	private AudioCacheMap cache=new AudioCacheMap(defaultCacheSize(),deleteListener);

	// A save is only needed when the last change is newer than the last save.
	private long lastChangeTime;
	/**
	 * Set only by a SAVED reply that matches savingFileName. Both times are wall-clock
	 * milliseconds: a change at 2000 after a save at 1500 makes hasPendingChanges true, and a save
	 * at 2500 makes it false again.
	 */
	private long lastSaveTime;

	// Download receiver
	private FileDownloaderReceiver downloaderReceiver;

	// Saver receiver
	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Receives loader results, including the merge-and-delete loads started by ensureLoaded. It is
	 * null before onCreate and again after onDestroy.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Receives results from the updater, which records a finished download in a cache other than
	 * the selected one.
	 */
	private AudioCacheUpdaterReceiver updaterReceiver;

	// Notification for foreground service, displayed when downloading files.
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Progress updates are posted under the same id as the foreground notification, so they
	 * replace its content rather than adding a second notification.
	 */
	private NotificationManager notificationManager;

	// Number of foreground requests that have not finished yet.
	private int activeDownloads;

	/**
	 * URIs with a download started here or reported DOWNLOADING. downloadFile returns early for
	 * these, and the set is dropped to null when it empties, so both null and empty mean that none
	 * are pending.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Capacity passed to each AudioCacheMap created in this class: the field initializer, onCreate
	 * and setCurrentFile.
	 */
	static int defaultCacheSize()
		{
		return 1024;
		}

	/**
	 * Returns a new ServiceBinder built around this instance, which clients use to call the public
	 * methods directly instead of sending intents.
	 */
	@Override
	public IBinder onBind(Intent intent)
		{
		return new ServiceBinder<AudioCacheService>(this);
		}

	@Override
	public void onCreate()
		{
		super.onCreate();

		// Initialize the broadcast manager
		broadcastManager=LocalBroadcastManager.getInstance(this);
		// The cache directory is set through a static call on AudioCacheMap, before any download
		// asks the map for its directory or a path.
		AudioCacheMap.setDirectory(new File(getFilesDir(),"audio_cache").getPath());
		// ConnectivityCheck needs a context before downloadFile and deleteCachedFile call
		// isConnected.
		ConnectivityCheck.setContext(this);

		notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// From Android O a notification must belong to a channel. The low-importance, silent,
		// hidden-on-lockscreen channel created here uses the "audio_cache" id that
		// getNotificationBuilder passes to the builder.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
			int importance=NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel=new NotificationChannel("audio_cache",getString(R.string.audio_manager_notification_channel),importance);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
			}

		// Set up default cache if absent
		if(cache==null||cache==AudioCacheMap.EMPTY_CACHE)
			cache=new AudioCacheMap(defaultCacheSize(),deleteListener);
		// The map built by the field initializer has no status listener; wiring it here makes its
		// changes stamp lastChangeTime and go out as broadcasts.
		cache.statusListener=statusListener;

		// Download management
		if(downloaderReceiver==null)
			{
			// Create the intent filter for relevant calls
			IntentFilter downloadFilter=new IntentFilter("com.example.lagu_terpopuler_offline.FileDownloader.broadcast.DOWNLOADED");
			// All five downloader replies go to one receiver, which dispatches on the action.
			downloadFilter.addAction("com.example.lagu_terpopuler_offline.FileDownloader.broadcast.DOWNLOADING");
			downloadFilter.addAction("com.example.lagu_terpopuler_offline.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.example.lagu_terpopuler_offline.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.example.lagu_terpopuler_offline.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver=new FileDownloaderReceiver();
			if(downloaderReceiver!=null)
				broadcastManager.registerReceiver(downloaderReceiver,downloadFilter);
			}

		// Save management
		if(saverReceiver==null)
			{
			// Create the intent filter for relevant calls
			IntentFilter saverFilter=new IntentFilter("com.example.lagu_terpopuler_offline.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.example.lagu_terpopuler_offline.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.example.lagu_terpopuler_offline.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver=new AudioCacheSaverReceiver();
			if(saverReceiver!=null)
				{
				broadcastManager.registerReceiver(saverReceiver,saverFilter);
				// Empty means no save is in flight, so the first startSaver call for any name goes
				// ahead.
				savingFileName="";
				}
			}

		// Load management
		if(loaderReceiver==null)
			{
			// Create the intent filter for relevant calls
			IntentFilter loaderFilter=new IntentFilter("com.example.lagu_terpopuler_offline.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.example.lagu_terpopuler_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.example.lagu_terpopuler_offline.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.example.lagu_terpopuler_offline.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver=new AudioCacheLoaderReceiver();
			if(loaderReceiver!=null)
				{
				broadcastManager.registerReceiver(loaderReceiver,loaderFilter);
				// Empty means no load is in flight, so the first startLoader call for any name
				// goes ahead.
				loadingFileName="";
				}
			}
		// For the updater, SAVED means a download was written into another cache's file, not that
		// the selected cache was saved.
		if(updaterReceiver==null)
			{
			IntentFilter updaterFilter=new IntentFilter("com.example.lagu_terpopuler_offline.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.example.lagu_terpopuler_offline.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.example.lagu_terpopuler_offline.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver=new AudioCacheUpdaterReceiver();
			if(updaterReceiver!=null)
				broadcastManager.registerReceiver(updaterReceiver,updaterFilter);
			}
		}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
		{
		// Dispatches on the action; an unknown action falls through every branch and changes
		// nothing.
		String action=intent.getAction();

		if(action.equals("com.example.lagu_terpopuler_offline.AudioCache.action.START"))
			{
			// Nothing to do; starting the service is enough.
			}

		// Save a cache to its backing file.
		else if(action.equals("com.example.lagu_terpopuler_offline.AudioCache.action.SAVE_CACHE"))
			{
			String fileName=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.FILENAME");
			// A missing or empty FILENAME falls back to the selected cache. If none is selected
			// either, fileName stays null or empty and startSaver does nothing.
			if((fileName==null||fileName.length()==0) && currentFileName!=null && currentFileName.length()>0)
				{
				fileName=currentFileName;
				}

			// With ONLY_IF_CHANGED the save is skipped unless a status change came after the last
			// confirmed save. saveCacheFor writes the selected map under fileName, whatever name
			// was passed.
			boolean saveOnlyIfChanged=intent.getBooleanExtra("com.example.lagu_terpopuler_offline.extra.ONLY_IF_CHANGED",false);
			if(!saveOnlyIfChanged||hasPendingChanges())
				{
				saveCacheFor(fileName);
				}
			}

		// Load a cache from its backing file.
		else if(action.equals("com.example.lagu_terpopuler_offline.AudioCache.action.LOAD_CACHE"))
			{
			String fileName=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.FILENAME");
			// Same fallback as the save branch; startLoader then ignores an empty name or one that
			// is already loading.
			if((fileName==null||fileName.length()==0) && currentFileName!=null && currentFileName.length()>0)
				{
				fileName=currentFileName;
				}

			startLoader(fileName);
			}

		else if(action.equals("com.example.lagu_terpopuler_offline.AudioCache.action.SET_ITEM"))
			{
			// Not handled.
			}

		else if(action.equals("com.example.lagu_terpopuler_offline.AudioCache.action.DOWNLOAD"))
			{
			// FROM_URI is the cache key. AUTOPLAY_INTENT goes with the download request and comes
			// back on the reply, where it is sent once the file is recorded.
			String fromUri=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.FROM_URI");
			boolean overwrite=intent.getBooleanExtra("com.example.lagu_terpopuler_offline.extra.OVERWRITE",false);
			boolean autoplay=intent.getBooleanExtra("com.example.lagu_terpopuler_offline.extra.AUTOPLAY",false);
			PendingIntent autoplayIntent=intent.getParcelableExtra("com.example.lagu_terpopuler_offline.extra.AUTOPLAY_INTENT");
			downloadFile(fromUri,overwrite,autoplay,autoplayIntent);
			}

		else if(action.equals("com.example.lagu_terpopuler_offline.AudioCache.action.DELETE"))
			{
			// DELETE reuses FROM_URI as the key; deleteCachedFile does nothing while offline.
			String key=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.FROM_URI");
			deleteCachedFile(key);
			}

		// START_NOT_STICKY: if the system kills the service, it is not restarted to redeliver or
		// receive a null intent.
		return START_NOT_STICKY;
		}

	/**
	 * Unregisters the receivers and saves the current cache if it has changed.
	 */
	@Override
	public void onDestroy()
		{
		// Cancel registered receivers.
		if(downloaderReceiver!=null)
			{
			// Receivers are unregistered before the final save, so that save's SAVED reply reaches
			// no receiver here and lastSaveTime is not updated for it.
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver=null;
			}
		if(saverReceiver!=null)
			{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver=null;
			savingFileName="";
			}
		if(loaderReceiver!=null)
			{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver=null;
			loadingFileName="";
			}
		if(updaterReceiver!=null)
			{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver=null;
			}

		// Try saving the current cache if we must
		saveCurrentCache();

		// Clear the cache
		if(cache!=null)
			{
			// Listeners are detached so the dropped map, which may still be held in the static
			// registry, no longer calls into this destroyed instance.
			cache.statusListener=null;
			cache.evictionListener=null;
			}
		cache=null;

		super.onDestroy();
		}

	/**
	 * Nothing is released on low memory beyond what the superclass does.
	 */
	@Override
	public void onLowMemory()
		{
		super.onLowMemory();

		}

	/**
	 * Removing the task does not stop downloads or save the cache here.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent)
		{
		super.onTaskRemoved(rootIntent);
		}

	/**
	 * Returning true asks the system to call onRebind when clients bind again after all have
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent)
		{
		return true;
		}

	/**
	 * Returns the file name of the cached file for a given key.
	 */
	public final String getCacheFileName(String key)
		{
		// After onDestroy sets cache to null, this and the accessors below return an empty string,
		// an empty item or false instead of throwing.
		if(cache!=null)
			return cache.getFileName(key);
		return "";
		}

	/**
	 * Returns the cache item for a given key.
	 */
	public final CacheItem getCacheItem(String key)
		{
		if(cache!=null)
			return cache.getItem(key);
		// CacheItem.empty() is returned rather than null, so callers can read the item without a
		// null check.
		return CacheItem.empty();
		}

	/**
	 * This and the setters below forward to the selected map and do nothing once it is gone;
	 * setItemFlag maps onto the map's downloaded flag.
	 */
	public final void setItemStatus(String key,int value,CacheItem.CacheState state)
		{
		if(cache!=null)
			cache.setItemStatus(key,value,state);
		}

	public final void setItemFlag(String key,boolean isFlagged)
		{
		if(cache!=null)
			cache.setDownloaded(key,isFlagged);
		}

	/**
	 * Sets a limit for one key in the selected map.
	 */
	public final void setCacheLimit(String key,int limit)
		{
		if(cache!=null)
			cache.setCacheLimit(key,limit);
		}

	public final void updateStatus(String key,CacheItem.CacheState status)
		{
		if(cache!=null)
			cache.setStatus(key,status);
		}

	/**
	 * The download receiver uses this to accept replies for URIs the selected map knows, even when
	 * a reply names another cache file.
	 */
	public final boolean isTracked(String key)
		{
		if(cache!=null)
			return cache.isTracked(key);
		return false;
		}

	/**
	 * Checks to see if an object is recorded in the cache.
	 */
	public final boolean hasEntry(String key)
		{
		if(cache!=null)
			return cache.hasEntry(key);
		return false;
		}

	/**
	 * Downloads a file to the current cache without overwriting and without autoplay.
	 */
	public final boolean downloadFile(String key)
		{
		// Convenience form that neither overwrites an existing file nor autoplays.
		return downloadFile(key,false,false,null);
		}

	/**
	 * A null key or an absent set gives false, so a key never started counts as not pending.
	 */
	final boolean isPending(String key)
		{
		return pendingDownloads!=null&&key!=null&&pendingDownloads.contains(key);
		}

	/**
	 * The set is created lazily, and adding a key that is already present leaves it unchanged.
	 */
	private void addPendingDownload(String key)
		{
		if(pendingDownloads==null)
			pendingDownloads=new ArraySet<>();
		pendingDownloads.add(key);
		}

	/**
	 * Returns true when the key is already pending, its file is already cached, or a new download
	 * was started. It returns false with no map, an empty key, or no connectivity, including when
	 * an entry exists but its file is missing while offline.
	 */
	public final boolean downloadFile(String key,boolean overwriteExistingFile,boolean startPlaying,PendingIntent autoplayIntent)
		{
		// A pending key neither starts a second download nor increments activeDownloads.
		if(isPending(key))
			return true;

		if(cache!=null&&key!=null&&key.length()>0)
			{
			// Unless overwriting, an existing cached file is reported instead of downloaded.
			if(!overwriteExistingFile&&cache.hasEntry(key))
				{
				String existingName=cache.getPath(key);
				// An entry alone is not enough: its file must still exist, otherwise the code
				// falls through and downloads it again under a new name.
				if(new File(existingName).exists())
					{
					cache.setStatus(key,CacheItem.CacheState.READY);
					broadcastAlreadyInCache(key,existingName);
					return true;
					}
				}

			// Try to queue up the download
			if(ConnectivityCheck.isConnected())
				{
				// The status becomes QUEUED before the downloader runs, and mkdirs creates the
				// cache directory on the first download.
				cache.setStatus(key,CacheItem.CacheState.QUEUED);
				new File(cache.getDirectory()).mkdirs();
				// A fresh file name is stored before the path is read, so TO_PATH on the lines
				// below points at that new name.
				String fileName=cache.createFileName(key);
				cache.setFileName(key,fileName);
				Intent intent=new Intent(this,FileDownloader.class);
				intent.putExtra("com.example.lagu_terpopuler_offline.extra.FROM_URI",key);
				intent.putExtra("com.example.lagu_terpopuler_offline.extra.TO_PATH",cache.getPath(key));
				intent.putExtra("com.example.lagu_terpopuler_offline.extra.ACCEPT_HEADER","audio/*");
				intent.putExtra("com.example.lagu_terpopuler_offline.extra.AUTOPLAY",startPlaying);
				// The request is tagged with the selected cache name, so the reply can be matched
				// even if another cache is selected meanwhile.
				intent.putExtra("com.example.lagu_terpopuler_offline.extra.AUDIO_CACHE_FILENAME",currentFileName);
				intent.putExtra("com.example.lagu_terpopuler_offline.extra.TIMESTAMP",System.currentTimeMillis());
				if(autoplayIntent!=null)
					intent.putExtra("com.example.lagu_terpopuler_offline.extra.AUTOPLAY_INTENT",autoplayIntent);
				// OVERWRITE goes out as false here; the overwrite choice has already been applied
				// above by skipping the existing-file check.
				intent.putExtra("com.example.lagu_terpopuler_offline.extra.OVERWRITE",false);
				ArrayList<String> mimeTypes=new ArrayList<>();
				// text/html is listed as unacceptable, so the downloader can refuse an HTML
				// response where audio was asked for.
				mimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.example.lagu_terpopuler_offline.extra.UNACCEPTABLE_MIME_TYPES",mimeTypes);
				// The foreground notification is started, and counted, only where a download starts,
				// so a reply to this download takes the request back.
				NotificationCompat.Builder builder=getNotificationBuilder();
				// The notification starts with empty text; PROGRESS replies later fill in the file
				// name and a progress bar.
				Notification downloadNotification=builder.setContentText("").build();
				// Each call counts one download. The DOWNLOADED, CANCELLED or ERROR reply for a
				// current-file or pending key decrements the count, and at zero the cache is saved
				// and the foreground state ends.
				startForegroundNotification(downloadNotification);
				startService(intent);
				// Marking the key pending makes a repeat request return early and lets replies
				// routed through the updater take back the count.
				addPendingDownload(key);
				return true;
				}
			}
		return false;
		}

	/**
	 * Cancels download of a file that is queued or downloading.
	 */
	public final void cancelDownload(String key)
		{
		if(cache!=null&&key!=null&&key.length()>0)
			{
			CacheItem.CacheState state=cache.getStatus(key);
			// Only queued or downloading keys get a CANCEL request; the downloader's CANCELLED
			// reply then sets the status and releases the count.
			if(state==CacheItem.CacheState.QUEUED||state==CacheItem.CacheState.DOWNLOADING)
				{
				Intent intent=new Intent("com.example.lagu_terpopuler_offline.FileDownloader.action.CANCEL",null,getApplicationContext(),FileDownloader.class);
				intent.putExtra("com.example.lagu_terpopuler_offline.extra.FROM_URI",key);
				intent.putExtra("com.example.lagu_terpopuler_offline.extra.TIMESTAMP",System.currentTimeMillis());
				intent.putExtra("com.example.lagu_terpopuler_offline.extra.AUDIO_CACHE_FILENAME",currentFileName);
				startService(intent);
				}
			}
		}

	/**
	 * Deletes a downloaded file and marks its entry as not downloaded.
	 * <p>
	 * Note that if we have no connectivity, we DON'T delete the file.
	 */
	public final boolean deleteCachedFile(String cacheKey)
		{
		// Returns true whenever the key has an entry while online, even if its path is empty.
		// Deletion runs in the background, so true does not mean the file is gone yet.
		if(cache!=null&&cacheKey!=null&&cacheKey.length()>0&&ConnectivityCheck.isConnected())
			{
			if(cache.hasEntry(cacheKey))
				{
				String cachePath=cache.getPath(cacheKey);

				if(cachePath!=null&&cachePath.length()>0)
					{
					// If there's actually a file there, we need to delete it.
					if(new File(cachePath).exists())
						{
						// The callback reads the cache field when the task completes, resets the
						// entry to not downloaded and READY, and broadcasts DELETED; on failure it
						// sends an error naming the path.
						new DeleteFilesTask(new DeleteFilesTask.DeleteCallback()
							{
							@Override
							public void onComplete(boolean isSuccess)
								{
								if(isSuccess)
									{
									cache.setDownloaded(cacheKey,false);
									cache.setStatus(cacheKey,CacheItem.CacheState.READY);
									broadcastDeleted(cacheKey,cachePath);
									}
								else
									{
									broadcastErrorFor(cacheKey,getString(R.string.unable_to_delete_file,cachePath));
									}
								}
							}).execute(new String[] {cachePath});
						}
					else
						{
						// No file on disk: the entry is reset at once and no DELETED broadcast is
						// sent.
						cache.setDownloaded(cacheKey,false);
						cache.setStatus(cacheKey,CacheItem.CacheState.READY);
						}
					}
				return true;
				}
			}
		return false;
		}

	/**
	 * Selects a particular cache. A current cache is registered and saved before the
	 * selected one takes its place.
	 */
	public final void selectCache(String fName)
		{
		// An empty name is ignored.
		if(fName.length()>0)
			{
			if(cache!=null)
				{
				// Reselecting the current name neither saves nor loads.
				if(fName.equals(currentFileName))
					return;

				// No cache selected yet: the current one is merged into the new one.
				if(currentFileName==null||currentFileName.length()<=0)
					{
					setCurrentFile(fName,true);
					return;
					}

				// The outgoing map is registered under its name so findCache can return it later,
				// then saved.
				registerCache(currentFileName,cache);
				saveCacheFor(currentFileName);
				}

			// Also reached when cache is null: a registered map for fName is then reused, or a new
			// one is created and a load started.
			setCurrentFile(fName,false);
			}
		}

	/**
	 * A map registered under fName is reused, with the current map merged into it when
	 * mergeCurrent is set. Otherwise the current or a new map is registered under fName and a load
	 * starts, whose LOADED reply comes back here with mergeCurrent true. Example: switching from
	 * "a" to "b" registers and saves "a", creates and registers a map for "b" and loads "b".
	 */
	private void setCurrentFile(String fName,boolean mergeCurrent)
		{
		AudioCacheMap newCache=findCache(fName);
		if(newCache==null)
			{
			// No registered cache: the current one goes on under this name when merging, else a new
			// one is created; either is registered and loaded into.
			if(!mergeCurrent||cache==null)
				cache=new AudioCacheMap(defaultCacheSize(),deleteListener);
			// Wiring the listener lets changes to the newly registered map stamp lastChangeTime.
			cache.statusListener=statusListener;
			registerCache(fName,cache);

			startLoader(fName);
			}
		else
			{
			newCache.evictionListener=deleteListener;
			newCache.statusListener=statusListener;

			// The identity check stops a map from being merged into itself.
			if(mergeCurrent&&cache!=null&&newCache!=cache)
				newCache.merge(cache);
			cache=newCache;
			}
		// The name is set after the map so both agree once the method returns.
		currentFileName=fName;
		}

	// Merges the current cache into the registered cache with the given name,
	// then deletes that cache's file.
	private boolean mergeCache(String fName)
		{
		// Merging into the selected name is refused, since it would merge the current map into
		// itself and then delete its own file.
		if(fName!=null&&fName.length()>0&&!fName.equals(currentFileName))
			{
			// Only registered caches take part; an unregistered name returns false and nothing is
			// deleted.
			AudioCacheMap otherCache=findCache(fName);
			if(otherCache!=null)
				{
				if(otherCache!=null)
					{
					otherCache.evictionListener=deleteListener;
					otherCache.statusListener=statusListener;
					if(otherCache!=cache&&cache!=null)
						otherCache.merge(cache);

					// The merged map becomes the selected one under the current name, and the
					// other name is unregistered below.
					cache=otherCache;

					registerCache(currentFileName,cache);
					}

				// The other cache's file is resolved in the app's private files directory and
				// deleted in the background, with the result ignored.
				File delFile=getFileStreamPath(fName);
				String delPath=delFile.getAbsolutePath();
				if(delFile.exists())
					{
					new DeleteFilesTask(new DeleteFilesTask.DeleteCallback()
						{
						@Override
						public void onComplete(boolean isSuccess)
							{
							// Result is ignored.
							}
						}).execute(new String[] {delPath});
					}
				// The name is flagged so ensureLoaded does not request this merged-away cache
				// again.
				markNotFound(this,fName);
				if(fName!=null&&fName.length()>0&&caches!=null)
					caches.remove(fName);
				return true;
				}
			}
		return false;
		}

	public final String getCacheDirectory()
		{
		if(cache!=null)
			return cache.getDirectory();
		return "";
		}

	/**
	 * Returns the path of an object. Could return blank string.
	 */
	public final String getCachePath(String cName)
		{
		if(cache!=null)
			return cache.getPath(cName);
		return "";
		}

	// Loads the named cache and merges it into the current one, unless it is known to be missing.
	public final void ensureLoaded(String fName)
		{
		// Names flagged notfound_ in preferences are skipped. Otherwise the loader is started
		// directly with MERGE_AND_DELETE, bypassing startLoader and loadingFileName. Its LOADED
		// reply goes through mergeCache, and FILE_NOT_FOUND sets the flag.
		if(fName.length()>0)
			{
			boolean isNotFound=false;
			int nameLength=fName.length();
			if(nameLength>0)
				{
				SharedPreferences preferences=getSharedPreferences("AudioCacheService",MODE_PRIVATE);
				if(preferences!=null)
					{
					isNotFound=preferences.getBoolean("notfound_"+fName,false);
					}
				}
			if(!isNotFound)
				{
				// The selected cache is not loaded again through this path.
				if(!fName.equals(currentFileName))
					{
					Intent intent=new Intent(this,AudioCacheLoader.class);
					intent.putExtra("com.example.lagu_terpopuler_offline.extra.FILENAME",fName);
					intent.putExtra("com.example.lagu_terpopuler_offline.extra.MERGE_AND_DELETE",true);
					startService(intent);
					}
				}
			}
		}

	/**
	 * The flag persists in preferences, and nothing in this class clears it.
	 */
	private static void markNotFound(Context context,String file)
		{
		if(file!=null&&file.length()>0)
			{
			SharedPreferences preferences=context.getSharedPreferences("AudioCacheService",MODE_PRIVATE);
			if(preferences!=null)
				{
				SharedPreferences.Editor prefEditor=preferences.edit();
				if(prefEditor!=null)
					{
					prefEditor.putBoolean("notfound_"+file,true);
					// apply writes in the background, but the in-memory preferences show the flag
					// at once to the next ensureLoaded call.
					prefEditor.apply();
					}
				}
			}
		}

	/**
	 * Registers a cache under a name; a null cache removes the registration.
	 */
	public static void registerCache(String fName,AudioCacheMap aCache)
		{
		// A null or empty name is ignored. ConcurrentHashMap rejects null keys and values, which
		// these checks keep out of it.
		if(fName!=null&&fName.length()>0)
			{
			if(caches==null)
				caches=new ConcurrentHashMap<>();
			if(caches!=null)
				{
				if(aCache!=null)
					caches.put(fName,aCache);
				else
					caches.remove(fName);
				}
			}
		}

	/**
	 * Returns null for an empty name, an unregistered name, or before any cache is registered.
	 */
	public static AudioCacheMap findCache(String cacheBaseFileName)
		{
		AudioCacheMap iCache=null;
		if(cacheBaseFileName!=null&&cacheBaseFileName.length()>0&&caches!=null)
			iCache=caches.get(cacheBaseFileName);
		return iCache;
		}

	/**
	 * Registers the cache and starts the saver for it, unless that file is already being saved.
	 */
	private void startSaver(String fName,AudioCacheMap iCache)
		{
		if(fName!=null&&fName.length()>0&&iCache!=null)
			{
			// A save of the same name in flight is not repeated. A save of another name replaces
			// savingFileName, so only the later save's reply is honoured.
			if(!fName.equals(savingFileName))
				{
				Intent intent=new Intent(this,AudioCacheSaver.class);

				registerCache(fName,iCache);

				// File name
				intent.putExtra("com.example.lagu_terpopuler_offline.extra.FILENAME",fName);

				savingFileName=fName;

				// Started as a foreground service, so from Android O the saver must call
				// startForeground soon after it starts.
				ContextCompat.startForegroundService(this,intent);
				}
			}
		}

	private void saveCacheFor(String fName)
		{
		// Always writes the selected map, registering it under fName and replacing any map
		// previously registered there.
		startSaver(fName,cache);
		}

	private void saveCurrentCache()
		{
		// Saves only when a status change came after the last confirmed save.
		if(hasPendingChanges())
			{
			saveCacheFor(currentFileName);
			}
		}

	private boolean hasPendingChanges()
		{
		return lastChangeTime>lastSaveTime;
		}

	final void startLoader(String fName)
		{
		// A repeat for the name already loading is dropped until a loader reply clears
		// loadingFileName.
		if(fName!=null&&fName.length()>0&&!fName.equals(loadingFileName))
			{
			Intent intent=new Intent(this,AudioCacheLoader.class);
			intent.putExtra("com.example.lagu_terpopuler_offline.extra.FILENAME",fName);

			// Recorded before the service starts, so a second call before the reply is ignored.
			loadingFileName=fName;

			// A queued load of this file is no longer needed.
			if(fName.equals(queuedFileName))
				queuedFileName="";

			startService(intent);
			}
		}

	/**
	 * Client broadcasts are local, carry CATEGORY_DEFAULT, and use FROM_URI for the key and
	 * TO_PATH for the file path.
	 */
	void broadcastDownloaded(String downloadKey,String cachePath)
		{
		Intent intent=new Intent();
		intent.setAction("com.example.lagu_terpopuler_offline.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.lagu_terpopuler_offline.extra.FROM_URI",downloadKey);
		intent.putExtra("com.example.lagu_terpopuler_offline.extra.TO_PATH",cachePath);
		broadcastManager.sendBroadcast(intent);
		}

	private void broadcastAlreadyInCache(String key,String fileName)
		{
		Intent intent=new Intent();
		intent.setAction("com.example.lagu_terpopuler_offline.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.lagu_terpopuler_offline.extra.FROM_URI",key);
		intent.putExtra("com.example.lagu_terpopuler_offline.extra.TO_PATH",fileName);
		broadcastManager.sendBroadcast(intent);
		}

	void broadcastDeleted(String deleteKey,String cachePath)
		{
		Intent intent=new Intent();
		intent.setAction("com.example.lagu_terpopuler_offline.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.lagu_terpopuler_offline.extra.FROM_URI",deleteKey);
		intent.putExtra("com.example.lagu_terpopuler_offline.extra.TO_PATH",cachePath);
		broadcastManager.sendBroadcast(intent);
		}

	void broadcastErrorFor(String key,String message)
		{
		Intent intent=new Intent();
		intent.setAction("com.example.lagu_terpopuler_offline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.lagu_terpopuler_offline.extra.ERROR_MESSAGE",message);
		intent.putExtra("com.example.lagu_terpopuler_offline.extra.FILE",key);
		broadcastManager.sendBroadcast(intent);
		}

	/**
	 * Error with an empty FILE and no message, sent when no key or reason is available.
	 */
	void broadcastError()
		{
		Intent intent=new Intent();
		intent.setAction("com.example.lagu_terpopuler_offline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.lagu_terpopuler_offline.extra.FILE","");
		broadcastManager.sendBroadcast(intent);
		}

	void broadcastLoaded(String fName)
		{
		Intent intent=new Intent();
		intent.setAction("com.example.lagu_terpopuler_offline.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.lagu_terpopuler_offline.extra.FILENAME",fName);
		broadcastManager.sendBroadcast(intent);
		}

	void broadcastCancelled(String fName)
		{
		Intent intent=new Intent();
		intent.setAction("com.example.lagu_terpopuler_offline.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.lagu_terpopuler_offline.extra.FILENAME",fName);
		broadcastManager.sendBroadcast(intent);
		}

	// Receives the file downloader's broadcasts and updates the cache accordingly.
	public class FileDownloaderReceiver extends BroadcastReceiver
		{
		/**
		 * Each action is tested in turn on the same intent, and at most one matches.
		 */
		@Override
		public void onReceive(Context context,Intent intent)
			{
			String action=intent.getAction();
			String saveFileName=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.AUDIO_CACHE_FILENAME");
			// True when the reply is for the selected cache. A reply for another cache still
			// updates the selected map when that map tracks the URI.
			boolean isCurrentFile=saveFileName!=null&&saveFileName.equals(currentFileName);

			if("com.example.lagu_terpopuler_offline.FileDownloader.broadcast.DOWNLOADING".equals(action))
				{
				String fromUri=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.FROM_URI");
				if(fromUri!=null&&fromUri.length()>0&&(isCurrentFile||cache.isTracked(fromUri)))
					{
					String toPath=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.TO_PATH");

					cache.setStatus(fromUri,CacheItem.CacheState.DOWNLOADING);
					// The key is added to pendingDownloads, so a repeated downloadFile returns
					// early while it downloads.
					addPendingDownload(fromUri);

					Intent downloadingIntent=new Intent();
					downloadingIntent.setAction("com.example.lagu_terpopuler_offline.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.example.lagu_terpopuler_offline.extra.FROM_URI",fromUri);
					downloadingIntent.putExtra("com.example.lagu_terpopuler_offline.extra.TO_PATH",toPath);
					broadcastManager.sendBroadcast(downloadingIntent);
					}
				}

			if("com.example.lagu_terpopuler_offline.FileDownloader.broadcast.DOWNLOADED".equals(action))
				{
				String fromUri=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.FROM_URI");
				if(fromUri!=null&&fromUri.length()>0)
					{
					// The selected map records the file when the reply is for it or the map tracks
					// the URI.
					if(isCurrentFile||cache.isTracked(fromUri))
						{
						String toPath=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.TO_PATH");
						cache.setDownloaded(fromUri,true);
						cache.setStatus(fromUri,CacheItem.CacheState.DOWNLOADED);

						boolean autoplay=intent.getBooleanExtra("com.example.lagu_terpopuler_offline.extra.AUTOPLAY",false);
						// The autoplay PendingIntent is sent after the entry is marked downloaded;
						// a cancelled one is skipped.
						if(autoplay)
							{
							PendingIntent autoplayIntent=intent.getParcelableExtra("com.example.lagu_terpopuler_offline.extra.AUTOPLAY_INTENT");
							if(autoplayIntent!=null)
								{
								try
									{
									autoplayIntent.send();
									}
								catch(PendingIntent.CanceledException cancel)
									{
									// ignored
									}
								}
							}

						// Computed before the key is removed from pendingDownloads, since after
						// removal isPending would be false.
						boolean updateBigCache=isCurrentFile||isPending(fromUri);

						if(pendingDownloads!=null)
							{
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty())
								pendingDownloads=null;
							}
						broadcastDownloaded(fromUri,toPath);

						// Example: two downloads started give a count of 2. The first reply brings
						// it to 1 and the notification stays. The second brings it to 0, saves the
						// cache and removes the notification.
						if(updateBigCache)
							{
							activeDownloads--;
							if(activeDownloads<=0)
								{
								activeDownloads=0;
								saveCurrentCache();
								// Kill off the broadcast if necessary
								stopForeground(true);
								}
							}
						}

					// For another cache, the updater records the download in that cache's file:
					// the reply's extras are copied, then the cache name, key and path are set
					// explicitly.
					if(!isCurrentFile)
						{
						// Downloaded for another cache: the updater records it in that cache.
						String toPath=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.TO_PATH");
						if(saveFileName!=null&&!saveFileName.isEmpty()
									&&fromUri!=null&&!fromUri.isEmpty()
									&&toPath!=null&&!toPath.isEmpty())
							{
							Intent updaterIntent=new Intent("com.example.lagu_terpopuler_offline.AudioCacheUpdater.action.SET_DOWNLOADED",null,getApplicationContext(),AudioCacheUpdater.class);
							if(intent!=null)
								updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.example.lagu_terpopuler_offline.extra.AUDIO_CACHE_FILENAME",saveFileName);
							updaterIntent.putExtra("com.example.lagu_terpopuler_offline.extra.KEY",fromUri);
							updaterIntent.putExtra("com.example.lagu_terpopuler_offline.extra.PATH",toPath);

							ContextCompat.startForegroundService(AudioCacheService.this,updaterIntent);
							}
						}
					}
				}

			if("com.example.lagu_terpopuler_offline.FileDownloader.broadcast.PROGRESS".equals(action))
				{
				String fromUri=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.FROM_URI");
				if(fromUri!=null&&fromUri.length()>0&&(isCurrentFile||cache.isTracked(fromUri)))
					{
					long progressBytes=intent.getLongExtra("com.example.lagu_terpopuler_offline.extra.PROGRESS_BYTES",0);
					long totalBytes=intent.getLongExtra("com.example.lagu_terpopuler_offline.extra.TOTAL_BYTES",0);
					String toPath=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.TO_PATH");
					// The notification shows the text after the last '/' or, failing that, the
					// last '\\'; "a/b/c.mp3" shows "c.mp3", and a path with neither separator is
					// shown whole.
					String contentText="";
					if(toPath!=null)
						{
						int filenameStart=toPath.lastIndexOf('/');
						if(filenameStart<0)
							filenameStart=toPath.lastIndexOf('\\');
						if(filenameStart>=0)
							contentText=toPath.substring(filenameStart+1);
						else
							contentText=toPath;
						}
					// The byte counts are narrowed to int for the progress bar's maximum and
					// current values.
					NotificationCompat.Builder builder=getNotificationBuilder().setContentText(contentText).setProgress((int)totalBytes,(int)progressBytes,false);
					Notification downloadNotification=builder.build();
					// Posting under the foreground notification's id replaces its content in
					// place.
					notificationManager.notify(R.id.audio_download_notification,downloadNotification);
					}
				}

			if("com.example.lagu_terpopuler_offline.FileDownloader.broadcast.CANCELLED".equals(action))
				{
				String fromUri=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.FROM_URI");
				if(fromUri!=null&&fromUri.length()>0&&(isCurrentFile||cache.isTracked(fromUri)))
					{
					// Tracked keys are marked CANCELLED, but the download count is released only
					// for current-file or pending keys.
					cache.setStatus(fromUri,CacheItem.CacheState.CANCELLED);
					if(isCurrentFile||isPending(fromUri))
						{
						if(pendingDownloads!=null)
							{
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty())
								pendingDownloads=null;
							}

						activeDownloads--;
						if(activeDownloads<=0)
							{
							activeDownloads=0;
							saveCurrentCache();
							// Kill off the broadcast if necessary
							stopForeground(true);
							}
						}
					}
				}

			if("com.example.lagu_terpopuler_offline.FileDownloader.broadcast.ERROR".equals(action))
				{
				String fromUri=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.FROM_URI");
				if(fromUri!=null&&fromUri.length()>0&&(isCurrentFile||cache.isTracked(fromUri)))
					{
					// A reply with a message re-broadcasts it without a FILE extra; otherwise
					// broadcastError sends an empty FILE.
					cache.setStatus(fromUri,CacheItem.CacheState.ERROR);
					String errorMessage=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.ERROR_MESSAGE");
					if(errorMessage!=null&&errorMessage.length()>0)
						{
						Intent errorIntent=new Intent();
						errorIntent.setAction("com.example.lagu_terpopuler_offline.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.example.lagu_terpopuler_offline.extra.ERROR_MESSAGE",errorMessage);
						broadcastManager.sendBroadcast(errorIntent);
						}
					else
						{
						broadcastError();
						}

					if(isCurrentFile||isPending(fromUri))
						{
						// Handling an error is the same as handling a cancel in this case.
						if(pendingDownloads!=null)
							{
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty())
								pendingDownloads=null;
							}

						activeDownloads--;
						if(activeDownloads<=0)
							{
							activeDownloads=0;
							saveCurrentCache();
							// Kill off the broadcast if necessary
							stopForeground(true);
							}
						}
					}
				}
			}
		}

	/**
	 * Receives the saver's replies. A reply whose name differs from savingFileName, such as one
	 * from a superseded save, is ignored, and each matching outcome clears savingFileName and
	 * starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context,Intent intent)
			{
			String action=intent.getAction();
			if("com.example.lagu_terpopuler_offline.AudioCacheSaver.broadcast.SAVED".equals(action))
				{
				String saveFileName=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.FILENAME");
				if(saveFileName!=null&&saveFileName.equals(savingFileName))
					{
					// Only SAVED stamps lastSaveTime, so after a cancelled or failed save
					// hasPendingChanges stays true.
					lastSaveTime=System.currentTimeMillis();
					Intent savedIntent=new Intent();
					savedIntent.setAction("com.example.lagu_terpopuler_offline.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.example.lagu_terpopuler_offline.extra.FILENAME",saveFileName);
					broadcastManager.sendBroadcast(savedIntent);
					// Cleared before the queued load starts, so a following save of any name can
					// proceed.
					savingFileName="";

					// Start a load that was queued while saving.
					if(queuedFileName!=null&&queuedFileName.length()>0)
						{
						startLoader(queuedFileName);
						queuedFileName="";
						}
					}
				}
			else if("com.example.lagu_terpopuler_offline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
				{
				String saveFileName=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.FILENAME");
				if(saveFileName!=null&&saveFileName.equals(savingFileName))
					{
					broadcastCancelled(saveFileName);
					savingFileName="";

					// Start a load that was queued while saving.
					if(queuedFileName!=null&&queuedFileName.length()>0)
						{
						startLoader(queuedFileName);
						queuedFileName="";
						}
					}
				}
			else if("com.example.lagu_terpopuler_offline.AudioCacheSaver.broadcast.ERROR".equals(action))
				{
				String saveFileName=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.FILENAME");
				if(saveFileName!=null&&saveFileName.equals(savingFileName))
					{
					broadcastError();
					savingFileName="";

					// Start a load that was queued while saving.
					if(queuedFileName!=null&&queuedFileName.length()>0)
						{
						startLoader(queuedFileName);
						queuedFileName="";
						}
					}
				}
			}
		}

	/**
	 * Receives the loader's replies and separates plain loads from the merge-and-delete loads that
	 * ensureLoaded starts.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context,Intent intent)
			{
			String action=intent.getAction();
			if("com.example.lagu_terpopuler_offline.AudioCacheLoader.broadcast.LOADED".equals(action))
				{
				String loadFileName=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.FILENAME");
				if(loadFileName!=null&&loadFileName.length()>0)
					{
					boolean mergeAndDelete=intent.getBooleanExtra("com.example.lagu_terpopuler_offline.extra.MERGE_AND_DELETE",false);
					// A merge-and-delete load reports LOADED only when mergeCache accepted it, and
					// stamps lastChangeTime so the merged entries count as unsaved.
					if(mergeAndDelete)
						{
						if(mergeCache(loadFileName))
							{
							lastChangeTime=System.currentTimeMillis();
							broadcastLoaded(loadFileName);
							}
						}
					else
						{
						// Check to see if we should load this cache
						if(loadFileName.equals(currentFileName))
							{
							// Applies the loaded cache by merging the current map into the one
							// registered under this name; a load for a name no longer selected
							// only clears loadingFileName.
							setCurrentFile(loadFileName,true);
							if(loadFileName.equals(queuedFileName))
								queuedFileName="";

							// Notify clients that we are good to go.
							lastChangeTime=System.currentTimeMillis();
							// The stamp above marks the loaded state as unsaved, so a later
							// save-only-if-changed request writes it.
							broadcastLoaded(loadFileName);
							loadingFileName="";
							}
						else if(loadFileName.equals(loadingFileName))
							loadingFileName="";
						}
					}
				}
			else if("com.example.lagu_terpopuler_offline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
				{
				String loadFileName=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.FILENAME");
				// Cancellations for a name other than the one loading are ignored.
				if(loadFileName!=null&&loadFileName.equals(loadingFileName))
					{
					broadcastCancelled(loadFileName);
					loadingFileName="";
					}
				}
			else if("com.example.lagu_terpopuler_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
				{
				String loadFileName=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.FILENAME");
				boolean mergeAndDelete=intent.getBooleanExtra("com.example.lagu_terpopuler_offline.extra.MERGE_AND_DELETE",false);
				// A missing file for a merge load is flagged so ensureLoaded skips it later; for a
				// plain load being tracked, clients get an error.
				if(mergeAndDelete)
					{
					markNotFound(AudioCacheService.this,loadFileName);
					}
				else
					{
					if(loadFileName!=null&&loadFileName.equals(loadingFileName))
						{
						broadcastError();
						loadingFileName="";
						}
					}
				}
			else if("com.example.lagu_terpopuler_offline.AudioCacheLoader.broadcast.ERROR".equals(action))
				{
				String loadFileName=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.FILENAME");
				boolean mergeAndDelete=intent.getBooleanExtra("com.example.lagu_terpopuler_offline.extra.MERGE_AND_DELETE",false);
				// Errors from merge loads are dropped without a broadcast.
				if(!mergeAndDelete&&loadFileName!=null&&loadFileName.equals(loadingFileName))
					{
					broadcastError();
					loadingFileName="";
					}
				}
			}
		}

	/**
	 * Receives the updater's replies about downloads recorded in another cache and releases the
	 * download count for keys still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context,Intent intent)
			{
			String action=intent.getAction();
			if("com.example.lagu_terpopuler_offline.AudioCacheUpdater.broadcast.SAVED".equals(action))
				{
				String updateKey=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.KEY");
				if(updateKey!=null&&updateKey.length()>0)
					{
					String updatePath=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.PATH");

					boolean playAudio=intent.getBooleanExtra("com.example.lagu_terpopuler_offline.extra.AUTOPLAY",false);
					if(playAudio)
						{
						PendingIntent autoplayIntent=intent.getParcelableExtra("com.example.lagu_terpopuler_offline.extra.AUTOPLAY_INTENT");
						if(autoplayIntent!=null)
							{
							try
								{
								autoplayIntent.send();
								}
							catch(PendingIntent.CanceledException ignore)
								{
								}
							}
						}

					// A pending key is removed and its count released as in a DOWNLOADED reply;
					// otherwise clients only get the DOWNLOADED broadcast.
					if(isPending(updateKey))
						{
						if(pendingDownloads!=null)
							{
							pendingDownloads.remove(updateKey);
							if(pendingDownloads.isEmpty())
								pendingDownloads=null;
							}
						broadcastDownloaded(updateKey,updatePath);
						activeDownloads--;
						if(activeDownloads<=0)
							{
							activeDownloads=0;
							saveCurrentCache();
							// Kill off the broadcast if necessary
							stopForeground(true);
							}
						}
					else
						{
						broadcastDownloaded(updateKey,updatePath);
						}
					}
				}
			else if("com.example.lagu_terpopuler_offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
				{
				String updateKey=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.KEY");
				// A cancel from the updater releases the count only for keys still pending.
				if(updateKey!=null&&updateKey.length()>0&&isPending(updateKey))
					{
					if(pendingDownloads!=null)
						{
						pendingDownloads.remove(updateKey);
						if(pendingDownloads.isEmpty())
							pendingDownloads=null;
						}
					activeDownloads--;
					if(activeDownloads<=0)
						{
						activeDownloads=0;
						saveCurrentCache();
						// Kill off the broadcast if necessary
						stopForeground(true);
						}
					}
				}
			else if("com.example.lagu_terpopuler_offline.AudioCacheUpdater.broadcast.ERROR".equals(action))
				{
				String updateKey=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.KEY");
				// An updater error is handled like a cancel; no error broadcast is sent.
				if(updateKey!=null&&updateKey.length()>0&&isPending(updateKey))
					{
					if(pendingDownloads!=null)
						{
						pendingDownloads.remove(updateKey);
						if(pendingDownloads.isEmpty())
							pendingDownloads=null;
						}
					activeDownloads--;
					if(activeDownloads<=0)
						{
						activeDownloads=0;
						saveCurrentCache();
						// Kill off the broadcast if necessary
						stopForeground(true);
						}
					}
				}
			}
		}

	/**
	 * One builder is created lazily and reused, so each use overwrites the text and progress left
	 * by the previous one.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
		{
		if(notificationBuilder==null)
			{
			notificationBuilder=new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
			}
		return notificationBuilder;
		}

	/**
	 * Each call counts one download and reposts the foreground notification under the id that
	 * progress updates also use.
	 */
	private void startForegroundNotification(Notification notification)
		{
		activeDownloads++;
		startForeground(R.id.audio_download_notification,notification);
		}
	}
