/*
 * Sets up one playlist screen on AudioplayerScreen with its resource ids and playlist-manager
 * hooks, and holds the info fields that its track-info handlers fill. resultCallback starts the
 * path to handleTrackResult, which gives showTrackResult a fetched-info listener, an item-only
 * fallback and an error toast. The info handlers call resetTrackInfo, fill the fields, call
 * applyTrack and then raise trackInfoReady. Here the last field shown is the item's source, not
 * its description.
 */
package com.elvovex.lagu_terpopuler_offline;

/**
 * The third playlist's screen. Its track info is the item's title and source with the file's
 * artist, album and genre.
 */
public class Audioplayer_1579792498_37e3a1f2cc extends AudioplayerScreen {
    /**
     * Written only by the result callback's onError, and only for the no-source and file-not-found
     * codes.
     */
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoSource;
    /**
     * Reported by isTrackInfoReady; it is false after resetTrackInfo and true once a handler has
     * rebuilt trackInfoText.
     */
    boolean trackInfoReady;

    public Audioplayer_1579792498_37e3a1f2cc() {
        super("1579792498", R.string.playlist_1579792498_title, R.array.playlist_1579792498_files,
                R.array.playlist_1579792498_titles, R.array.playlist_1579792498_descriptions,
                R.array.playlist_1579792498_track_types,
                Audioplayer_1579792498_37e3a1f2cc_PlaylistManager.getActionPrefix(),
                Audioplayer_1579792498_37e3a1f2cc_PlaylistManager::createLoadIntent,
                Audioplayer_1579792498_37e3a1f2cc_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1579792498_37e3a1f2cc_PlaylistManager::setCurrentPlaylist);
    }

    /**
     * Each request gets its own callback holding this screen and the item.
     */
    @Override
    TrackResolver.ResultCallback resultCallback(AudioItem item) {
        return new Audioplayer_1579792498_37e3a1f2cc_TrackResultCallback(this, item);
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoReady;
    }

    static void handleTrackResult(Audioplayer_1579792498_37e3a1f2cc screen, AudioItem item,
                                  TrackResult result) {
        screen.showTrackResult(result,
                new Audioplayer_1579792498_37e3a1f2cc_TrackInfoCallback(screen, item),
                new Audioplayer_1579792498_37e3a1f2cc_ItemInfoFallback(screen, item),
                new Audioplayer_1579792498_37e3a1f2cc_TrackInfoError(screen));
    }

    /**
     * Sets every field to an empty string, not null, and lowers the ready flag.
     */
    static void resetTrackInfo(Audioplayer_1579792498_37e3a1f2cc screen) {
        screen.infoTitle = screen.infoArtist = screen.infoAlbum = screen.infoGenre = "";
        screen.infoComment = screen.infoSource = "";
        screen.trackInfoReady = false;
    }

    /**
     * Builds trackInfoText from the current field values as label and value pairs, so it must run
     * after the fields are filled.
     */
    static void applyTrack(Audioplayer_1579792498_37e3a1f2cc screen) {
        screen.trackInfoText = infoText("Title", screen.infoTitle, "Artist", screen.infoArtist,
                "Album", screen.infoAlbum, "Genre", screen.infoGenre,
                "Comment", screen.infoComment, "Source", screen.infoSource);
    }

    static void refreshPlaylist(Audioplayer_1579792498_37e3a1f2cc screen) {
        screen.showPlaylist();
    }
}
