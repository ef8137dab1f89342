/*
 * Handles a null track result by closing the progress dialog and showing a long toast, without
 * opening the track-info dialog.
 */
package com.elvovex.lagu_terpopuler_offline;

import android.widget.Toast;

final class Audioplayer_1579792421_54910a3e6c_TrackInfoError
    implements Runnable
{

    final Audioplayer_1579792421_54910a3e6c activity;

    Audioplayer_1579792421_54910a3e6c_TrackInfoError(Audioplayer_1579792421_54910a3e6c activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // The progress dialog is dismissed before the long toast so it does not remain over the
        // error message.
        activity.removeDialog(AudioplayerScreen.DIALOG_PROGRESS);
        // Track fields and trackInfoText keep their previous values, because nothing is reset
        // here.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
