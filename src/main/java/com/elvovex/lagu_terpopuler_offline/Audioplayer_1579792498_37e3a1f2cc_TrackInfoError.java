/*
 * Serves as the error handler passed to showTrackResult. It closes the progress dialog, shows a
 * long toast and leaves the screen's info fields untouched.
 */
package com.elvovex.lagu_terpopuler_offline;

import android.widget.Toast;

final class Audioplayer_1579792498_37e3a1f2cc_TrackInfoError
implements Runnable {
    final Audioplayer_1579792498_37e3a1f2cc activity;

    Audioplayer_1579792498_37e3a1f2cc_TrackInfoError(Audioplayer_1579792498_37e3a1f2cc activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(AudioplayerScreen.DIALOG_PROGRESS);
        // The progress dialog is removed before the toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
