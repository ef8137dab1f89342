/*
 * Receives the tags of a local file on the main thread and fills the screen's track fields from
 * them and from the item, then shows the track-info dialog with the text built from them.
 */
package com.elvovex.lagu_terpopuler_offline;

final class Audioplayer_1579792421_54910a3e6c_TrackInfoCallback implements TrackInfoListener
{

    final AudioItem item;
    final Audioplayer_1579792421_54910a3e6c activity;

    Audioplayer_1579792421_54910a3e6c_TrackInfoCallback(Audioplayer_1579792421_54910a3e6c activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The progress dialog is removed before the fields change, and the track-info dialog is
        // shown only after they are all set.
        activity.removeDialog(AudioplayerScreen.DIALOG_PROGRESS);
        Audioplayer_1579792421_54910a3e6c.resetTrackInfo(activity);
        activity.trackId = item.trackId;
        // Null track info clears title, artist and album to empty strings instead of leaving the
        // previous track's values.
        if (trackInfo != null)
        {
            activity.title = trackInfo.title;
            activity.artist = trackInfo.artist;
            activity.album = trackInfo.album;
        } else
        {
            activity.title = "";
            activity.artist = "";
            activity.album = "";
        }
        // The album ID is always cleared, and the image comes from the item rather than the track
        // info.
        activity.albumId = "";
        activity.imageUrl = item.imageUrl;
        Audioplayer_1579792421_54910a3e6c.applyTrack(activity);
        // Set only after applyTrack has built the text, so that onPrepareDialog never shows a
        // ready flag with stale text.
        activity.isTrackChanged = true;
        Audioplayer_1579792421_54910a3e6c.refreshPlaylist(activity);
        activity.showDialog(AudioplayerScreen.DIALOG_TRACK_INFO);
    }
}
