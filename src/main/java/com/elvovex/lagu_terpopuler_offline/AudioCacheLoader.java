/*
 * Runs on the IntentService worker thread and loads a saved cache from disk into the set of caches
 * that AudioCacheService keeps. The saved file is read first, and whatever cache is already
 * registered under the same name is merged on top of it. The merged map then replaces the
 * registered one. Each request ends with one local broadcast, so a listener learns of success, a
 * missing file or a parse failure.
 */
package com.elvovex.lagu_terpopuler_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new cache, merges over it a cache already registered
 * under that name, registers the result under that name, and broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR with FILENAME and the MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService
	{
	public AudioCacheLoader()
		{
		super("AudioCacheLoader");
		}

	@Override
	protected void onHandleIntent(Intent intent)
		{
		// A null intent has nothing to load, and no broadcast is sent for it.
		if(intent==null)
			return;
		String fileName=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.FILENAME");
		String action;
		try
			{
			AudioCacheMap map=AudioCacheMap.read(this,fileName);
			// Entries already registered under this name win over the ones read from the file. For
			// example, a key that was marked DOWNLOADED after the file was last written keeps that
			// state. A null result from findCache is ignored by merge.
			map.merge(AudioCacheService.findCache(fileName));
			AudioCacheService.registerCache(fileName,map);
			action="com.example.lagu_terpopuler_offline.AudioCacheLoader.broadcast.LOADED";
			}
		catch(FileNotFoundException e)
			{
			action="com.example.lagu_terpopuler_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
			}
		catch(IOException|JSONException|IllegalArgumentException e)
			{
			// IllegalArgumentException: a state name that CacheState does not have.
			action="com.example.lagu_terpopuler_offline.AudioCacheLoader.broadcast.ERROR";
			}
		Intent reply=new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.example.lagu_terpopuler_offline.extra.FILENAME",fileName);
		// MERGE_AND_DELETE is passed back unchanged so that the receiver knows what to do next; a
		// request without it is answered with false.
		reply.putExtra("com.example.lagu_terpopuler_offline.extra.MERGE_AND_DELETE",intent.getBooleanExtra("com.example.lagu_terpopuler_offline.extra.MERGE_AND_DELETE",false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
		}
	}
