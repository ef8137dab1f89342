/*
 * Serves as the fallback handler that handleTrackResult gives showTrackResult. It fills the
 * screen's info fields from the item without any fetched track info.
 */
package com.elvovex.lagu_terpopuler_offline;

final class Audioplayer_1579792498_37e3a1f2cc_ItemInfoFallback
implements Runnable {
    final AudioItem item;
    final Audioplayer_1579792498_37e3a1f2cc activity;

    Audioplayer_1579792498_37e3a1f2cc_ItemInfoFallback(Audioplayer_1579792498_37e3a1f2cc activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback when no info is available. It fills only title and source and leaves the other
        // fields empty.
        this.activity.removeDialog(AudioplayerScreen.DIALOG_PROGRESS);
        // Reset and refresh happen before the fields are filled, so refreshPlaylist sees
        // trackInfoReady still false.
        Audioplayer_1579792498_37e3a1f2cc.resetTrackInfo(this.activity);
        Audioplayer_1579792498_37e3a1f2cc.refreshPlaylist(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        // For a playlist built by PlaylistExpander, source is the entry from the files array.
        this.activity.infoSource = this.item.source;
        Audioplayer_1579792498_37e3a1f2cc.applyTrack(this.activity);
        // Marked ready before the track-info dialog is shown, so the dialog sees filled fields.
        this.activity.trackInfoReady = true;
        this.activity.showDialog(AudioplayerScreen.DIALOG_TRACK_INFO);
    }
}
