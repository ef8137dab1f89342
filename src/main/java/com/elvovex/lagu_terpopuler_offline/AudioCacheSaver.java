/*
 * Runs in the foreground and saves one registered cache to disk on the IntentService worker
 * thread. Each start first enters the foreground with the shared cache notification on the main
 * thread, and the intent is then queued for onHandleIntent. There the cache is looked up by file
 * name, written, and one local broadcast reports the result. Once the queue is empty the service
 * stops itself, and onDestroy removes the notification.
 */
package com.elvovex.lagu_terpopuler_offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to the app's private file of that name, and
 * broadcasts SAVED or ERROR with FILENAME. It is started with startForegroundService, so it is in
 * the foreground while it works.
 */
public class AudioCacheSaver extends IntentService
	{
	// Not the id of AudioCacheService's download notification, which stopForeground here would
	// remove.
	private static final int NOTIFICATION_ID=1;

	public AudioCacheSaver()
		{
		super("AudioCacheSaver");
		}

	/**
	 * The notification that the saver and the updater show while they work, on the "audio_cache"
	 * channel that AudioCacheService creates.
	 */
	static Notification foregroundNotification(Context context)
		{
		// The "audio_cache" channel must already exist; on Android 8 and later a notification on a
		// missing channel is not shown.
		return new NotificationCompat.Builder(context,"audio_cache")
			.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setOnlyAlertOnce(true)
			.setShowWhen(false)
			.build();
		}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
		{
		// Called for every start on the main thread, at once, as startForegroundService requires.
		startForeground(NOTIFICATION_ID,foregroundNotification(this));
		// The parent queues the intent for the worker thread and stops the service once every
		// queued intent is handled.
		return super.onStartCommand(intent,flags,startId);
		}

	@Override
	protected void onHandleIntent(Intent intent)
		{
		if(intent==null)
			return;
		String fileName=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.FILENAME");
		String action="com.example.lagu_terpopuler_offline.AudioCacheSaver.broadcast.ERROR";
		// A name with no registered cache writes nothing and is reported as ERROR.
		AudioCacheMap cache=AudioCacheService.findCache(fileName);
		if(cache!=null)
			{
			try
				{
				cache.write(this,fileName);
				action="com.example.lagu_terpopuler_offline.AudioCacheSaver.broadcast.SAVED";
				}
			catch(IOException|JSONException e)
				{
				// Reported as ERROR.
				}
			}
		Intent reply=new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.example.lagu_terpopuler_offline.extra.FILENAME",fileName);
		// Every handled intent sends exactly one broadcast, SAVED or ERROR, carrying the same
		// FILENAME.
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
		}

	@Override
	public void onDestroy()
		{
		// true also removes the foreground notification, which would otherwise stay after the
		// service ends.
		stopForeground(true);
		super.onDestroy();
		}
	}
