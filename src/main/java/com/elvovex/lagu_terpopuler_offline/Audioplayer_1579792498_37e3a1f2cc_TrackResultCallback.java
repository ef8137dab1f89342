/*
 * Ties one lookup's callbacks to the screen and the item. Results go to the screen's static
 * handler, and two error codes record their message on the screen.
 */
package com.elvovex.lagu_terpopuler_offline;

final class Audioplayer_1579792498_37e3a1f2cc_TrackResultCallback implements TrackResolver.ResultCallback {
    final Audioplayer_1579792498_37e3a1f2cc activity;
    final AudioItem item;

    Audioplayer_1579792498_37e3a1f2cc_TrackResultCallback(final Audioplayer_1579792498_37e3a1f2cc activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult result) {
        // Results are passed unchanged to the activity's static handler.
        Audioplayer_1579792498_37e3a1f2cc.handleTrackResult(this.activity, this.item, result);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only ERROR_NO_SOURCE and ERROR_FILE_NOT_FOUND keep the message on the activity. Other
        // error codes are ignored.
        if (code == TrackResolver.ERROR_NO_SOURCE || code == TrackResolver.ERROR_FILE_NOT_FOUND) {
            // A later matching error replaces the earlier message; nothing shown here resets it.
            this.activity.errorMessage = message;
        }
    }
}
