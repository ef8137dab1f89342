/*
 * Shared base activity for the player screens. Each subclass passes its playlist number, resource
 * ids and playlist-service hooks to the constructor. onCreate registers for the service's
 * broadcasts and asks it to load the playlist file. If the file is not there, the screen expands
 * the playlist from its arrays and saves it, and a load or an expand shows the grid. Tapping a
 * track shows the progress dialog and starts TrackResolver. The subclass's callbacks then use
 * showTrackResult to fill trackInfoText, remove the progress dialog and show the track-info
 * dialog.
 */
package com.elvovex.lagu_terpopuler_offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * What the three audio-player screens share: a grid of their playlist's tracks, loaded through
 * the screen's playlist service (expanded from the screen's arrays and saved when there is no
 * saved file yet), and a track's info, shown in the track-info dialog after the progress one.
 */
abstract class AudioplayerScreen extends Activity {
    /**
     * Ids passed to showDialog and removeDialog by this class and by the subclasses' callbacks.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    /** The grid's columns; ColumnGridLayoutManager adds some where the grid is wider. */
    private static final int SPAN_COUNT = 2;
    /**
     * Key prefix of the extras in the EXPAND request sent to the playlist service.
     */
    private static final String EXTRA = "com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.";

    private final String playlistId;
    private final String fileName;
    private final int titleId;
    private final int filesId;
    private final int titlesId;
    private final int descriptionsId;
    private final int trackTypesId;
    private final String servicePrefix;
    private final BiFunction<Context, String, Intent> loadIntent;
    /**
     * Reads the playlist service's current playlist; showPlaylist expects it to be set already.
     */
    final Supplier<Playlist> currentPlaylist;
    private final Consumer<Playlist> setCurrentPlaylist;

    /** The track-info dialog's text, made by the screen's applyTrack. */
    String trackInfoText = "";
    RecyclerView grid;

    /**
     * NOT_LOADED asks the service to expand the playlist; LOADED and EXPANDED both just redraw the
     * grid.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((servicePrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist();
            }
        }
    };

    /**
     * @param number the screen's number, which names its playlist and the playlist's file.
     * @param servicePrefix the prefix of the playlist service's actions and broadcasts.
     */
    AudioplayerScreen(String number, int titleId, int filesId, int titlesId, int descriptionsId,
                      int trackTypesId, String servicePrefix,
                      BiFunction<Context, String, Intent> loadIntent,
                      Supplier<Playlist> currentPlaylist, Consumer<Playlist> setCurrentPlaylist) {
        // For example, number "1579792421" gives playlist id "playlist_1579792421" and file
        // "playlist_1579792421.json".
        this.playlistId = "playlist_" + number;
        this.fileName = "playlist_" + number + ".json";
        this.titleId = titleId;
        this.filesId = filesId;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.trackTypesId = trackTypesId;
        this.servicePrefix = servicePrefix;
        this.loadIntent = loadIntent;
        this.currentPlaylist = currentPlaylist;
        this.setCurrentPlaylist = setCurrentPlaylist;
    }

    /** The screen's TrackResultCallback, which hands the resolved track to its handleTrackResult. */
    abstract TrackResolver.ResultCallback resultCallback(AudioItem item);

    /** The screen's ready flag: the track-info dialog shows its text only once it is set. */
    abstract boolean isTrackInfoReady();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
        setContentView(grid);
        // The receiver is registered before the load starts, so that the reply cannot come before
        // the receiver is listening.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction(servicePrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(servicePrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(servicePrefix + "broadcast.PLAYLIST_EXPANDED");
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The load intent comes from the subclass's createLoadIntent, which is given the playlist
        // file name.
        startService(loadIntent.apply(this, fileName));
    }

    @Override
    protected void onDestroy() {
        // Unregistering lets the screen be freed and stops broadcasts from reaching a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Asks the service to build the playlist from the screen's arrays, and to save it, so that
     * the next start loads it.
     */
    private void expandPlaylist() {
        // Sets up a new, empty playlist with the screen's title before the service fills it.
        setCurrentPlaylist.accept(new Playlist(playlistId, getString(titleId)));
        // Addressed to the service that createLoadIntent names.
        Intent expand = new Intent(servicePrefix + "action.EXPAND")
                .setComponent(loadIntent.apply(this, fileName).getComponent())
                .putExtra(EXTRA + "FILES_RES_ID", filesId)
                .putExtra(EXTRA + "TITLES_RES_ID", titlesId)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptionsId)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackTypesId)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", fileName);
        startService(expand);
    }

    /** Rebinds the grid to the current playlist's tracks. */
    void showPlaylist() {
        // A new adapter on each call binds the latest track list.
        grid.setAdapter(new TrackAdapter(currentPlaylist.get().tracks));
    }

    private void onTrackClicked(AudioItem item) {
        // Shown before resolving; every outcome callback starts by removing it.
        showDialog(DIALOG_PROGRESS);
        TrackResolver.resolve(this, item.source, resultCallback(item));
    }

    /**
     * No result runs noInfo; a remote stream runs streamInfo; a local file's tags are read off the
     * main thread and handed to fileInfo on it.
     */
    void showTrackResult(TrackResult result, TrackInfoListener fileInfo, Runnable streamInfo,
                         Runnable noInfo) {
        if (result == null) {
            noInfo.run();
        } else if (result.file == null) {
            streamInfo.run();
        } else {
            // Made on the calling thread but bound to the main looper, so fileInfo always runs on
            // the main thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                // Reading the tags can touch the disk, so it is kept off the main thread.
                TrackInfo info = TrackInfo.read(result.file.getPath());
                mainHandler.post(() -> fileInfo.onTrackInfo(info));
            }).start();
        }
    }

    /** Joins "label: value" lines, leaving out empty values. */
    static String infoText(String... labelsAndValues) {
        StringBuilder text = new StringBuilder();
        // Takes the arguments in pairs and needs an even count. For example,
        // ("Title","A","Artist","","Album","B") gives "Title: A\nAlbum: B".
        for (int i = 0; i < labelsAndValues.length; i += 2) {
            String value = labelsAndValues[i + 1];
            if (value != null && !value.isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(labelsAndValues[i])
                        .append(": ").append(value);
            }
        }
        return text.toString();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Made once and then reused until removeDialog, which is why the callbacks remove it
        // before it is shown again.
        if (id == DIALOG_PROGRESS) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        if (id == DIALOG_TRACK_INFO) {
            // Made with a message, so that the one set in onPrepareDialog is shown.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage("")
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog, so a reused dialog shows the current text, or "" while the
        // screen's ready flag is false.
        if (id == DIALOG_TRACK_INFO) {
            ((AlertDialog) dialog).setMessage(isTrackInfoReady() ? trackInfoText : "");
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<AudioItem> tracks;

        TrackAdapter(List<AudioItem> tracks) {
            this.tracks = tracks;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // ViewHolder is abstract, so an empty anonymous subclass is made around a plain
            // TextView.
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title + "\n" + item.description);
            // The listener is set again on every bind, so a recycled view opens the track now at
            // its position.
            holder.itemView.setOnClickListener(view -> onTrackClicked(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
