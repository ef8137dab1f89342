/*
 * Runs the same screen tests over each of the three screen classes. Each row pairs a screen with
 * its title and description arrays, the info text it should show for a local and a remote track,
 * and a getter for the error field the screen keeps. Each test builds screens through ScreenHost,
 * which also runs the services a screen starts, and then reads the grid, the dialog or a toast.
 * After every test all built screens are destroyed, so their receivers cannot hear broadcasts from
 * a later test.
 */
package com.elvovex.lagu_terpopuler_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.GridLayoutManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * Each screen as the app starts it, with the services it starts run by ScreenHost.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The name "{0}" labels each run with its first parameter, the screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Row values follow the constructor's order. The cast to Function gives each lambda a
        // target type inside the Object array, and each lambda casts to its own class because the
        // error field is named differently: errorMessage in two screens and lastErrorMessage in
        // one.
        return Arrays.asList(new Object[][] {
                {Audioplayer_1579792421_54910a3e6c.class, R.array.playlist_1579792421_titles,
                        R.array.playlist_1579792421_descriptions,
                        "Track ID: 0\nTitle: Judul\nArtist: Penyanyi\nAlbum: Album", "Track ID: 2",
                        (Function<AudioplayerScreen, String>) s -> ((Audioplayer_1579792421_54910a3e6c) s).errorMessage},
                {Audioplayer_1579792461_39932f4b2a.class, R.array.playlist_1579792461_titles,
                        R.array.playlist_1579792461_descriptions,
                        "Title: Lagu 2.1\nArtist: Penyanyi\nAlbum: Album\nGenre: Pop\nDescription: Lagu pertama daftar 2",
                        "Title: Lagu 2.3\nDescription: Lagu ketiga daftar 2",
                        (Function<AudioplayerScreen, String>) s -> ((Audioplayer_1579792461_39932f4b2a) s).lastErrorMessage},
                {Audioplayer_1579792498_37e3a1f2cc.class, R.array.playlist_1579792498_titles,
                        R.array.playlist_1579792498_descriptions,
                        "Title: Lagu 3.1\nArtist: Penyanyi\nAlbum: Album\nGenre: Pop\nSource: lagu_3_1.mp3",
                        "Title: Lagu 3.3\nSource: https://example.com/lagu_3_3.mp3",
                        (Function<AudioplayerScreen, String>) s -> ((Audioplayer_1579792498_37e3a1f2cc) s).errorMessage},
        });
    }

    private final Class<? extends AudioplayerScreen> type;
    private final int titlesId;
    private final int descriptionsId;
    private final String localInfo;
    private final String remoteInfo;
    private final Function<AudioplayerScreen, String> errorMessage;

    public ScreenTest(Class<? extends AudioplayerScreen> type, int titlesId, int descriptionsId,
                      String localInfo, String remoteInfo, Function<AudioplayerScreen, String> errorMessage) {
        this.type = type;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.localInfo = localInfo;
        this.remoteInfo = remoteInfo;
        this.errorMessage = errorMessage;
    }

    @After
    public void destroyScreens() {
        ScreenHost.destroyScreens();
    }

    @Test
    public void listsPlaylistExpandedFromArraysThenLoadedFromSavedFile() {
        // On the first build the screen is expected to run LOAD and then EXPAND; a second screen
        // of the same type then runs only LOAD yet must show the same tracks.
        AudioplayerScreen first = ScreenHost.build(type).setup().get();
        assertEquals(Arrays.asList("LOAD", "EXPAND"), ScreenHost.runStartedServices());
        String[] titles = first.getResources().getStringArray(titlesId);
        String[] descriptions = first.getResources().getStringArray(descriptionsId);
        List<String> tracks = new ArrayList<>();
        // Each grid item is expected to be a title and its description joined by a newline, taken
        // in array order, so both arrays must have the same length.
        for (int i = 0; i < titles.length; i++) {
            tracks.add(titles[i] + "\n" + descriptions[i]);
        }
        assertEquals(tracks, ScreenHost.gridTexts(first));

        AudioplayerScreen next = ScreenHost.build(type).setup().get();
        assertEquals(Arrays.asList("LOAD"), ScreenHost.runStartedServices());
        assertEquals(tracks, ScreenHost.gridTexts(next));
    }

    @Test
    public void localFileShowsItsTags() throws Exception {
        AudioplayerScreen screen = ScreenHost.launch(type);
        // The first track's source is used as a file name in the files folder, so tapping track 0
        // finds a local file that carries the shadow's tags.
        ScreenHost.writeTrack(screen, screen.currentPlaylist.get().tracks.get(0).source);
        ScreenHost.tap(screen, 0);
        assertEquals(localInfo, ScreenHost.dialogText(screen));
    }

    @Test
    public void remoteSourceShowsTheItemsFields() {
        AudioplayerScreen screen = ScreenHost.launch(type);
        // Track 2 is expected to have a remote source, as the https address in the third row's
        // expected text shows; no file is written for it.
        ScreenHost.tap(screen, 2);
        assertEquals(remoteInfo, ScreenHost.dialogText(screen));
    }

    @Test
    public void missingFileToastsAndKeepsTheError() {
        AudioplayerScreen screen = ScreenHost.launch(type);
        // No file is written for track 1, so the lookup fails: the screen must show the toast and
        // keep "No such file: " followed by the source in its error field.
        ScreenHost.tap(screen, 1);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        String source = screen.currentPlaylist.get().tracks.get(1).source;
        assertEquals("No such file: " + source, errorMessage.apply(screen));
    }

    @Test
    public void gridSpanCountFollowsTheListWidth() {
        // Only create runs here, so the list width can be set before the first layout.
        ActivityController<? extends AudioplayerScreen> controller = ScreenHost.build(type).create();
        AudioplayerScreen screen = controller.get();
        int screenWidth = ScreenUtils.getScreenWidth(screen);
        screen.grid.setLayoutParams(new FrameLayout.LayoutParams(2 * screenWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        controller.start().resume().visible();
        // The expected span count depends on the laid-out width, so the test waits until layout
        // has given the grid a nonzero width.
        ScreenHost.await(() -> screen.grid.getWidth() > 0);
        // Columns of a 2-column screen fit a list twice as wide 4 times.
        assertEquals(4, ((GridLayoutManager) screen.grid.getLayoutManager()).getSpanCount());
    }
}
