package com.elvovex.lagu_terpopuler_offline;

final class Audioplayer_1579792421_54910a3e6c$18
    implements Runnable
{

    final Audioplayer_1579792421_54910a3e6c this$0;
    final AudioItem val$item;

    Audioplayer_1579792421_54910a3e6c$18(Audioplayer_1579792421_54910a3e6c audioplayer_1579792421_54910a3e6c,
            AudioItem item)
    {
        this$0 = audioplayer_1579792421_54910a3e6c;
        val$item = item;
    }

    @Override
    public final void run()
    {
        // This fallback takes the item's ID and image with empty title, artist, album and album
        // ID, the same as null track info.
        this$0.removeDialog(3);
        Audioplayer_1579792421_54910a3e6c.resetTrackInfo(this$0);
        Audioplayer_1579792421_54910a3e6c.refreshPlaylist(this$0);
        this$0.trackId = val$item.trackId;
        this$0.title = "";
        this$0.artist = "";
        this$0.album = "";
        this$0.albumId = "";
        this$0.imageUrl = val$item.imageUrl;
        Audioplayer_1579792421_54910a3e6c.applyTrack(this$0);
        this$0.isTrackChanged = true;
        this$0.showDialog(2);
    }
}
