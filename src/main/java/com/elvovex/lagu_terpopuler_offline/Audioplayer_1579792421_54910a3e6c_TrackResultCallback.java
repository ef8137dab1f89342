/*
 * Passes TrackResolver's outcome to the screen: a result goes to handleTrackResult, and an error
 * only records the message for the two codes that are checked.
 */
package com.elvovex.lagu_terpopuler_offline;

final class Audioplayer_1579792421_54910a3e6c_TrackResultCallback implements TrackResolver.ResultCallback
{

    final AudioItem item;
    final Audioplayer_1579792421_54910a3e6c activity;

    Audioplayer_1579792421_54910a3e6c_TrackResultCallback(Audioplayer_1579792421_54910a3e6c activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackResult)
    {
        // The screen and item given at construction travel with the result, so the callbacks fill
        // in the track that was tapped.
        Audioplayer_1579792421_54910a3e6c.handleTrackResult(activity, item, trackResult);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only ERROR_NO_SOURCE and ERROR_FILE_NOT_FOUND record the message. Other codes are
        // ignored and leave errorMessage unchanged.
        if (code == TrackResolver.ERROR_NO_SOURCE || code == TrackResolver.ERROR_FILE_NOT_FOUND)
            activity.errorMessage = message;
    }
}
