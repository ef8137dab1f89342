package com.elvovex.lagu_terpopuler_offline;

final class Audioplayer_1579792421_54910a3e6c$17 implements TrackInfoListener
{

    final AudioItem item;
    final Audioplayer_1579792421_54910a3e6c this$0;

    Audioplayer_1579792421_54910a3e6c$17(Audioplayer_1579792421_54910a3e6c audioplayer_1579792421_54910a3e6c,
            AudioItem item)
    {
        this$0 = audioplayer_1579792421_54910a3e6c;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields change, and dialog 2 is shown only after they are
        // all set.
        this$0.removeDialog(3);
        Audioplayer_1579792421_54910a3e6c.resetTrackInfo(this$0);
        this$0.trackId = item.trackId;
        // Null track info clears title, artist and album to empty strings instead of leaving the
        // previous track's values.
        if (trackinfo != null)
        {
            this$0.title = trackinfo.title;
            this$0.artist = trackinfo.artist;
            this$0.album = trackinfo.album;
        } else
        {
            this$0.title = "";
            this$0.artist = "";
            this$0.album = "";
        }
        // The album ID is always cleared, and the image comes from the item rather than the track
        // info.
        this$0.albumId = "";
        this$0.imageUrl = item.imageUrl;
        Audioplayer_1579792421_54910a3e6c.applyTrack(this$0);
        this$0.isTrackChanged = true;
        Audioplayer_1579792421_54910a3e6c.refreshPlaylist(this$0);
        this$0.showDialog(2);
    }
}
