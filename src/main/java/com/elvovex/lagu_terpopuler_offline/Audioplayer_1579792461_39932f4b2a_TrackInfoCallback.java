/*
 * Serves as the listener that handleTrackResult passes to showTrackResult for fetched track info.
 * It clears the screen's fields, fills them from the item and from trackInfo, rebuilds
 * trackInfoText and redraws the playlist, and then shows the info dialog.
 */
package com.elvovex.lagu_terpopuler_offline;

/**
 * Fills the info fields for item from the fetched track info, then shows the track-info dialog in
 * place of the progress dialog.
 */
final class Audioplayer_1579792461_39932f4b2a_TrackInfoCallback
implements TrackInfoListener {
    final Audioplayer_1579792461_39932f4b2a audioplayer;
    final AudioItem item;

    Audioplayer_1579792461_39932f4b2a_TrackInfoCallback(Audioplayer_1579792461_39932f4b2a activity, AudioItem audioItem) {
        this.audioplayer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audioplayer.removeDialog(AudioplayerScreen.DIALOG_PROGRESS);
        // Resetting lowers the ready flag before any field changes.
        Audioplayer_1579792461_39932f4b2a.resetTrackInfo(this.audioplayer);
        this.audioplayer.infoTitle = this.item.title;
        // A null trackInfo leaves artist, album and genre empty rather than null. Title and
        // description always come from the item.
        if (trackInfo != null) {
            // Values are copied as they are, so a null artist, album or genre inside a non-null
            // trackInfo stays null in the field.
            this.audioplayer.infoArtist = trackInfo.artist;
            this.audioplayer.infoAlbum = trackInfo.album;
            this.audioplayer.infoGenre = trackInfo.genre;
        } else {
            this.audioplayer.infoArtist = "";
            this.audioplayer.infoAlbum = "";
            this.audioplayer.infoGenre = "";
        }
        // The comment field stays empty even when trackInfo is present, because only artist, album
        // and genre are taken from it.
        this.audioplayer.infoComment = "";
        this.audioplayer.infoDescription = this.item.description;
        Audioplayer_1579792461_39932f4b2a.applyTrack(this.audioplayer);
        // Set before the track-info dialog is shown. Here refreshPlaylist runs after the fields are
        // filled, while in the Runnable fallback it runs before.
        this.audioplayer.infoDialogRequested = true;
        Audioplayer_1579792461_39932f4b2a.refreshPlaylist(this.audioplayer);
        this.audioplayer.showDialog(AudioplayerScreen.DIALOG_TRACK_INFO);
    }
}
