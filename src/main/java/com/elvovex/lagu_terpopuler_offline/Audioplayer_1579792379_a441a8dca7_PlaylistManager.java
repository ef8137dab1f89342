/*
 * Loads, expands and saves a playlist on the IntentService worker thread, persisting each status
 * change to SharedPreferences and reporting results through LocalBroadcastManager. onHandleIntent
 * dispatches on the action: LOAD reads a file through Playlist.PlaylistFile with an age check,
 * EXPAND builds a new playlist from the current one plus four string-array resources through
 * Playlist.PlaylistExpander, and SAVE writes the current playlist. The static currentPlaylist
 * carries the result of one step to the next, so EXPAND and SAVE work on whatever the last
 * successful LOAD, EXPAND or setCurrentPlaylist stored. Cancellation arrives through
 * onStartCommand on the main thread and sets volatile flags that the worker checks after each long
 * step.
 */
package com.elvovex.lagu_terpopuler_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1579792379_a441a8dca7_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name below is built from this prefix, so changing it changes the
     * strings that senders and receivers must match.
     */
    public final static String ACTION_PREFIX = "com.example.lagu_terpopuler_offline.Audioplayer_1579792379_a441a8dca7.PlaylistManager.";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name, so setStatus must run before either of them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned on the worker thread and cancelled from onStartCommand or onDestroy on the main
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; no shown code resets it to false.
	 */
	private volatile boolean cancelled;
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String EXTRA_EXTRA_PREFIX = "com.example.lagu_terpopuler_offline.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String PREF_STATUS = "STATUS";

	private static final String PREFERENCES_FILENAME = "com.example.lagu_terpopuler_offline.Audioplayer_1579792379_a441a8dca7.PlaylistManager";

    /**
     * Static, so it outlives a single service instance within the process and is readable through
     * getCurrentPlaylist without a service reference.
     */
    private static Playlist currentPlaylist;
    
    public Audioplayer_1579792379_a441a8dca7_PlaylistManager() {
		super("Audioplayer_1579792379_a441a8dca7_PlaylistManager");
	}
    
	/**
	 * Create an intent to load the playlist from the specified file.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		 Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1579792379_a441a8dca7_PlaylistManager.class);
		 intent.putExtra(Audioplayer_1579792379_a441a8dca7_PlaylistManager.EXTRA_FILENAME, filename);
		 // An age of 0 turns off the staleness check in loadPlaylist, because that check needs a
		 // positive limit; without this extra, onHandleIntent falls back to one day.
		 intent.putExtra(Audioplayer_1579792379_a441a8dca7_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		 return intent;
	}
	
	/**
	 * Returns the playlist only when the file opened, was not cancelled or failed, and passed the
	 * age check; every other path returns null after setting a status, or leaves it as LOADING if
	 * open was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
		Playlist playlist = null;
		// Stored in the field before open so a concurrent cancel can mark this loader as cancelled
		// while it is reading.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {

			try {
	            // The clock is read before open, so the age is measured against the time the load
	            // began.
	            long curTimeMilliSecs = System.currentTimeMillis();
	            loader.open(this, filename);
	    		// If open was cancelled, this returns null without setting a status, so the status
	    		// stays LOADING; a failed read sets ERROR_LOADING.
	    		if (!loader.isCancelled() && !loader.isFailed()) {
	    			long filetime = loader.timestamp;
	                long ageMilliSecs = curTimeMilliSecs - filetime;
	                // Example: with a limit of 86400000 and a file timestamp 90000000 ms in the
	                // past, the age exceeds the limit and the result is STALE; a timestamp in the
	                // future gives a negative age and is also treated as stale.
	                if (maxAgeMilliSeconds > 0 && 
	                    (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSeconds)) {
		            	setStatus(PlaylistStatus.STALE);
		            	return null;
	                }
					playlist = loader.getPlaylist(this);
	    			setStatus(PlaylistStatus.FRESH);
	    			AudioService.onPlaylistLoaded(playlist);
	    		} else if (loader.isFailed()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
			} catch (FileNotFoundException e) {
	            setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Utility function to retrieve the status from persistent storage.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when nothing has been stored yet; valueOf throws
		// IllegalArgumentException if the stored string is not a PlaylistStatus name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // read status from persistent storage
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (settings != null) {
        	if (settings.contains(PREF_STATUS)) {
    	       	status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,PlaylistStatus.UNKNOWN.name()));
        	}
        }
        return status;    
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from write all end in
	 * ERROR_SAVING plus an error broadcast; only a completed write gives SAVED and the saved
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if (playlist != null) {
			if (filename != null) {
				if (!"".equals(filename)) {
					// Setting SAVING here also covers the save that follows expansion, and it
					// keeps onDestroy from cancelling this loader.
					setStatus(PlaylistStatus.SAVING);
					loader = new Playlist.PlaylistFile(playlist);
					if (loader != null) {
						try {
							loader.write(this, filename);
				            setStatus(PlaylistStatus.SAVED);
				            broadcastPlaylistSaved(filename);
				            error = false;
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						return;
					}
				}
			}
		}
		if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the in-memory field and the persisted copy together, so isLoading and similar checks
	 * in other components see the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	saveStatus(PREF_STATUS,status);
	}

	private void broadcastPlaylistSaved(String filename) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

    /**
     * Save playlist status. Automatically applies the change.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling worker thread, so the new status is
                // readable as soon as setStatus returns.
                editor.commit();
            }
        }
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// cancel current action
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
    			// LOADING is persisted before any file access so isLoading reports true for the
    			// whole read.
    			setStatus(PlaylistStatus.LOADING);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// When the extra is missing the limit is one day in milliseconds.
    			long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
    			Playlist playlist = null;
    			if (filename != null && !"".equals(filename)) {
    				playlist = loadPlaylist(filename, maxAgeMilliSeconds);
    		       	// Cancellation is checked after the load returns, so a cancel that arrives
    		       	// during the read yields CANCELLED_LOADING and an error broadcast instead of
    		       	// the not-loaded broadcast.
    		       	if (cancelled || 
		        		(loader != null && loader.isCancelled()) || 
		        		(expander != null && expander.isCancelled())) {
    	           		setStatus(PlaylistStatus.CANCELLED_LOADING);
    	    		    broadcastError(filename, null);
    	    		    return;
    		       	}
    		       	if (playlist != null) {
    		       		if (playlist != null) {
	    		           	Intent broadcastIntent = new Intent();
	    		           	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    		           	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	    		    // currentPlaylist is replaced before the broadcast, so a receiver
	    	    		    // calling getCurrentPlaylist gets the new playlist.
	    	    		    currentPlaylist = playlist;
	    		           	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    		           	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    		            broadcastManager.sendBroadcast(broadcastIntent);
    		       		}
    	    		    return;
    		       	} 
    			} else {
	           		setStatus(PlaylistStatus.ERROR_LOADING);
	    		    broadcastError(filename, null);
	    		    return;
    	        }
    			// send broadcast to notify the listener that the playlist
    			// *was not* loaded
            	Intent broadcastIntent = new Intent();
            	// Reached when loadPlaylist returned null without cancellation; EXTRA_STATUS tells
            	// receivers whether it was STALE, NOT_FOUND, ERROR_LOADING or still LOADING.
            	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                
            } else if (ACTION_EXPAND.equals(action)) {
   			
            	// get intent extras
    			setStatus(PlaylistStatus.EXPANDING);
    			String playlistID;
    			Playlist srcPlaylist = currentPlaylist;
				Playlist dstPlaylist = null;
            	if (srcPlaylist != null) {
            		playlistID = srcPlaylist.id;
    				// The four resource IDs name parallel string arrays of files, titles,
    				// descriptions and track types, which are read below.
    				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String filename = intent.getStringExtra(EXTRA_FILENAME);
            		boolean saveAfterExpanding = false;
            		// A save is requested only with a non-empty filename; a null filename passes
            		// this test, and savePlaylist then answers with ERROR_SAVING.
            		if (!"".equals(filename)) {
            			saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		}
            		
            		// expand
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		        broadcastError(null, srcPlaylist.id);
            			return;
            		}
            		if (srcPlaylist != null) {
                		Resources res = getResources();
                		if (res != null) {
                			// The new playlist keeps the source id and title, copies its
                			// description, image, author and info link, and takes its tracks from
                			// the resource arrays.
                			expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
		      	    		if (expander != null) {
		      	    			String[] files = res.getStringArray(filesResID);
		      	    			String[] titles = res.getStringArray(titlesResID);
		      	    			String[] descriptions = res.getStringArray(descriptionsResID);
		      	    			String[] trackTypes = res.getStringArray(trackTypesResID);
			      	    		expander.description = srcPlaylist.description;
			      	    		expander.imageUrl = srcPlaylist.imageUrl;
			      	    		expander.author = srcPlaylist.author;
			      	    		expander.infoUrl = srcPlaylist.infoUrl;
			      	    		dstPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
			      	    							.build();
		      	    		}
                		}
            		}

            		// expansion completed. notify listeners
    	        	if (expander != null && expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		            broadcastError(null, playlistID);
    	        		return;
    	        	}
    		        if (dstPlaylist != null) {
            			setStatus(PlaylistStatus.EXPANDED);
    	           		// AudioService is told first, then currentPlaylist is swapped and
    	           		// listeners are notified, so receivers see the expanded playlist.
    	           		AudioService.onPlaylistExpanded(dstPlaylist);
            			if (dstPlaylist != null) {
        	            	Intent broadcastIntent = new Intent();
        	            	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        	            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	    	        currentPlaylist = dstPlaylist;
        	            	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, dstPlaylist.id);
        	            	broadcastManager.sendBroadcast(broadcastIntent);
            			}
        	            // Saving follows the expanded broadcast, so the status then moves on from
        	            // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
        	            if (saveAfterExpanding) {
        	            	savePlaylist(dstPlaylist,filename);
        	            }
    		        } else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
    		            broadcastError(null, playlistID);
    		        }
    		        
            	} else {
        			// Without a current playlist nothing can be expanded; the error broadcast
        			// carries only the status.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
   			
            	// save!
    			setStatus(PlaylistStatus.SAVING);
            	// Saves whatever currentPlaylist holds; a null playlist or filename is turned into
            	// ERROR_SAVING inside savePlaylist.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel takes effect while the
        // worker is still busy; the CANCEL intent is still handed to super and queued, and
        // onHandleIntent ignores it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (expander != null) {
            	expander.cancel();
            }
            stopSelf();
        }	
        
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Always carries the current status name; filename and playlist id are added only when
	 * non-null, so receivers must allow either to be absent.
	 */
	private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as loading as well, reading the persisted status rather than any service
	 * instance.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING also counts as saving here, since an expansion may end with a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
