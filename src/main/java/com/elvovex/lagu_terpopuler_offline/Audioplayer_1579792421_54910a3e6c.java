/*
 * Supplies the first playlist's resource ids and playlist-service hooks to AudioplayerScreen, and
 * keeps the fields of the shown track. Its callback classes call the static helpers here in a set
 * order: resetTrackInfo clears the fields, the callback fills them, applyTrack turns them into
 * trackInfoText, and isTrackChanged lets the dialog show it.
 */
package com.elvovex.lagu_terpopuler_offline;

/**
 * The first playlist's screen. Its track info is the track's id, the file's title, artist and
 * album, and the item's image.
 */
public class Audioplayer_1579792421_54910a3e6c extends AudioplayerScreen {
    String errorMessage;
    int trackId;
    String title;
    String artist;
    String album;
    String albumId;
    String imageUrl;
    /**
     * Cleared by resetTrackInfo and set by the callbacks after applyTrack; isTrackInfoReady
     * returns it.
     */
    boolean isTrackChanged;

    public Audioplayer_1579792421_54910a3e6c() {
        super("1579792421", R.string.playlist_1579792421_title, R.array.playlist_1579792421_files,
                R.array.playlist_1579792421_titles, R.array.playlist_1579792421_descriptions,
                R.array.playlist_1579792421_track_types,
                Audioplayer_1579792421_54910a3e6c_PlaylistManager.getKeyPrefix(),
                Audioplayer_1579792421_54910a3e6c_PlaylistManager::createLoadIntent,
                Audioplayer_1579792421_54910a3e6c_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1579792421_54910a3e6c_PlaylistManager::setCurrentPlaylist);
    }

    @Override
    TrackResolver.ResultCallback resultCallback(AudioItem item) {
        return new Audioplayer_1579792421_54910a3e6c_TrackResultCallback(this, item);
    }

    @Override
    boolean isTrackInfoReady() {
        return isTrackChanged;
    }

    /**
     * A local file is handled by TrackInfoCallback with its tags, a stream by ItemInfoFallback,
     * and a null result by TrackInfoError.
     */
    static void handleTrackResult(Audioplayer_1579792421_54910a3e6c screen, AudioItem item,
                                  TrackResult result) {
        screen.showTrackResult(result,
                new Audioplayer_1579792421_54910a3e6c_TrackInfoCallback(screen, item),
                new Audioplayer_1579792421_54910a3e6c_ItemInfoFallback(screen, item),
                new Audioplayer_1579792421_54910a3e6c_TrackInfoError(screen));
    }

    static void resetTrackInfo(Audioplayer_1579792421_54910a3e6c screen) {
        // The chained assignment gives all five text fields the same "", leaving trackId
        // unchanged.
        screen.title = screen.artist = screen.album = screen.albumId = screen.imageUrl = "";
        screen.isTrackChanged = false;
    }

    static void applyTrack(Audioplayer_1579792421_54910a3e6c screen) {
        // The track id always appears, because String.valueOf never returns empty; for example, id
        // 0 gives "Track ID: 0" first. Empty fields are left out.
        screen.trackInfoText = infoText("Track ID", String.valueOf(screen.trackId),
                "Title", screen.title, "Artist", screen.artist, "Album", screen.album,
                "Album ID", screen.albumId, "Image", screen.imageUrl);
    }

    static void refreshPlaylist(Audioplayer_1579792421_54910a3e6c screen) {
        screen.showPlaylist();
    }
}
