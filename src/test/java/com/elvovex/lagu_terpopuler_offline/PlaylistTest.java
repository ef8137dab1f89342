/*
 * Checks that a playlist file set to CANCELLED before it is opened, and an expander cancelled
 * after tracks are added, both report cancelled and give no playlist.
 */
package com.elvovex.lagu_terpopuler_offline;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void cancelledFileAndExpanderStopWithoutPlaylist() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A real playlist is saved under "saved" first, so the null from getPlaylist below comes
        // from the cancelled state and not from a missing file.
        new Playlist.PlaylistFile(PlaylistManagerTest.sample()).write(context, "saved");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // The state is set before open, so open runs on a file that is already cancelled; the
        // asserts then expect it to stay cancelled.
        file.state = Playlist.PlaylistFile.State.CANCELLED;
        file.open(context, "saved");
        assertTrue(file.isCancelled());
        assertNull(file.getPlaylist(context));

        // addTracks returns the expander, so the call chains; one track goes in before cancel, so
        // the null from build comes from the cancel and not from an empty expander.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title")
                .addTracks(new String[] {"a"}, new String[] {"A"}, new String[] {""}, new String[] {""});
        expander.cancel();
        assertNull(expander.build());
        assertTrue(expander.isCancelled());
    }
}
