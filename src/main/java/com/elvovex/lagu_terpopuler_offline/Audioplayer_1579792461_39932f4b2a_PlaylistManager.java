/*
 * Runs a background service that loads, expands and saves one playlist at a time on its worker
 * thread, and reports each outcome by in-process broadcast. The working playlist sits in a static
 * field that outlives each service instance. A load or an expand stores its result there, and
 * expand and save read from it, so a load or setSharedPlaylist must come first. Each step records
 * its status in a volatile field and in SharedPreferences, so other components can poll it through
 * readStatus and the is* helpers. A cancel request is handled on the main thread before it is
 * queued, and it marks the current loader or expander cancelled so the worker can stop.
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

public class Audioplayer_1579792461_39932f4b2a_PlaylistManager
extends IntentService {
    /**
     * Last value passed to setStatus, and the status reported in broadcast extras. It is volatile
     * because onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Used both for reading (loadPlaylist) and for writing (savePlaylist), which is why onDestroy
     * checks the status before cancelling it.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by ACTION_CANCEL and never reset, so any load or expand still handled by the same
     * instance afterwards reports itself as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so that a playlist loaded by one service instance is still there for a later expand
     * or save request, even after the service has stopped between them.
     */
    private static Playlist sharedPlaylist;
    private static final String PACKAGE_PREFIX = "com.elvovex.lagu_terpopuler_offline.Audioplayer_1579792461_39932f4b2a.PlaylistManager.";
    public static final String ACTION_LOAD = "com.elvovex.lagu_terpopuler_offline.Audioplayer_1579792461_39932f4b2a.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.elvovex.lagu_terpopuler_offline.Audioplayer_1579792461_39932f4b2a.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.elvovex.lagu_terpopuler_offline.Audioplayer_1579792461_39932f4b2a.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.elvovex.lagu_terpopuler_offline.Audioplayer_1579792461_39932f4b2a.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.elvovex.lagu_terpopuler_offline.Audioplayer_1579792461_39932f4b2a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elvovex.lagu_terpopuler_offline.Audioplayer_1579792461_39932f4b2a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.elvovex.lagu_terpopuler_offline.Audioplayer_1579792461_39932f4b2a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.elvovex.lagu_terpopuler_offline.Audioplayer_1579792461_39932f4b2a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.elvovex.lagu_terpopuler_offline.Audioplayer_1579792461_39932f4b2a.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Name of the preferences file; PREF_STATUS is the key under which the enum name is stored.
     */
    private static final String PREFS_STATUS = "com.elvovex.lagu_terpopuler_offline.Audioplayer_1579792461_39932f4b2a.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String EMPTY_STRING = "";

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    public Audioplayer_1579792461_39932f4b2a_PlaylistManager() {
        super("Audioplayer_1579792461_39932f4b2a_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, not in the constructor, because the service has no usable Context until
        // onCreate; these broadcasts reach receivers in this process only.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running write is left alone so the file is not cut off mid-save; a pending or running
        // read or expansion is cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent iIntent, int iFlags, int iStartId) {
        if (iIntent != null && ACTION_CANCEL.equals(iIntent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(iIntent, iFlags, iStartId);
    }

    @Override
    protected void onHandleIntent(Intent iIntent) {
        String fileName;
        if (iIntent != null) {
            String action = iIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                fileName = iIntent.getStringExtra(EXTRA_FILENAME);
                // With the extra absent the limit is 86400000 ms, that is 24 hours;
                // createLoadIntent passes 0, which accepts any age.
                long maxAgeMillis = iIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName != null && !EMPTY_STRING.equals(fileName)) {
                    Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation wins over the result: even a playlist that loaded is dropped.
                    // The expander can be non-null here from an earlier expand handled by this
                    // same instance.
                    if (this.cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                        return;
                    }
                    // A null playlist means stale, not found or failed. A cancelled loader was
                    // already caught above. The playlist is stored in sharedPlaylist before the
                    // broadcast, so receivers can fetch it with getSharedPlaylist.
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    } else {
                        // EXTRA_STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                } else {
                    // A missing or empty file name fails at once; with a null name the error
                    // broadcast carries no EXTRA_FILENAME.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = sharedPlaylist;
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // All four extras must name existing string-array resources; an absent extra gives
                // 0, and getStringArray cannot resolve id 0.
                int filesResId = iIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = iIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = iIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = iIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                fileName = iIntent.getStringExtra(EXTRA_FILENAME);
                // An empty name turns saving off. A null name passes this test, and savePlaylist
                // then rejects it with ERROR_SAVING.
                boolean saveAfterExpand = !EMPTY_STRING.equals(fileName) && iIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist != null ? playlist.id : null);
                    return;
                } else if (playlist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander starts from the shared playlist's id and title and copies
                        // its other metadata, so the expanded playlist keeps the same id.
                        // addTracks takes the four resource arrays, and build produces the result.
                        this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.playlistExpander != null) {
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.playlistExpander.description = playlist.description;
                            this.playlistExpander.category = playlist.category;
                            this.playlistExpander.author = playlist.author;
                            this.playlistExpander.version = playlist.version;
                            expandedPlaylist = this.playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked before the result: an expander cancelled during build reports
                // CANCELLED_EXPANDING even when a playlist was produced.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first; then sharedPlaylist is replaced, so a later
                    // ACTION_SAVE writes the expanded version.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpand) {
                        // savePlaylist overwrites the EXPANDED status with SAVING and then SAVED
                        // or ERROR_SAVING, and sends its own broadcast.
                        this.savePlaylist(expandedPlaylist, fileName);
                        return;
                    }
                    return;
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
            }
            if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Writes whatever sharedPlaylist holds now; a null playlist or a missing name ends
                // in ERROR_SAVING.
                this.savePlaylist(sharedPlaylist, iIntent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            // Cancellation is handled in onStartCommand.
            if (ACTION_CANCEL.equals(action)) return;
        }
    }

    /**
     * Returns a playlist only when the stored copy is fresh, and sets the status for each outcome.
     * The loader is kept in a field so that a cancel arriving on the main thread can reach it
     * while open runs.
     */
    private Playlist loadPlaylist(String iFileName, long iMaxAge) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistFile();
        if (this.playlistLoader != null) {
            try {
                // The time is read before open, so the time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                this.playlistLoader.open(this, iFileName);
                if (this.playlistLoader.isFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled read returns null and leaves the status at LOADING; the caller sees
                // isCancelled and sets CANCELLED_LOADING.
                if (this.playlistLoader.isCancelled() || this.playlistLoader.isFailed()) return playlist;
                long playlistAge = now - this.playlistLoader.timestamp;
                // A non-positive max age accepts a stored playlist of any age.
                if (iMaxAge <= 0 || playlistAge >= 0 && playlistAge <= iMaxAge) {
                    playlist = this.playlistLoader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist before the caller broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                this.setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            catch (FileNotFoundException ignored) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException e) {
                e.printStackTrace();
                // The method falls through and returns null; the caller then sends
                // BROADCAST_PLAYLIST_NOT_LOADED with ERROR_LOADING.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Breaking out of the labelled block sends a write failure to the same error path as invalid
     * arguments, so every unsuccessful call ends with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist iPlaylist, String iFileName) {
        block2 : {
            if (iPlaylist != null && iFileName != null && !EMPTY_STRING.equals(iFileName)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Replaces any reader in the field. While the status is SAVING, onDestroy does not
                // cancel this writer.
                this.playlistLoader = new Playlist.PlaylistFile(iPlaylist);
                if (this.playlistLoader == null) return;
                try {
                    this.playlistLoader.write(this, iFileName);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(iFileName);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    break block2;
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(iFileName, null);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist iPlaylist) {
        sharedPlaylist = iPlaylist;
    }

    /**
     * Reads the persisted status, so any component with a ContextWrapper can call it, and the
     * answer is the last status written even after the service has ended. EXPANDING counts as
     * loading.
     */
    static boolean isLoading(ContextWrapper iContextWrapper) {
        PlaylistStatus status = Audioplayer_1579792461_39932f4b2a_PlaylistManager.readStatus(iContextWrapper);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSaving(ContextWrapper iContextWrapper) {
        // EXPANDING also counts as saving, so while a playlist expands both isLoading and isSaving
        // return true.
        PlaylistStatus status = Audioplayer_1579792461_39932f4b2a_PlaylistManager.readStatus(iContextWrapper);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isExpanding(ContextWrapper iContextWrapper) {
        return PlaylistStatus.EXPANDING == Audioplayer_1579792461_39932f4b2a_PlaylistManager.readStatus(iContextWrapper);
    }

    static PlaylistStatus readStatus(ContextWrapper iContextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // UNKNOWN is returned when no status has been stored yet. valueOf throws
        // IllegalArgumentException if the stored text is not a PlaylistStatus name.
        SharedPreferences preferences = iContextWrapper.getSharedPreferences(Audioplayer_1579792461_39932f4b2a_PlaylistManager.PREFS_STATUS, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void setStatus(PlaylistStatus iStatus) {
        // The field is set first so that the broadcast helpers read the new value. commit writes
        // synchronously, so the status is on disk before the broadcast that usually follows, and a
        // receiver that calls readStatus sees it.
        this.status = iStatus;
        this.saveStatus(PREF_STATUS, iStatus);
    }

    private void saveStatus(String iPref, PlaylistStatus iStatus) {
        SharedPreferences preferences = this.getSharedPreferences(PREFS_STATUS, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(iPref, iStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String iFileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, iFileName);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * EXTRA_STATUS tells receivers which failure happened, for example CANCELLED_LOADING versus
     * ERROR_LOADING; the file name and playlist id are added only when known.
     */
    private void broadcastError(String iFileName, String iPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (iFileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, iFileName);
        }
        if (iPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, iPlaylistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Builds an explicit load request with a max age of 0, so any stored playlist is accepted
     * whatever its age; the caller still has to start the service with it.
     */
    static Intent createLoadIntent(Context iContext, String iFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, iContext, Audioplayer_1579792461_39932f4b2a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, iFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

}
