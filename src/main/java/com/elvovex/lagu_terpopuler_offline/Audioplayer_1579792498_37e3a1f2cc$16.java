package com.elvovex.lagu_terpopuler_offline;

final class Audioplayer_1579792498_37e3a1f2cc$16 implements TrackResolver.ResultCallback {
    final Audioplayer_1579792498_37e3a1f2cc activity;
    final AudioItem item;

    Audioplayer_1579792498_37e3a1f2cc$16(final Audioplayer_1579792498_37e3a1f2cc activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult result) {
        // Results are passed unchanged to the activity's static handler.
        Audioplayer_1579792498_37e3a1f2cc.handleTrackResult(this.activity, this.item, result);
    }

    @Override
    public final void onError(final String message, final int n) {
        // Only codes -3 and -1 keep the message on the activity. Other error codes are ignored.
        if (n == -3 || n == -1) {
            this.activity.errorMessage = message;
        }
    }
}
