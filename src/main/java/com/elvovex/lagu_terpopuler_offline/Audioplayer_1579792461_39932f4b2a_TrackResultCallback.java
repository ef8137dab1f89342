/*
 * Ties one lookup's callbacks to the screen and the item. A result goes on to the screen's static
 * handleTrackResult; an error only records a message on the screen.
 */
package com.elvovex.lagu_terpopuler_offline;

/**
 * Passes the result on together with the item it was requested for.
 */
final class Audioplayer_1579792461_39932f4b2a_TrackResultCallback
implements TrackResolver.ResultCallback {
    final Audioplayer_1579792461_39932f4b2a audioplayer;
    final AudioItem item;

    Audioplayer_1579792461_39932f4b2a_TrackResultCallback(Audioplayer_1579792461_39932f4b2a activity, AudioItem audioItem) {
        this.audioplayer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        Audioplayer_1579792461_39932f4b2a.handleTrackResult(this.audioplayer, this.item, trackResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only ERROR_NO_SOURCE and ERROR_FILE_NOT_FOUND keep their message in lastErrorMessage.
        // Any other error is ignored here.
        if (code == TrackResolver.ERROR_NO_SOURCE || code == TrackResolver.ERROR_FILE_NOT_FOUND) {
            // A later matching error overwrites the earlier message, and nothing shown here clears
            // it.
            this.audioplayer.lastErrorMessage = message;
        }
    }
}
