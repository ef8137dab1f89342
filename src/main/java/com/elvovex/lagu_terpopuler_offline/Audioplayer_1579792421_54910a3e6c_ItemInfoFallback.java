/*
 * Sets the track info from the item alone when the result is a stream with no file to read tags
 * from, then shows the track-info dialog.
 */
package com.elvovex.lagu_terpopuler_offline;

final class Audioplayer_1579792421_54910a3e6c_ItemInfoFallback
    implements Runnable
{

    final Audioplayer_1579792421_54910a3e6c activity;
    final AudioItem item;

    Audioplayer_1579792421_54910a3e6c_ItemInfoFallback(Audioplayer_1579792421_54910a3e6c activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // This fallback takes the item's ID and image with empty title, artist, album and album
        // ID, the same as null track info.
        activity.removeDialog(AudioplayerScreen.DIALOG_PROGRESS);
        Audioplayer_1579792421_54910a3e6c.resetTrackInfo(activity);
        // Here the grid is redrawn before the fields are filled, whereas TrackInfoCallback redraws
        // it after.
        Audioplayer_1579792421_54910a3e6c.refreshPlaylist(activity);
        activity.trackId = item.trackId;
        activity.title = "";
        activity.artist = "";
        activity.album = "";
        activity.albumId = "";
        activity.imageUrl = item.imageUrl;
        Audioplayer_1579792421_54910a3e6c.applyTrack(activity);
        // Set after applyTrack, so the dialog about to be prepared sees both the new text and the
        // ready flag.
        activity.isTrackChanged = true;
        activity.showDialog(AudioplayerScreen.DIALOG_TRACK_INFO);
    }
}
