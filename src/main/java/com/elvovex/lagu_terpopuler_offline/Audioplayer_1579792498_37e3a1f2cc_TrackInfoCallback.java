/*
 * Serves as the listener that handleTrackResult gives showTrackResult. It rebuilds the screen's
 * info from the item and the fetched trackInfo, redraws the playlist and shows the info dialog.
 */
package com.elvovex.lagu_terpopuler_offline;

final class Audioplayer_1579792498_37e3a1f2cc_TrackInfoCallback
implements TrackInfoListener {
    final AudioItem item;
    final Audioplayer_1579792498_37e3a1f2cc activity;

    Audioplayer_1579792498_37e3a1f2cc_TrackInfoCallback(Audioplayer_1579792498_37e3a1f2cc activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog goes first, before any state changes.
        this.activity.removeDialog(AudioplayerScreen.DIALOG_PROGRESS);
        // Reset first so no field from a previously shown track survives.
        Audioplayer_1579792498_37e3a1f2cc.resetTrackInfo(this.activity);
        this.activity.infoTitle = this.item.title;
        if (trackInfo != null) {
            // Copied unchanged, so a null field inside a non-null trackInfo stays null.
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        // The comment field is always empty here; trackInfo supplies only artist, album and genre.
        this.activity.infoComment = "";
        this.activity.infoSource = this.item.source;
        Audioplayer_1579792498_37e3a1f2cc.applyTrack(this.activity);
        // Marked ready before the refresh and the track-info dialog, so both see complete info.
        this.activity.trackInfoReady = true;
        Audioplayer_1579792498_37e3a1f2cc.refreshPlaylist(this.activity);
        this.activity.showDialog(AudioplayerScreen.DIALOG_TRACK_INFO);
    }
}
