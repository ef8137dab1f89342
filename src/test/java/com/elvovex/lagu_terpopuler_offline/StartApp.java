/*
 * Launches each of the three screens in turn through ScreenHost and prints its title and grid
 * tracks. It then writes the last screen's first track as a tagged local file, taps that track and
 * prints its info dialog.
 */
package com.elvovex.lagu_terpopuler_offline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Starts the app in its host, Robolectric: each screen with the tracks of its grid, then one
 * local track's info. README's start command runs it; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // After the loop, screen holds the last screen launched, so the final steps run on the
        // third screen.
        AudioplayerScreen screen = null;
        for (Class<? extends AudioplayerScreen> type : List.of(Audioplayer_1579792421_54910a3e6c.class,
                Audioplayer_1579792461_39932f4b2a.class, Audioplayer_1579792498_37e3a1f2cc.class)) {
            screen = ScreenHost.launch(type);
            System.out.println(screen.getTitle());
            for (String track : ScreenHost.gridTexts(screen)) {
                // Newlines become " - " so that each track prints on a single line under its
                // screen's title.
                System.out.println("  " + track.replace("\n", " - "));
            }
        }
        AudioItem track = screen.currentPlaylist.get().tracks.get(0);
        ScreenHost.writeTrack(screen, track.source);
        ScreenHost.tap(screen, 0);
        System.out.println(track.title + ":\n  " + ScreenHost.dialogText(screen).replace("\n", "\n  "));
    }
}
