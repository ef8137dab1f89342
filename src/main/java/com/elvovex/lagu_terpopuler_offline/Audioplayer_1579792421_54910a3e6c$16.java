package com.elvovex.lagu_terpopuler_offline;

final class Audioplayer_1579792421_54910a3e6c$16 implements TrackResolver.ResultCallback
{

    final AudioItem item;
    final Audioplayer_1579792421_54910a3e6c this$0;

    Audioplayer_1579792421_54910a3e6c$16(Audioplayer_1579792421_54910a3e6c audioplayer_1579792421_54910a3e6c,
            AudioItem item)
    {
        this$0 = audioplayer_1579792421_54910a3e6c;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        Audioplayer_1579792421_54910a3e6c.handleTrackResult(this$0, item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the message. Other codes are ignored and leave
        // errorMessage unchanged.
        if (i == -3 || i == -1)
            this$0.errorMessage = s;
    }
}
