/*
 * Serves as the error handler that handleTrackResult passes to showTrackResult. It leaves the info
 * fields and the ready flag as they were.
 */
package com.elvovex.lagu_terpopuler_offline;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a toast instead of the info dialog.
 */
final class Audioplayer_1579792461_39932f4b2a_TrackInfoError
implements Runnable {
    final Audioplayer_1579792461_39932f4b2a audioplayer;

    Audioplayer_1579792461_39932f4b2a_TrackInfoError(Audioplayer_1579792461_39932f4b2a activity) {
        this.audioplayer = activity;
    }

    @Override
    public final void run() {
        // No other dialog is shown on this path, so the progress dialog has to be removed here.
        this.audioplayer.removeDialog(AudioplayerScreen.DIALOG_PROGRESS);
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
