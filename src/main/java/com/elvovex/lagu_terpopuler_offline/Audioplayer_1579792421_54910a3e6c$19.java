package com.elvovex.lagu_terpopuler_offline;

import android.widget.Toast;

final class Audioplayer_1579792421_54910a3e6c$19
    implements Runnable
{

    final Audioplayer_1579792421_54910a3e6c this$0;

    Audioplayer_1579792421_54910a3e6c$19(Audioplayer_1579792421_54910a3e6c audioplayer_1579792421_54910a3e6c)
    {
        this$0 = audioplayer_1579792421_54910a3e6c;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is dismissed before the long toast so it does not remain over the error
        // message.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
