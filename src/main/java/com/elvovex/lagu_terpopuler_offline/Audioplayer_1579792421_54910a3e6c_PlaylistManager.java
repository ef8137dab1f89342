/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result through local broadcasts. Each step also stores a PlaylistStatus in
 * private shared preferences, so other components can poll progress without binding. A load reads
 * a Playlist.PlaylistFile and keeps the result in the static currentPlaylist. An expand builds a
 * new playlist from currentPlaylist plus string-array resources named in the intent, then may save
 * it; a save writes currentPlaylist to a file. Cancel requests skip the queue: onStartCommand
 * flags the file or expander in flight, and the worker checks those flags after each step.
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

public class Audioplayer_1579792421_54910a3e6c_PlaylistManager
        extends IntentService {
    /**
     * Set on the main thread in onStartCommand and read on the worker, hence volatile. It is only
     * ever set to true, so any later request handled by this same instance also sees it.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the loaded or expanded playlist outlives this service instance and can be read by
     * code that never started it. Load, expand and setCurrentPlaylist each replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value written under STATUS; the broadcasts send it as their STATUS extra,
     * and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this object
     * CANCELLED while the worker may still be using it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Sends a max age of 0, which turns off the staleness check in loadPlaylist; a LOAD intent
     * without that extra falls back to 86400000 ms (one day) in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.elvovex.lagu_terpopuler_offline.Audioplayer_1579792421_54910a3e6c.PlaylistManager.action.LOAD", null, context, Audioplayer_1579792421_54910a3e6c_PlaylistManager.class);
        intent.putExtra("com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is cancelled, failed, stale, missing or unreadable. For a cancelled
     * file the status is left as the caller set it (LOADING); a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (this.playlistFile != null) {
            try {
                // Taken before open, so time spent reading the file does not count toward its age.
                long now = System.currentTimeMillis();
                this.playlistFile.open(this, fileName);
                if (this.playlistFile.isFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
                if (this.playlistFile.isCancelled() || this.playlistFile.isFailed()) return playlist;
                // Example: a file stamped 2000 ms ago with a max age of 1000 ms gives STALE. A
                // negative age, from a timestamp later than now, is stale too. A max age of 0 or
                // less skips the check entirely.
                long age = now - this.playlistFile.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = this.playlistFile.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the new playlist here, before onHandleIntent publishes
                // it to currentPlaylist and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException fileNotFoundException) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist and then broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * name, or an IOException during the write all fall through to ERROR_SAVING and an error
     * broadcast, whose file name may be null.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile != null) {
                try {
                    this.playlistFile.write(this, fileName);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(fileName);
                    return;
                }
                catch (IOException iOException) {
                    iOException.printStackTrace();
                }
            } else {
                return;
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * Updates the in-memory field and the shared preference together, so this instance's
     * broadcasts and other components polling loadStatus agree.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        this.saveStatus("STATUS", playlistStatus);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.elvovex.lagu_terpopuler_offline.Audioplayer_1579792421_54910a3e6c.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so a loadStatus call made right after returns the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * The preferences file name used by saveStatus and loadStatus, followed by a dot.
     */
    public static String getKeyPrefix() {
        return "com.elvovex.lagu_terpopuler_offline.Audioplayer_1579792421_54910a3e6c.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1579792421_54910a3e6c_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise it converts the stored enum
     * name back with valueOf; saveStatus always stores name(), so the two round-trip.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.elvovex.lagu_terpopuler_offline.Audioplayer_1579792421_54910a3e6c.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = loadStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = loadStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * The file name and playlist id extras are added only when non-null; the STATUS extra holds
     * whatever setStatus set last, such as ERROR_SAVING or CANCELLED_LOADING.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.elvovex.lagu_terpopuler_offline.Audioplayer_1579792421_54910a3e6c.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.elvovex.lagu_terpopuler_offline.Audioplayer_1579792421_54910a3e6c.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    public Audioplayer_1579792421_54910a3e6c_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1579792421_54910a3e6c_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast method can rely on
        // broadcastManager being set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService calls onStartCommand on the main thread before it queues the intent.
        // Handling CANCEL here lets it reach the task already running, instead of waiting behind
        // it in the queue.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.elvovex.lagu_terpopuler_offline.Audioplayer_1579792421_54910a3e6c.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy. The CANCEL intent is still
                // passed to super, and onHandleIntent ignores it.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.elvovex.lagu_terpopuler_offline.Audioplayer_1579792421_54910a3e6c.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the file name is checked, so isLoadingOrExpanding
                // reports true even for a request that fails at once on an empty name.
                this.setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                    // Checked before the null test on playlist, so a cancelled load is reported as
                    // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED. Cancellation can come
                    // from onStartCommand, from onDestroy, or from the file itself.
                    if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                        return;
                    }
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.elvovex.lagu_terpopuler_offline.Audioplayer_1579792421_54910a3e6c.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Published before the broadcast, so receivers of PLAYLIST_LOADED can
                        // fetch the playlist with getCurrentPlaylist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                        return;
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.elvovex.lagu_terpopuler_offline.Audioplayer_1579792421_54910a3e6c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Carries the reason loadPlaylist left in status, such as NOT_FOUND, STALE
                        // or ERROR_LOADING.
                        notLoadedIntent.putExtra("com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
                return;
            }
            // Expansion needs a playlist already in currentPlaylist. Without one it ends at the
            // bottom of this branch with ERROR_EXPANDING and no playlist id.
            if ("com.elvovex.lagu_terpopuler_offline.Audioplayer_1579792421_54910a3e6c.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    // Captured up front so the cancel and error broadcasts below can name the
                    // source playlist.
                    String playlistId = sourcePlaylist.id;
                    // The four resource ids default to 0 when the extra is absent; each one is
                    // passed straight to getStringArray.
                    int filesResId = intent.getIntExtra("com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.FILENAME");
                    Playlist playlist = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander starts from the source playlist's id and title, and the
                            // assignments below copy the rest of its metadata before the tracks
                            // are added.
                            this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.playlistExpander.description = sourcePlaylist.description;
                                this.playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                this.playlistExpander.author = sourcePlaylist.author;
                                this.playlistExpander.category = sourcePlaylist.category;
                                // addTracks takes the four parallel arrays (files, titles,
                                // descriptions, track types), and build returns the new Playlist.
                                playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during addTracks or build shows up only on the expander, so it is
                    // checked before any result is used.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, and is called before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.elvovex.lagu_terpopuler_offline.Audioplayer_1579792421_54910a3e6c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        // Replaced after the AudioService callback but before the broadcast, so
                        // PLAYLIST_EXPANDED receivers see the expanded playlist.
                        currentPlaylist = playlist;
                        expandedIntent.putExtra("com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                        boolean saveAfterExpanding = false;
                        // Saves only when SAVE_AFTER_EXPANDING is true and the name is not empty.
                        // A null name passes this test, and savePlaylist then reports
                        // ERROR_SAVING.
                        if (!"".equals(fileName)) {
                            if (intent.getBooleanExtra("com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                                saveAfterExpanding = true;
                            }
                        }
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, fileName);
                        }
                        return;
                    }
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            if ("com.elvovex.lagu_terpopuler_offline.Audioplayer_1579792421_54910a3e6c.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself. A null currentPlaylist or file name ends
                // in ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(currentPlaylist, intent.getStringExtra("com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.FILENAME"));
                return;
            }
            // cancel requests are handled in onStartCommand
        }
    }

    @Override
    public void onDestroy() {
        // A pending or running file read is marked CANCELLED so the worker stops. A save in
        // progress is left alone so the write is not interrupted. A running or pending expander is
        // cancelled in every case.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isRunning() || this.playlistFile.isPending())) {
            this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
}
