/*
 * Sets up one playlist screen on AudioplayerScreen by passing its resource ids and
 * playlist-manager hooks to the superclass, and holds the info fields that its track-info handlers
 * fill. A lookup goes from resultCallback to handleTrackResult, which gives showTrackResult three
 * handlers: one for fetched info, one that uses only the item, and one error toast. Each info
 * handler calls resetTrackInfo, fills the fields, calls applyTrack to build trackInfoText and
 * raises infoDialogRequested, which isTrackInfoReady reports.
 */
package com.elvovex.lagu_terpopuler_offline;

/**
 * The second playlist's screen. Its track info is the item's title and description with the
 * file's artist, album and genre.
 */
public class Audioplayer_1579792461_39932f4b2a extends AudioplayerScreen {
    /**
     * Written only by the result callback's onError, and only for the no-source and file-not-found
     * codes.
     */
    String lastErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * False after resetTrackInfo; a handler raises it once trackInfoText has been rebuilt.
     */
    boolean infoDialogRequested;

    public Audioplayer_1579792461_39932f4b2a() {
        super("1579792461", R.string.playlist_1579792461_title, R.array.playlist_1579792461_files,
                R.array.playlist_1579792461_titles, R.array.playlist_1579792461_descriptions,
                R.array.playlist_1579792461_track_types,
                Audioplayer_1579792461_39932f4b2a_PlaylistManager.getPackagePrefix(),
                Audioplayer_1579792461_39932f4b2a_PlaylistManager::createLoadIntent,
                Audioplayer_1579792461_39932f4b2a_PlaylistManager::getSharedPlaylist,
                Audioplayer_1579792461_39932f4b2a_PlaylistManager::setSharedPlaylist);
    }

    /**
     * A new callback for each request ties the result to the item it was asked for.
     */
    @Override
    TrackResolver.ResultCallback resultCallback(AudioItem item) {
        return new Audioplayer_1579792461_39932f4b2a_TrackResultCallback(this, item);
    }

    @Override
    boolean isTrackInfoReady() {
        return infoDialogRequested;
    }

    static void handleTrackResult(Audioplayer_1579792461_39932f4b2a screen, AudioItem item,
                                  TrackResult result) {
        screen.showTrackResult(result,
                new Audioplayer_1579792461_39932f4b2a_TrackInfoCallback(screen, item),
                new Audioplayer_1579792461_39932f4b2a_ItemInfoFallback(screen, item),
                new Audioplayer_1579792461_39932f4b2a_TrackInfoError(screen));
    }

    /**
     * Sets all six fields to empty strings, not null, and lowers the ready flag, so nothing from
     * the previous track is shown.
     */
    static void resetTrackInfo(Audioplayer_1579792461_39932f4b2a screen) {
        screen.infoTitle = screen.infoArtist = screen.infoAlbum = screen.infoGenre = "";
        screen.infoComment = screen.infoDescription = "";
        screen.infoDialogRequested = false;
    }

    /**
     * Builds trackInfoText from the fields as they stand at call time, so it must come after they
     * are filled. Labels and values alternate in the argument list.
     */
    static void applyTrack(Audioplayer_1579792461_39932f4b2a screen) {
        screen.trackInfoText = infoText("Title", screen.infoTitle, "Artist", screen.infoArtist,
                "Album", screen.infoAlbum, "Genre", screen.infoGenre,
                "Comment", screen.infoComment, "Description", screen.infoDescription);
    }

    static void refreshPlaylist(Audioplayer_1579792461_39932f4b2a screen) {
        screen.showPlaylist();
    }
}
