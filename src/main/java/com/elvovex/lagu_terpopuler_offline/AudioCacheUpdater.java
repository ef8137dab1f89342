/*
 * Records a finished download in the cache named by AUDIO_CACHE_FILENAME, working in the
 * foreground on the IntentService worker thread. The cache is the registered one when there is
 * one; otherwise it is read from its file, or started empty when no file exists. The key is then
 * marked DOWNLOADED with the file's bare name, and the cache is written back to its file. A local
 * broadcast returns the key, together with the path and autoplay details on success.
 */
package com.elvovex.lagu_terpopuler_offline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not selected: SET_DOWNLOADED marks KEY as
 * downloaded at PATH in the cache AUDIO_CACHE_FILENAME, saves that cache to its file, and
 * broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY. It is in the
 * foreground while it works, like the saver.
 */
public class AudioCacheUpdater extends IntentService
	{
	// Neither the saver's id nor that of AudioCacheService's download notification.
	private static final int NOTIFICATION_ID=2;

	public AudioCacheUpdater()
		{
		super("AudioCacheUpdater");
		}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
		{
		startForeground(NOTIFICATION_ID,AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent,flags,startId);
		}

	@Override
	protected void onHandleIntent(Intent intent)
		{
		// Any other action, or a null intent, is dropped with no broadcast.
		if(intent==null||!"com.example.lagu_terpopuler_offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		String fileName=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.AUDIO_CACHE_FILENAME");
		String key=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.KEY");
		String path=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.PATH");
		Intent reply;
		try
			{
			// The registered cache, else its file, else a new cache.
			AudioCacheMap cache=AudioCacheService.findCache(fileName);
			if(cache==null)
				{
				try
					{
					// A file that exists but cannot be parsed throws out of here, and the catch
					// below reports ERROR.
					cache=AudioCacheMap.read(this,fileName);
					}
				catch(FileNotFoundException e)
					{
					// A cache built here, like one read from the file, is only written to the file
					// and never registered.
					cache=new AudioCacheMap(AudioCacheService.defaultCacheSize(),null);
					}
				}
			// Every cache keeps its files in the same directory, so the name is all it records.
			cache.setFileName(key,new File(path).getName());
			cache.setDownloaded(key,true);
			// Called last, after the file name and downloaded flag are set, so a status listener
			// sees a complete entry.
			cache.setStatus(key,CacheItem.CacheState.DOWNLOADED);
			// Runs under the map's lock, so it cannot interleave with the saver writing the same
			// registered map.
			cache.write(this,fileName);

			reply=new Intent("com.example.lagu_terpopuler_offline.AudioCacheUpdater.broadcast.SAVED");
			reply.putExtra("com.example.lagu_terpopuler_offline.extra.PATH",path);
			// AUTOPLAY and AUTOPLAY_INTENT are passed through untouched so that the receiver can
			// start playback; a missing AUTOPLAY is sent as false.
			reply.putExtra("com.example.lagu_terpopuler_offline.extra.AUTOPLAY",intent.getBooleanExtra("com.example.lagu_terpopuler_offline.extra.AUTOPLAY",false));
			PendingIntent autoplayIntent=intent.getParcelableExtra("com.example.lagu_terpopuler_offline.extra.AUTOPLAY_INTENT");
			if(autoplayIntent!=null)
				reply.putExtra("com.example.lagu_terpopuler_offline.extra.AUTOPLAY_INTENT",autoplayIntent);
			}
		catch(IOException|JSONException|IllegalArgumentException e)
			{
			// IllegalArgumentException: a state name in the file that CacheState does not have.
			reply=new Intent("com.example.lagu_terpopuler_offline.AudioCacheUpdater.broadcast.ERROR");
			}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// KEY is added to both the SAVED and the ERROR reply, so a receiver can always tell which
		// download the reply is about.
		reply.putExtra("com.example.lagu_terpopuler_offline.extra.KEY",key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
		}

	@Override
	public void onDestroy()
		{
		stopForeground(true);
		super.onDestroy();
		}
	}
