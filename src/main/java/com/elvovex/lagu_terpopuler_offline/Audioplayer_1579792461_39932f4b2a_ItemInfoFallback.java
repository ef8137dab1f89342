/*
 * Serves as the fallback handler that handleTrackResult passes to showTrackResult, and fills the
 * screen's info fields from the item alone.
 */
package com.elvovex.lagu_terpopuler_offline;

/**
 * Shows the info dialog with only the item's title and description, the same fields the listener
 * path sets when track info is null.
 */
final class Audioplayer_1579792461_39932f4b2a_ItemInfoFallback
implements Runnable {
    final Audioplayer_1579792461_39932f4b2a audioplayer;
    final AudioItem item;

    Audioplayer_1579792461_39932f4b2a_ItemInfoFallback(Audioplayer_1579792461_39932f4b2a activity, AudioItem audioItem) {
        this.audioplayer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(AudioplayerScreen.DIALOG_PROGRESS);
        // Reset and refresh come before the fields are filled here, so refreshPlaylist runs while
        // infoDialogRequested is still false from the reset.
        Audioplayer_1579792461_39932f4b2a.resetTrackInfo(this.audioplayer);
        Audioplayer_1579792461_39932f4b2a.refreshPlaylist(this.audioplayer);
        this.audioplayer.infoTitle = this.item.title;
        this.audioplayer.infoArtist = "";
        this.audioplayer.infoAlbum = "";
        this.audioplayer.infoGenre = "";
        this.audioplayer.infoComment = "";
        this.audioplayer.infoDescription = this.item.description;
        Audioplayer_1579792461_39932f4b2a.applyTrack(this.audioplayer);
        // Raised only after applyTrack, so on this path isTrackInfoReady does not turn true before
        // trackInfoText has been rebuilt.
        this.audioplayer.infoDialogRequested = true;
        this.audioplayer.showDialog(AudioplayerScreen.DIALOG_TRACK_INFO);
    }
}
