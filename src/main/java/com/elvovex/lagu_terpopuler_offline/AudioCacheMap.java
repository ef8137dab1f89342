/*
 * Holds one audio cache as an access-ordered LinkedHashMap from URI key to CacheItem, and uses the
 * map's own eldest-entry hook to keep the size limit. Setters create entries on demand, and
 * getters count as a use, which moves the entry to the most recent end. write and read turn the
 * map into a JSON array in least-recently-used order and back, so a map that is reloaded keeps its
 * eviction order. All cached files share the one static directory, so entries record only a bare
 * file name and paths are rebuilt from it.
 */
package com.elvovex.lagu_terpopuler_offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The entries of one audio cache, keyed by the URI they were downloaded from. Past maxEntries the
 * least recently used entry is evicted: its file is deleted and evictionListener is told whether
 * that worked. The methods are synchronized because the saver and updater read and change a map
 * on their worker threads.
 */
public class AudioCacheMap
	{
	public interface EvictionListener
		{
		void onEvicted(String key,String path,boolean success);
		}

	// Shared map with no entries. With a limit of 0 anything put into it is evicted at once.
	public static final AudioCacheMap EMPTY_CACHE=new AudioCacheMap(0,null);

	// Folder of the cached files, the same for every cache. AudioCacheService.onCreate sets it.
	private static String directory="";

	/**
	 * Public and not final, so the owner attaches it after construction; while it is null, state
	 * changes go unreported.
	 */
	public AudioCacheHost.StatusListener statusListener;
	public EvictionListener evictionListener;

	/**
	 * The most entries the map keeps. A put that would exceed it evicts the least recently used
	 * entry.
	 */
	private final int maxEntries;
	private final LinkedHashMap<String,CacheItem> items;

	public AudioCacheMap(int maxEntries,EvictionListener evictionListener)
		{
		this.maxEntries=maxEntries;
		this.evictionListener=evictionListener;
		// In access order every get moves its entry to the end, so the first entry is the least
		// recently used one.
		items=new LinkedHashMap<String,CacheItem>(16,0.75f,true)
			{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String,CacheItem> eldest)
				{
				// Runs after every put. For example, with maxEntries 2 and keys a, b already
				// present, putting c makes the size 3, so a is evicted and removed.
				if(size()>AudioCacheMap.this.maxEntries)
					{
					evict(eldest.getKey(),eldest.getValue());
					return true;
					}
				return false;
				}
			};
		}

	static void setDirectory(String cacheDirectory)
		{
		directory=cacheDirectory;
		}

	public String getDirectory()
		{
		return directory;
		}

	// Deletes the file of an evicted entry. An entry without a file name has nothing to delete,
	// and nobody is told.
	private void evict(String key,CacheItem item)
		{
		if(item.fileName.length()>0)
			{
			String path=pathOf(item);
			File file=new File(path);
			// An entry whose file is already gone counts as a successful delete; success is false
			// only when File.delete fails.
			boolean success=!file.exists()||file.delete();
			if(evictionListener!=null)
				evictionListener.onEvicted(key,path,success);
			}
		}

	private static String pathOf(CacheItem item)
		{
		if(item.fileName.length()==0)
			return "";
		// For example, directory "/x/cache" and file name "abc" give "/x/cache/abc".
		return new File(directory,item.fileName).getPath();
		}

	// Returns the entry for the key, creating it when absent.
	private CacheItem entry(String key)
		{
		// This get also marks the key as most recently used. Creating a new entry can evict the
		// eldest one when the map is full.
		CacheItem item=items.get(key);
		if(item==null)
			{
			item=new CacheItem();
			items.put(key,item);
			}
		return item;
		}

	/**
	 * Returns the entry for the key, or CacheItem.empty() for a key the cache does not know.
	 */
	public synchronized CacheItem getItem(String key)
		{
		// Like any get on this map, it moves a known key to the most recent end, so even reading
		// state affects which entry is evicted next.
		CacheItem item=items.get(key);
		if(item==null)
			return CacheItem.empty();
		return item;
		}

	public synchronized String getFileName(String key)
		{
		// Calls the synchronized getItem on the same lock; Java locks are reentrant, so this
		// cannot block itself.
		return getItem(key).fileName;
		}

	/**
	 * Returns the directory plus the file name of the key, or "" where no file name is recorded.
	 */
	public synchronized String getPath(String key)
		{
		return pathOf(getItem(key));
		}

	/**
	 * Returns a file name that no entry of this cache and no file in the directory has.
	 */
	public synchronized String createFileName(String key)
		{
		String fileName;
		do
			{
			// Retries until the name is unused both by this cache and on disk. A name used only by
			// another cache's entry whose file is not yet written is not detected.
			fileName=UUID.randomUUID().toString();
			}
		while(isFileNameUsed(fileName)||new File(directory,fileName).exists());
		return fileName;
		}

	private boolean isFileNameUsed(String fileName)
		{
		for(CacheItem item : items.values())
			{
			if(fileName.equals(item.fileName))
				return true;
			}
		return false;
		}

	public synchronized void setFileName(String key,String fileName)
		{
		// A null name is stored as "", which getPath, hasEntry and evict all treat as "no file".
		entry(key).fileName=fileName!=null?fileName:"";
		}

	/**
	 * Sets the state of the key, creating its entry when absent, and tells statusListener.
	 */
	public synchronized void setStatus(String key,CacheItem.CacheState state)
		{
		entry(key).state=state;
		if(statusListener!=null)
			statusListener.onStatusChanged(key,state);
		}

	public synchronized CacheItem.CacheState getStatus(String key)
		{
		return getItem(key).state;
		}

	/**
	 * Records the value and sets the state, which statusListener is told as by setStatus.
	 */
	public synchronized void setItemStatus(String key,int value,CacheItem.CacheState state)
		{
		// The value is stored before setStatus runs, so a listener that reads the entry already
		// sees the new value.
		entry(key).value=value;
		setStatus(key,state);
		}

	public synchronized void setDownloaded(String key,boolean downloaded)
		{
		entry(key).downloaded=downloaded;
		}

	public synchronized void setCacheLimit(String key,int limit)
		{
		entry(key).limit=limit;
		}

	/**
	 * Whether the key has an entry.
	 */
	public synchronized boolean isTracked(String key)
		{
		return items.containsKey(key);
		}

	/**
	 * Whether the key has a file name recorded.
	 */
	public synchronized boolean hasEntry(String key)
		{
		CacheItem item=items.get(key);
		return item!=null&&item.fileName.length()>0;
		}

	/**
	 * Adds the entries of the other map to this one, least recently used first. An entry of the
	 * other map replaces this map's entry for the same key.
	 */
	public void merge(AudioCacheMap other)
		{
		// Merging a map into itself would change nothing, and a null map has nothing to add.
		if(other==null||other==this)
			return;
		// The other map's entries are copied under its own lock first, so the two locks are never
		// held together.
		Map<String,CacheItem> otherItems;
		synchronized(other)
			{
			// The copy constructor iterates the other map in its access order, so the copy is
			// least recently used first.
			otherItems=new LinkedHashMap<>(other.items);
			}
		synchronized(this)
			{
			// Each incoming key becomes most recently used here, and putAll can evict this map's
			// own eldest entries when the combined size passes maxEntries.
			items.putAll(otherItems);
			}
		}

	/**
	 * Writes the entries, least recently used first, as a JSON array to the app's private file of
	 * that name. The file is written under the map's lock too: the saver and the updater may write
	 * the same map to the same file at once, and the later write must not hold the older entries.
	 */
	public synchronized void write(Context context,String fileName) throws IOException,JSONException
		{
		JSONArray entries=new JSONArray();
		for(Map.Entry<String,CacheItem> entry : items.entrySet())
			{
			CacheItem item=entry.getValue();
			JSONObject json=new JSONObject();
			json.put("key",entry.getKey());
			json.put("fileName",item.fileName);
			json.put("downloaded",item.downloaded);
			// Stored by enum name, which read turns back with valueOf; renaming a CacheState
			// constant makes older files fail to load.
			json.put("state",item.state.name());
			json.put("value",item.value);
			json.put("limit",item.limit);
			entries.put(json);
			}
		// MODE_PRIVATE replaces any earlier contents of the file.
		FileOutputStream out=context.openFileOutput(fileName,Context.MODE_PRIVATE);
		try
			{
			out.write(entries.toString().getBytes("UTF-8"));
			}
		finally
			{
			out.close();
			}
		}

	/**
	 * Reads a map written by write. A missing file throws FileNotFoundException.
	 */
	public static AudioCacheMap read(Context context,String fileName) throws IOException,JSONException
		{
		// Reads the whole file into memory before parsing, because JSONArray needs the complete
		// text.
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		FileInputStream in=context.openFileInput(fileName);
		try
			{
			byte[] buffer=new byte[8192];
			int count;
			while((count=in.read(buffer))!=-1)
				bytes.write(buffer,0,count);
			}
		finally
			{
			in.close();
			}
		JSONArray entries=new JSONArray(bytes.toString("UTF-8"));
		// The limit is the current default size, not the one the map was written with, and no
		// eviction listener is set.
		AudioCacheMap map=new AudioCacheMap(AudioCacheService.defaultCacheSize(),null);
		for(int i=0;i<entries.length();i++)
			{
			JSONObject json=entries.getJSONObject(i);
			CacheItem item=new CacheItem();
			item.fileName=json.getString("fileName");
			item.downloaded=json.getBoolean("downloaded");
			item.state=CacheItem.CacheState.valueOf(json.getString("state"));
			item.value=json.getInt("value");
			item.limit=json.getInt("limit");
			// Putting the entries in file order rebuilds the least-recently-used order. If the
			// file holds more entries than the limit, the first ones are evicted while reading,
			// and their files are deleted.
			map.items.put(json.getString("key"),item);
			}
		return map;
		}
	}
