/*
 * Checks how AudioCacheService saves, loads, switches and merges named cache files through its
 * SAVE_CACHE and LOAD_CACHE intents and its binder. The cases include a switch made before a load
 * finishes, and the binder's per-item setters and queries.
 */
package com.elvovex.lagu_terpopuler_offline;

import static com.elvovex.lagu_terpopuler_offline.CacheTestSupport.X;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheStoreTest
	{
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

	/**
	 * Writes a cache file named fileName that tracks key as DOWNLOADED, for the loads below to
	 * read.
	 */
	private void writeCache(String fileName,String key) throws Exception
		{
		AudioCacheMap map=new AudioCacheMap(10,null);
		map.setStatus(key,CacheItem.CacheState.DOWNLOADED);
		map.write(t.app,fileName);
		}

	@Test
	public void saveWritesChangedCacheAndSendsSaved() throws Exception
		{
		t.client.updateStatus("k4",CacheItem.CacheState.QUEUED);
		t.send(t.action("SAVE_CACHE").putExtra(X+"extra.FILENAME","c4").putExtra(X+"extra.ONLY_IF_CHANGED",true));
		t.await(() -> t.got("SAVED"));
		assertTrue(AudioCacheMap.read(t.app,"c4").isTracked("k4"));
		}

	@Test
	public void nothingChangedSavesOnlyWithoutOnlyIfChanged() throws Exception
		{
		// With ONLY_IF_CHANGED and nothing changed since the service started, no saver is started
		// at all.
		t.send(t.action("SAVE_CACHE").putExtra(X+"extra.FILENAME","c4b").putExtra(X+"extra.ONLY_IF_CHANGED",true));
		assertNull(t.next());
		// Without the flag, the same unchanged cache is written.
		t.send(t.action("SAVE_CACHE").putExtra(X+"extra.FILENAME","c4b"));
		t.await(() -> t.got("SAVED"));
		assertTrue(t.app.getFileStreamPath("c4b").exists());
		}

	@Test
	public void selectLoadsSavedCacheMergingMeanwhileEntriesAndSavesOutgoing() throws Exception
		{
		writeCache("c5","old");
		t.client.updateStatus("before",CacheItem.CacheState.QUEUED);
		// before was registered on the outgoing cache, and meanwhile after the switch but before
		// the load ran; both must survive the merge with the file's old entry.
		t.client.selectCache("c5");
		t.client.updateStatus("meanwhile",CacheItem.CacheState.QUEUED);
		t.await(() -> t.got("LOADED"));
		assertTrue(t.client.isTracked("old"));
		assertTrue(t.client.isTracked("meanwhile"));
		assertTrue(t.client.isTracked("before"));

		t.client.selectCache("c5b");
		// Switching to c5b saves c5 as it was, meanwhile included.
		t.await(() -> t.got("SAVED"));
		assertTrue(AudioCacheMap.read(t.app,"c5").isTracked("meanwhile"));

		// Switched away before the load is done: the loader keeps what was registered meanwhile. On a
		// device the loader, started before the saver, reads the file before the saver writes it.
		writeCache("c5c","old");
		t.client.selectCache("c5c");
		t.client.updateStatus("x",CacheItem.CacheState.QUEUED);
		t.client.selectCache("c5d");
		// The three started services in queue order: the save of c5b on leaving it, the load of
		// c5c, and the save of c5c on leaving it for c5d.
		Intent saveB=t.next(),loadC=t.next(),saveC=t.next();
		// Run by hand in a chosen order: the load until c5c holds old, then both saves.
		t.app.startService(loadC);
		t.await(() -> AudioCacheService.findCache("c5c").isTracked("old"));
		t.app.startService(saveB);
		t.app.startService(saveC);
		// Cleared so the SAVED awaited next comes from these saves and not from an earlier one.
		t.received.clear();
		t.await(() -> t.got("SAVED"));
		assertTrue(AudioCacheMap.read(t.app,"c5c").isTracked("x"));
		// Selecting c5c again must show both the file's entry and the one registered while it was
		// selected.
		t.client.selectCache("c5c");
		assertTrue(t.client.isTracked("old"));
		assertTrue(t.client.isTracked("x"));
		}

	@Test
	public void loadOfMissingFileSendsError() throws Exception
		{
		t.send(t.action("LOAD_CACHE").putExtra(X+"extra.FILENAME","none"));
		t.await(() -> t.got("ERROR"));
		assertFalse(t.got("LOADED"));
		}

	@Test
	public void cacheLoadedWhileAnotherIsSelectedCanBeLoadedAgain() throws Exception
		{
		writeCache("c7","old");
		Intent load=t.action("LOAD_CACHE").putExtra(X+"extra.FILENAME","c7");
		// Loaded directly while another cache stays selected; sending the same intent a second
		// time must still start a loader.
		t.send(load);
		// Waits on the loader's own LOADED, which got would not tell apart from AudioCache's.
		t.await(() -> t.received.contains(X+"AudioCacheLoader.broadcast.LOADED"));
		t.send(load);
		assertNotNull(t.next());
		}

	@Test
	public void ensureLoadedMergesAndDeletesOtherCacheAndRemembersMissingOne() throws Exception
		{
		writeCache("c6","old");
		File file=t.app.getFileStreamPath("c6");
		t.client.updateStatus("new",CacheItem.CacheState.QUEUED);
		// Merges the saved entries into the selected cache and then deletes the c6 file, which is
		// why the wait checks both conditions.
		t.client.ensureLoaded("c6");
		t.await(() -> t.got("LOADED")&&!file.exists());
		assertTrue(t.client.isTracked("old"));
		assertTrue(t.client.isTracked("new"));

		t.client.ensureLoaded("gone6");
		t.await(() -> t.got("FILE_NOT_FOUND"));
		// A name already found missing is remembered, so asking again starts no loader.
		t.client.ensureLoaded("gone6");
		assertNull(t.next());
		}

	@Test
	public void binderQueriesAndSettersUseSelectedCache()
		{
		AudioCacheService s=t.client;
		// Each setter writes one field of the same item: 5 into value, true into downloaded and 7
		// into limit.
		s.setItemStatus("k9",5,CacheItem.CacheState.QUEUED);
		s.setItemFlag("k9",true);
		s.setCacheLimit("k9",7);
		CacheItem item=s.getCacheItem("k9");
		assertEquals(5,item.value);
		assertEquals(7,item.limit);
		assertTrue(item.downloaded);
		assertEquals(CacheItem.CacheState.QUEUED,item.state);
		s.updateStatus("k9",CacheItem.CacheState.ERROR);
		assertEquals(CacheItem.CacheState.ERROR,s.getCacheItem("k9").state);
		assertTrue(s.isTracked("k9"));
		assertFalse(s.hasEntry("k9"));
		// The item is not downloaded, so both its path and its file name come back empty.
		assertEquals("",s.getCachePath("k9"));
		assertEquals("",s.getCacheFileName("k9"));
		assertFalse(s.isTracked("unknown"));
		assertEquals(CacheItem.CacheState.READY,s.getCacheItem("unknown").state);
		assertEquals(new File(t.app.getFilesDir(),"audio_cache").getPath(),s.getCacheDirectory());
		}
	}
