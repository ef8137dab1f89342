package com.elvovex.lagu_terpopuler_offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead of the info dialog.
 */
final class Audioplayer_1579792461_39932f4b2a$19
implements Runnable {
    final Audioplayer_1579792461_39932f4b2a audioplayer;

    Audioplayer_1579792461_39932f4b2a$19(Audioplayer_1579792461_39932f4b2a activity) {
        this.audioplayer = activity;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
