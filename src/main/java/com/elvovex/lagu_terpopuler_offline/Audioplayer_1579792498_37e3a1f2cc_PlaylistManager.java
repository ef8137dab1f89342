/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every status change is also written to
 * SharedPreferences, so static helpers such as isExpanding can read it from any ContextWrapper. A
 * load reads a file through Playlist.PlaylistFile and checks its age; on success it becomes the
 * static current playlist and is passed to AudioService. An expand builds a larger playlist from
 * four string-array resources on top of the current playlist, and can then save it, so expand and
 * save need a prior load or setCurrentPlaylist. Cancel requests are acted on in onStartCommand,
 * which flags the running loader or expander.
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

/**
 * A {@link IntentService} subclass for
 * handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audioplayer_1579792498_37e3a1f2cc_PlaylistManager extends IntentService {

    /**
     * Passed to the IntentService constructor, which uses it to name the worker thread.
     */
    private static final String PREFIX_COMPONENT = Audioplayer_1579792498_37e3a1f2cc_PlaylistManager.class.getSimpleName();

    /**
     * Every request action and broadcast action is built on this prefix; getActionPrefix exposes
     * it so receivers can match these actions.
     */
    private final static String PREFIX_ACTION = "com.elvovex.lagu_terpopuler_offline.Audioplayer_1579792498_37e3a1f2cc.PlaylistManager.";
    public final static String ACTION_LOAD = PREFIX_ACTION + "action.LOAD";
    public final static String ACTION_EXPAND = PREFIX_ACTION + "action.EXPAND";
    public final static String ACTION_SAVE = PREFIX_ACTION + "action.SAVE";
    public final static String ACTION_CANCEL = PREFIX_ACTION + "action.CANCEL";

    /**
     * Broadcast actions add a further "broadcast." segment, so they can never equal a request
     * action.
     */
    private final static String PREFIX_ACTION_BROADCAST = PREFIX_ACTION + "broadcast.";

    /**
     * Sent for every failed or cancelled request, with EXTRA_STATUS set to the status at that
     * moment and, when known, the filename or playlist id.
     */
    public static final String ACTION_ERROR = PREFIX_ACTION_BROADCAST + "ERROR";
    public static final String ACTION_PLAYLIST_LOADED = PREFIX_ACTION_BROADCAST +
            "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX_ACTION_BROADCAST +
            "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = PREFIX_ACTION_BROADCAST + "PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = PREFIX_ACTION_BROADCAST + "PLAYLIST_EXPANDED";

    private static final String PREFIX_EXTRA = "com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.";
    public final static String EXTRA_FILENAME = PREFIX_EXTRA + "FILENAME";
    public final static String EXTRA_FILES_RES_ID = PREFIX_EXTRA + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PREFIX_EXTRA + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX_EXTRA + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX_EXTRA + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX_EXTRA +
            "SAVE_AFTER_EXPANDING";
    public final static String EXTRA_PLAYLIST_ID = PREFIX_EXTRA + "PLAYLIST_ID";
    public final static String EXTRA_STATUS = PREFIX_EXTRA + "STATUS";
    /**
     * Only createLoadIntent sets this, to 0, which turns the age check off; a load intent without
     * it falls back to one day in onHandleIntent.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS = PREFIX_EXTRA + "MAX_AGE_MILLISECS";

    /**
     * The status is stored under PREFS_PLAYLIST_STATUS in this preferences file as the enum
     * constant's name, which readStatus parses back.
     */
    private static final String PREFERENCES = "com.elvovex.lagu_terpopuler_offline.Audioplayer_1579792498_37e3a1f2cc.PlaylistManager";
    private static final String PREFS_PLAYLIST_STATUS = "STATUS";

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread; they hold the latest task so that it can be
     * cancelled.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * See {@link #getCurrentPlaylist()}
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status; setStatus keeps it equal to the persisted value, and
     * broadcasts read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set when an {@link #ACTION_CANCEL} intent arrives.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate and used by every broadcast this service sends.
     */
    private LocalBroadcastManager localBroadcastManager;

    public static String getActionPrefix() { return PREFIX_ACTION; }


    /**
     * Create an Intent with Action {@link #ACTION_LOAD} and filename and maxAge extras.
     */
     static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent, so it is delivered to this service rather than resolved by action.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1579792498_37e3a1f2cc_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the playlist from the playlist file, subject to a maximum age.
     *
     * If the file is older than the max age the playlist will not be loaded and will return
     * null.  If max age is 0 or negative, the file will be loaded regardless of its age.
     *
     * @param filename - filename of playlist file.
     * @param maxAgeMillis - maximum age of the file in milliseconds.
     * @return the loaded playlist, or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // Stored in the field rather than a local so that onStartCommand and onDestroy can mark
        // this load cancelled.
        loader = new Playlist.PlaylistFile();

        Playlist playlist = null;

        if (loader != null) {
            try {
                // The time is taken before open, so the time spent reading the file does not count
                // toward its age.
                long now = System.currentTimeMillis();

                loader.open(this, filename);

                // On a cancelled load, the status is left as the caller set it; a failed one sets
                // ERROR_LOADING. Both return null.
                if (!loader.isCancelled() && !loader.isFailed()) {

                    // Example: with maxAgeMillis 86400000, a file stamped 2 hours ago has age
                    // 7200000 and loads as FRESH; one stamped 25 hours ago is STALE. A timestamp
                    // in the future gives a negative age, which is STALE unless the check is off.
                    long fileAge = now - loader.timestamp;

                    if ((maxAgeMillis <=0) ||
                            (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written; otherwise it parses the name stored by
     * writeStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES, MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREFS_PLAYLIST_STATUS)) {
                playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }


    /**
     * The playlist is static, so it is shared by every instance of this service in the process;
     * loads and expands replace it on success.
     */
    static void setCurrentPlaylist(Playlist playlist) {
            currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from write all lead to
     * ERROR_SAVING and an error broadcast. Success sets SAVED and sends ACTION_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces any earlier loader; while the status is SAVING, onDestroy leaves this
            // writer alone.
            loader = new Playlist.PlaylistFile(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * The system creates services through a no-argument constructor.
     */
    public Audioplayer_1579792498_37e3a1f2cc_PlaylistManager() {
        super(PREFIX_COMPONENT);
    }

    /**
     * These helpers read the persisted status, so they report the last status written even when
     * the caller is not this service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The persisted value is committed synchronously, so readStatus sees the new status as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        writeStatus(PREFS_PLAYLIST_STATUS, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, because every branch of onHandleIntent may
        // broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish. A load or expand that is still running or pending is
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()) ) {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may deliver a null intent when the service is restarted; such a call is
        // ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so isLoadingOrExpanding
                // reports the request at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A missing filename fails without touching any file; the error broadcast then has
                // no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation wins even if a playlist was read. The cancelled flag is never
                    // cleared once set, so every later load or expand in this service instance is
                    // reported as cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist == null) {

                        // The status extra carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The current playlist is set before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist originalPlaylist = getCurrentPlaylist();
                String playlistId = null;
                Playlist playlist = null;

                // With no current playlist there is nothing to expand; the error broadcast carries
                // neither a filename nor an id.
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = originalPlaylist.id;
                    // Each id must name a string-array resource; a missing extra gives 0, which
                    // getStringArray rejects by throwing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Example: with a null filename and the flag true, this is true and
                    // savePlaylist then reports ERROR_SAVING; only an empty filename turns saving
                    // off.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    // A cancel that arrived before the build stops here, with CANCELLED_EXPANDING
                    // and the original id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {

                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the original id and title, and the lines
                            // below copy the other metadata across.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                    originalPlaylist.title);
                            if (expander != null) {

                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = originalPlaylist.description;
                                expander.author = originalPlaylist.author;
                                expander.category = originalPlaylist.category;
                                expander.imageUrl = originalPlaylist.imageUrl;

                                // The four arrays are handed to the expander together, one group
                                // for each track.
                                playlist = expander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // This catches a cancel that arrived while the tracks were being built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, not the original one.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the original as the current one.
                            setCurrentPlaylist(playlist);

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs on the same worker thread after the expanded broadcast, so
                        // receivers get EXPANDED first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // This is reached when resources were unavailable or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current, which is the expanded one if an expand has
                // succeeded.
                Playlist checkedPlaylist = getCurrentPlaylist();

                savePlaylist(checkedPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel takes effect while the worker thread
        // is still busy.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    // loadPlaylist checks isCancelled after open returns, so a load cancelled here
                    // returns null.
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, which leads to onDestroy and its cancellation of any running
                // or pending tasks.
                stopSelf();
            }
        }
        // The superclass still queues the cancel intent; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra comes from the field, so every caller sets the failure status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Stores the enum name under the given key; it is called from setStatus on every status
     * change.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
