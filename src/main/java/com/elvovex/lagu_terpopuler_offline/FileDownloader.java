/*
 * Downloads files on request and reports over LocalBroadcastManager: DOWNLOADING, then PROGRESS
 * while copying, then DOWNLOADED, ERROR or CANCELLED. Every broadcast is built by reply, which
 * copies the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME so a receiver can match it to
 * its request. The requested list and cancelled set are shared by two threads. The main thread
 * records requests and cancels in onStartCommand. The worker thread checks for cancels while
 * downloading and clears both when a request ends.
 */
package com.elvovex.lagu_terpopuler_offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time on the IntentService worker
 * thread, and reports through local broadcasts. CANCEL is acted on in onStartCommand on the main
 * thread, because a CANCEL queued behind the running download would reach onHandleIntent only
 * after it; the copy loop checks the cancelled set.
 */
public class FileDownloader extends IntentService
	{
	// FROM_URI of each request received and not yet finished. Changed on the main thread in
	// onStartCommand and on the worker thread in onHandleIntent, always under its own lock.
	private final List<String> requested=new ArrayList<>();
	// Requests that a CANCEL arrived for; the copy loop reads it without taking that lock.
	private final Set<String> cancelled=Collections.synchronizedSet(new HashSet<String>());

	private LocalBroadcastManager broadcastManager;

	public FileDownloader()
		{
		super("FileDownloader");
		}

	@Override
	public void onCreate()
		{
		super.onCreate();
		// Created before any intent is handled, so download and its helpers can always use it.
		broadcastManager=LocalBroadcastManager.getInstance(this);
		}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
		{
		// A null intent is still passed to the queue, and onHandleIntent returns on it.
		if(intent!=null)
			{
			String fromUri=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.FROM_URI");
			// The lock makes the contains check and the add atomic against the worker's remove in
			// onHandleIntent.
			synchronized(requested)
				{
				// A CANCEL for a download that is not queued or running is ignored.
				if("com.example.lagu_terpopuler_offline.FileDownloader.action.CANCEL".equals(intent.getAction()))
					{
					if(requested.contains(fromUri))
						cancelled.add(fromUri);
					}
				else if(fromUri!=null)
					{
					// A list, not a set: queuing the same URI twice adds two entries.
					requested.add(fromUri);
					}
				}
			}
		// The CANCEL intent still goes into the queue, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent,flags,startId);
		}

	@Override
	protected void onHandleIntent(Intent intent)
		{
		// Download requests come without an action.
		if(intent==null||intent.getAction()!=null)
			return;
		// A CANCEL intent also reaches here but returned above, because it carries an action.
		String fromUri=intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.FROM_URI");
		try
			{
			download(intent,fromUri,intent.getStringExtra("com.example.lagu_terpopuler_offline.extra.TO_PATH"));
			}
		finally
			{
			// Runs whether download returned or threw, so a finished request never stays listed.
			synchronized(requested)
				{
				requested.remove(fromUri);
				// The cancel mark is kept while another request for the same URI is still queued.
				// Example: URI A is queued twice and a CANCEL arrives. When the first ends, one A
				// is left, so the mark stays and the second A is cancelled at its start check.
				// When that one ends, the mark is dropped.
				if(!requested.contains(fromUri))
					cancelled.remove(fromUri);
				}
			}
		}

	private void download(Intent request,String fromUri,String toPath)
		{
		// A missing or empty source or target gives only an ERROR broadcast, with no DOWNLOADING
		// first.
		if(fromUri==null||fromUri.length()==0||toPath==null||toPath.length()==0)
			{
			sendError(request,"Nothing to download");
			return;
			}
		// A request cancelled while it waited in the queue gets CANCELLED without DOWNLOADING and
		// without any network access.
		if(cancelled.contains(fromUri))
			{
			broadcastManager.sendBroadcast(reply("com.example.lagu_terpopuler_offline.FileDownloader.broadcast.CANCELLED",request));
			return;
			}
		broadcastManager.sendBroadcast(reply("com.example.lagu_terpopuler_offline.FileDownloader.broadcast.DOWNLOADING",request));

		File file=new File(toPath);
		String failure=null;
		boolean wasCancelled=false;
		HttpURLConnection connection=null;
		try
			{
			connection=(HttpURLConnection)new URL(fromUri).openConnection();
			// 15 seconds to connect. The read timeout limits each wait for data, not the whole
			// download.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// Sent only when the request carries the extra.
			String acceptHeader=request.getStringExtra("com.example.lagu_terpopuler_offline.extra.ACCEPT_HEADER");
			if(acceptHeader!=null)
				connection.setRequestProperty("Accept",acceptHeader);
			// This call sends the request. Its IOExceptions, such as timeouts, are caught below
			// and become the failure message.
			int responseCode=connection.getResponseCode();
			String contentType=connection.getContentType();
			if(responseCode!=HttpURLConnection.HTTP_OK)
				{
				failure="HTTP "+responseCode+" for "+fromUri;
				}
			else if(isUnacceptable(contentType,request.getStringArrayListExtra("com.example.lagu_terpopuler_offline.extra.UNACCEPTABLE_MIME_TYPES")))
				{
				failure="Unacceptable content type "+contentType+" for "+fromUri;
				}
			else
				{
				// getContentLength gives -1 when the length is unknown, and that becomes 0, so
				// TOTAL_BYTES of 0 means unknown.
				long totalBytes=Math.max(connection.getContentLength(),0);
				long progressBytes=0;
				// Starting at 0 makes the first chunk always send progress. Example: the first
				// chunk at elapsed time 1000 sends and moves the next slot to 1500, so chunks
				// before 1500 send nothing.
				long nextProgressTime=0;
				InputStream in=connection.getInputStream();
				// The target file is opened only after a 200 status and an accepted content type.
				OutputStream out=new FileOutputStream(file);
				try
					{
					byte[] buffer=new byte[8192];
					int count;
					while((count=in.read(buffer))!=-1)
						{
						// Checked after each read and before writing it, so the chunk read when
						// the cancel is seen is not written.
						if(cancelled.contains(fromUri))
							{
							wasCancelled=true;
							break;
							}
						out.write(buffer,0,count);
						progressBytes+=count;
						// Progress is sent at most twice a second, since each one updates the
						// notification.
						long now=SystemClock.elapsedRealtime();
						if(now>=nextProgressTime)
							{
							nextProgressTime=now+500;
							Intent progress=reply("com.example.lagu_terpopuler_offline.FileDownloader.broadcast.PROGRESS",request);
							progress.putExtra("com.example.lagu_terpopuler_offline.extra.PROGRESS_BYTES",progressBytes);
							progress.putExtra("com.example.lagu_terpopuler_offline.extra.TOTAL_BYTES",totalBytes);
							broadcastManager.sendBroadcast(progress);
							}
						}
					}
				finally
					{
					out.close();
					in.close();
					}
				}
			}
		catch(IOException e)
			{
			// The failure message is the exception's class name and message, as given by toString.
			failure=e.toString();
			}
		finally
			{
			if(connection!=null)
				connection.disconnect();
			}

		// Any failure also deletes the file at toPath, including a non-200 status or a rejected
		// content type, where this run never opened it.
		if(wasCancelled||failure!=null)
			{
			// A partial file would later pass for a cached one.
			file.delete();
			if(wasCancelled)
				broadcastManager.sendBroadcast(reply("com.example.lagu_terpopuler_offline.FileDownloader.broadcast.CANCELLED",request));
			else
				sendError(request,failure);
			}
		else
			{
			// DOWNLOADED carries all the request's extras, which the updater is handed on.
			Intent downloaded=reply("com.example.lagu_terpopuler_offline.FileDownloader.broadcast.DOWNLOADED",request);
			// Extras already set by reply are overwritten with the same values from the request.
			downloaded.putExtras(request);
			broadcastManager.sendBroadcast(downloaded);
			}
		}

	// "text/html; charset=utf-8" is compared as "text/html".
	private static boolean isUnacceptable(String contentType,ArrayList<String> mimeTypes)
		{
		// With no Content-Type header or no list, the download goes ahead.
		if(contentType==null||mimeTypes==null)
			return false;
		int end=contentType.indexOf(';');
		if(end>=0)
			contentType=contentType.substring(0,end);
		// Entries in the list must be lowercase and without parameters to match. Example:
		// "Text/HTML ; q=1" is cut to "Text/HTML ", then trimmed and lowercased to "text/html".
		return mimeTypes.contains(contentType.trim().toLowerCase(Locale.ROOT));
		}

	private void sendError(Intent request,String message)
		{
		Intent error=reply("com.example.lagu_terpopuler_offline.FileDownloader.broadcast.ERROR",request);
		error.putExtra("com.example.lagu_terpopuler_offline.extra.ERROR_MESSAGE",message);
		broadcastManager.sendBroadcast(error);
		}

	private static Intent reply(String action,Intent request)
		{
		Intent intent=new Intent(action);
		// Because of this category, a receiver's IntentFilter matches only if it also lists
		// CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.lagu_terpopuler_offline.extra.FROM_URI",request.getStringExtra("com.example.lagu_terpopuler_offline.extra.FROM_URI"));
		intent.putExtra("com.example.lagu_terpopuler_offline.extra.TO_PATH",request.getStringExtra("com.example.lagu_terpopuler_offline.extra.TO_PATH"));
		intent.putExtra("com.example.lagu_terpopuler_offline.extra.AUDIO_CACHE_FILENAME",request.getStringExtra("com.example.lagu_terpopuler_offline.extra.AUDIO_CACHE_FILENAME"));
		return intent;
		}
	}
