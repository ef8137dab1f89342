/*
 * Downloads from CacheTestSupport's local HTTP server through AudioCacheService's DOWNLOAD and
 * DELETE intents and its binder. It checks the resulting files, cache item states and broadcasts
 * for a success, a repeated download, no network, server and type errors, cancellation, a cache
 * switched mid-download and eviction.
 */
package com.elvovex.lagu_terpopuler_offline;

import static com.elvovex.lagu_terpopuler_offline.CacheTestSupport.BODY;
import static com.elvovex.lagu_terpopuler_offline.CacheTestSupport.X;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest
	{
	/**
	 * Each test gets a new server, service and receiver, and tearDown closes them so no port or
	 * receiver outlives the test.
	 */
	private CacheTestSupport t;

	@Before
	public void setUp() throws Exception
		{
		t=new CacheTestSupport();
		}

	@After
	public void tearDown()
		{
		t.close();
		}

	@Test
	public void downloadCachesFileWithProgressThenAnswersAlreadyInCache() throws Exception
		{
		String key=t.download("/song");
		assertArrayEquals(BODY,Files.readAllBytes(new File(t.client.getCachePath(key)).toPath()));
		assertEquals(CacheItem.CacheState.DOWNLOADED,t.client.getCacheItem(key).state);
		assertTrue(t.client.getCacheItem(key).downloaded);
		assertTrue(t.got("DOWNLOADING"));
		// The server records the Accept header of the last request, so this checks what the
		// download asked for.
		assertEquals("audio/*",t.accept);
		// The notification captured at the last PROGRESS broadcast: its maximum is the 20000-byte
		// body and its progress is above zero.
		assertEquals(BODY.length,t.progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertTrue(t.progress.extras.getInt(Notification.EXTRA_PROGRESS)>0);

		// The same key again finds the finished file and answers without starting another
		// download.
		t.send(t.action("DOWNLOAD").putExtra(X+"extra.FROM_URI",key));
		t.await(() -> t.got("ALREADY_IN_CACHE"));
		assertNull(t.next());
		assertTrue(shadowOf(t.client).isForegroundStopped());
		}

	@Test
	public void noNetworkQueuesNothing()
		{
		// A null active network makes the service see no connection.
		shadowOf((ConnectivityManager)t.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		t.send(t.action("DOWNLOAD").putExtra(X+"extra.FROM_URI",t.base+"/song"));
		assertNull(t.next());
		assertFalse(t.client.isTracked(t.base+"/song"));
		assertNull(shadowOf(t.client).getLastForegroundNotification());
		}

	@Test
	public void serverErrorEndsInError() throws Exception
		{
		// /fail answers 500 with no body.
		assertDownloadFails("/fail");
		}

	@Test
	public void unacceptableMimeTypeEndsInError() throws Exception
		{
		// /page answers 200 but with text/html, which the download must not accept as audio.
		assertDownloadFails("/page");
		}

	private void assertDownloadFails(String path) throws Exception
		{
		String key=t.base+path;
		t.send(t.action("DOWNLOAD").putExtra(X+"extra.FROM_URI",key));
		t.await(() -> t.got("ERROR"));
		assertEquals(CacheItem.CacheState.ERROR,t.client.getCacheItem(key).state);
		assertFalse(new File(t.client.getCachePath(key)).exists());
		}

	@Test
	public void cancelThroughBinderEndsCancelled() throws Exception
		{
		// /slow writes 100 chunks 50 ms apart, about five seconds, which leaves time to cancel
		// mid-transfer.
		String key=t.base+"/slow";
		t.send(t.action("DOWNLOAD").putExtra(X+"extra.FROM_URI",key));
		t.await(() -> t.got("DOWNLOADING"));
		t.client.cancelDownload(key);
		t.await(() -> t.client.getCacheItem(key).state==CacheItem.CacheState.CANCELLED);
		assertFalse(t.got("DOWNLOADED"));
		assertFalse(new File(t.client.getCachePath(key)).exists());
		}

	@Test
	public void deleteRemovesFileAndSendsDeleted() throws Exception
		{
		String key=t.download("/song");
		File file=new File(t.client.getCachePath(key));
		t.send(t.action("DELETE").putExtra(X+"extra.FROM_URI",key));
		t.await(() -> t.got("DELETED"));
		assertFalse(file.exists());
		assertFalse(t.client.getCacheItem(key).downloaded);
		}

	@Test
	public void downloadForCacheNotSelectedIsRecordedByUpdater() throws Exception
		{
		t.client.selectCache("c7a");
		String key=t.base+"/song";
		t.send(t.action("DOWNLOAD").putExtra(X+"extra.FROM_URI",key));
		// Switched away before the download ends, so the finished state must land in the c7a file,
		// not in c7b.
		t.client.selectCache("c7b");
		t.await(() -> t.got("DOWNLOADED"));
		CacheItem item=AudioCacheMap.read(t.app,"c7a").getItem(key);
		assertTrue(item.downloaded);
		assertEquals(CacheItem.CacheState.DOWNLOADED,item.state);
		assertFalse(t.client.isTracked(key));
		}

	@Test
	public void evictionPastCacheSizeDeletesOldestFile() throws Exception
		{
		String key=t.download("/song");
		File file=new File(t.client.getCachePath(key));
		// Adds as many new keys as the default cache size, one more than fits alongside the
		// downloaded key, so the oldest entry, the downloaded file, is evicted.
		for(int i=0;i<AudioCacheService.defaultCacheSize();i++)
			t.client.updateStatus("k"+i,CacheItem.CacheState.QUEUED);
		t.await(() -> t.got("DELETED"));
		assertFalse(file.exists());
		assertFalse(t.client.isTracked(key));
		}
	}
