/*
 * Runs one set of tests against each of four playlist services that share one intent protocol but
 * differ in names. Names collects each service's class, prefixes and static accessors, and
 * services() supplies one instance per run. The tests start the service with request or
 * loadIntent, then block in await for its broadcast. The current playlist and
 * AudioService.playlist are static, so listen resets both before every test.
 */
package com.elvovex.lagu_terpopuler_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Drives each of the four playlist services through its intents, as the screens do, and listens
 * to its broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /** The names by which a test reaches one service; they differ from service to service. */
    static final class Names {
        final Class<? extends Service> type;
        /**
         * Action and broadcast prefix, as returned by the service's own getter.
         */
        final String prefix;
        /**
         * Prefix of extra names; the first service's differs from EXTRA.
         */
        final String extra;
        final BiFunction<Context, String, Intent> loadIntent;
        /**
         * Getter and setter of the service's static playlist.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * Reads the last stored PlaylistStatus; Application is a ContextWrapper, so the test
         * passes its context.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Whether a load is running, or for two services a load or an expand; saving does the same
         * for saves.
         */
        final Predicate<ContextWrapper> loading;
        final Predicate<ContextWrapper> saving;

        Names(Class<? extends Service> type, String prefix, String extra,
              BiFunction<Context, String, Intent> loadIntent, Supplier<Playlist> current,
              Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status,
              Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving) {
            this.type = type;
            this.prefix = prefix;
            this.extra = extra;
            this.loadIntent = loadIntent;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
            this.loading = loading;
            this.saving = saving;
        }

        @Override
        public String toString() {
            // Gives each parameterized run the service's simple class name, through name = "{0}".
            return type.getSimpleName();
        }
    }

    private static final String EXTRA = "com.elvovex.lagu_terpopuler_offline.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> services() {
        // One row per service, each wired to that class's own method names, which differ between
        // services, such as readStatus against loadStatus.
        return Arrays.asList(new Object[][] {
                {new Names(Audioplayer_1579792379_a441a8dca7_PlaylistManager.class,
                        Audioplayer_1579792379_a441a8dca7_PlaylistManager.getActionPrefix(),
                        "com.example.lagu_terpopuler_offline.PlaylistManager.extra.",
                        Audioplayer_1579792379_a441a8dca7_PlaylistManager::createLoadIntent,
                        Audioplayer_1579792379_a441a8dca7_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1579792379_a441a8dca7_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1579792379_a441a8dca7_PlaylistManager::readStatus,
                        Audioplayer_1579792379_a441a8dca7_PlaylistManager::isLoading,
                        Audioplayer_1579792379_a441a8dca7_PlaylistManager::isSaving)},
                {new Names(Audioplayer_1579792421_54910a3e6c_PlaylistManager.class,
                        Audioplayer_1579792421_54910a3e6c_PlaylistManager.getKeyPrefix(), EXTRA,
                        Audioplayer_1579792421_54910a3e6c_PlaylistManager::createLoadIntent,
                        Audioplayer_1579792421_54910a3e6c_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1579792421_54910a3e6c_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1579792421_54910a3e6c_PlaylistManager::loadStatus,
                        Audioplayer_1579792421_54910a3e6c_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1579792421_54910a3e6c_PlaylistManager::isSavingOrExpanding)},
                {new Names(Audioplayer_1579792461_39932f4b2a_PlaylistManager.class,
                        Audioplayer_1579792461_39932f4b2a_PlaylistManager.getPackagePrefix(), EXTRA,
                        Audioplayer_1579792461_39932f4b2a_PlaylistManager::createLoadIntent,
                        Audioplayer_1579792461_39932f4b2a_PlaylistManager::getSharedPlaylist,
                        Audioplayer_1579792461_39932f4b2a_PlaylistManager::setSharedPlaylist,
                        Audioplayer_1579792461_39932f4b2a_PlaylistManager::readStatus,
                        Audioplayer_1579792461_39932f4b2a_PlaylistManager::isLoading,
                        Audioplayer_1579792461_39932f4b2a_PlaylistManager::isSaving)},
                {new Names(Audioplayer_1579792498_37e3a1f2cc_PlaylistManager.class,
                        Audioplayer_1579792498_37e3a1f2cc_PlaylistManager.getActionPrefix(), EXTRA,
                        Audioplayer_1579792498_37e3a1f2cc_PlaylistManager::createLoadIntent,
                        Audioplayer_1579792498_37e3a1f2cc_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1579792498_37e3a1f2cc_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1579792498_37e3a1f2cc_PlaylistManager::readStatus,
                        Audioplayer_1579792498_37e3a1f2cc_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1579792498_37e3a1f2cc_PlaylistManager::isSavingOrExpanding)},
        });
    }

    private final Names service;
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the broadcast receiver and scanned and pruned by await; its iterators work on a
     * snapshot, so a broadcast that arrives during a stream doesn't break it.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<>();

    public PlaylistManagerTest(Names service) {
        this.service = service;
    }

    @Before
    public void listen() {
        // The current playlist is static, and outlives a test.
        service.setCurrent.accept(null);
        // AudioService keeps its own static reference, which savedPlaylistLoadsBack compares by
        // identity.
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Hears the five outcome broadcasts under this service's prefix; each test registers a new
        // receiver that appends to its own received.
        for (String broadcast : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_SAVED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(service.prefix + "broadcast." + broadcast);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @Test
    public void savedPlaylistLoadsBack() {
        service.setCurrent.accept(sample());
        // Saves the sample under the name saved, then clears the playlist so the load below has to
        // restore it from the file.
        start(request("SAVE").putExtra(service.extra + "FILENAME", "saved"));
        assertEquals("saved", await("PLAYLIST_SAVED").getStringExtra(service.extra + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, service.status.apply(context));
        assertFalse(service.saving.test(context));

        service.setCurrent.accept(null);
        start(service.loadIntent.apply(context, "saved"));
        // The id comes back in PLAYLIST_ID, and describe shows that every field of the loaded copy
        // matches.
        assertEquals("pl-1", await("PLAYLIST_LOADED").getStringExtra(service.extra + "PLAYLIST_ID"));
        assertEquals(describe(sample()), describe(service.current.get()));
        assertEquals(PlaylistStatus.FRESH, service.status.apply(context));
        // The same object, not an equal copy: loading also hands the playlist to AudioService.
        assertTrue(AudioService.playlist == service.current.get());
    }

    @Test
    public void loadTellsWhyNothingWasLoaded() throws Exception {
        // 172800000 ms before now, well past the one-day limit.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        write("old", "{\"timestamp\":" + twoDaysAgo + ",\"playlist\":{\"id\":\"p\",\"tracks\":[]}}");
        // Without the max-age extra, a file older than a day is stale.
        start(request("LOAD").putExtra(service.extra + "FILENAME", "old"));
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(service.extra + "STATUS"));

        // A missing file gives NOT_FOUND, still sent as PLAYLIST_NOT_LOADED.
        start(service.loadIntent.apply(context, "missing"));
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(service.extra + "STATUS"));

        // An empty name is sent as ERROR instead, with ERROR_LOADING.
        start(service.loadIntent.apply(context, ""));
        assertEquals("ERROR_LOADING", await("ERROR").getStringExtra(service.extra + "STATUS"));

        // A file that isn't a playlist fails the read, and the load ends in ERROR_LOADING.
        write("bad", "not a playlist");
        start(service.loadIntent.apply(context, "bad"));
        assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(service.extra + "STATUS"));
        // After all four outcomes nothing is left running and no playlist was set.
        assertFalse(service.loading.test(context));
        assertFalse(service.saving.test(context));
        assertNull(service.current.get());
    }

    @Test
    public void expandedPlaylistHoldsTheArraysTracksAndIsSaved() {
        // A playlist with no tracks; EXPAND fills its tracks from the four string arrays and keeps
        // its title and description.
        Playlist source = new Playlist("pl-2", "Judul");
        source.description = "desc";
        service.setCurrent.accept(source);
        // AudioService starts out holding the source; after expanding, it must hold the service's
        // current playlist.
        AudioService.onPlaylistLoaded(source);
        // SAVE_AFTER_EXPANDING makes one request both expand and save to the file expanded, so
        // both PLAYLIST_EXPANDED and PLAYLIST_SAVED are awaited.
        start(request("EXPAND")
                .putExtra(service.extra + "FILES_RES_ID", R.array.playlist_1579792421_files)
                .putExtra(service.extra + "TITLES_RES_ID", R.array.playlist_1579792421_titles)
                .putExtra(service.extra + "DESCRIPTIONS_RES_ID", R.array.playlist_1579792421_descriptions)
                .putExtra(service.extra + "TRACK_TYPES_RES_ID", R.array.playlist_1579792421_track_types)
                .putExtra(service.extra + "SAVE_AFTER_EXPANDING", true)
                .putExtra(service.extra + "FILENAME", "expanded"));

        assertEquals("pl-2", await("PLAYLIST_EXPANDED").getStringExtra(service.extra + "PLAYLIST_ID"));
        Playlist expanded = service.current.get();
        assertEquals("Judul", expanded.title);
        assertEquals("desc", expanded.description);
        String[] files = context.getResources().getStringArray(R.array.playlist_1579792421_files);
        String[] titles = context.getResources().getStringArray(R.array.playlist_1579792421_titles);
        assertEquals(files.length, expanded.tracks.size());
        // Track i takes its source from files[i] and its title from titles[i], in array order.
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], expanded.tracks.get(i).source);
            assertEquals(titles[i], expanded.tracks.get(i).title);
        }
        assertTrue(AudioService.playlist == expanded);

        await("PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, service.status.apply(context));
        // Reloading the saved file must give back every field of the expanded playlist.
        start(service.loadIntent.apply(context, "expanded"));
        await("PLAYLIST_LOADED");
        assertEquals(describe(expanded), describe(service.current.get()));
    }

    @Test
    public void expandAndSaveWithoutPlaylistFail() {
        // listen cleared the playlist, so there is nothing to expand or save.
        start(request("EXPAND"));
        assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(service.extra + "STATUS"));
        start(request("SAVE").putExtra(service.extra + "FILENAME", "none"));
        assertEquals("ERROR_SAVING", await("ERROR").getStringExtra(service.extra + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, service.status.apply(context));
    }

    @Test
    public void loadAndExpandAfterCancelAreCancelled() {
        // The controller from the CANCEL start is kept, so the later intents reach that same
        // instance, with start ids 2 and 3.
        ServiceController<? extends Service> controller = start(request("CANCEL"));
        controller.withIntent(service.loadIntent.apply(context, "any")).startCommand(0, 2);
        assertEquals("CANCELLED_LOADING", await("ERROR").getStringExtra(service.extra + "STATUS"));
        // A playlist is set, so the expand fails because of the cancel and not for lack of a
        // playlist.
        service.setCurrent.accept(sample());
        controller.withIntent(request("EXPAND")).startCommand(0, 3);
        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(service.extra + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, service.status.apply(context));
    }

    private Intent request(String action) {
        // An explicit intent to the service class, with the action under its prefix.
        return new Intent(service.prefix + "action." + action, null, context, service.type);
    }

    private ServiceController<? extends Service> start(Intent intent) {
        // Each call builds a new controller, and so a new service instance, always with start id
        // 1.
        return Robolectric.buildService(service.type, intent).create().startCommand(0, 1);
    }

    /** Waits for the service's worker thread to send the broadcast, and takes it. */
    private Intent await(String broadcast) {
        String action = service.prefix + "broadcast." + broadcast;
        // Once a match has arrived, the first one is removed, so a later await for the same
        // broadcast waits for a new one, as loadTellsWhyNothingWasLoaded does three times with
        // PLAYLIST_NOT_LOADED.
        ScreenHost.await(() -> received.stream().anyMatch(intent -> intent.getAction().equals(action)));
        Intent intent = received.stream().filter(i -> i.getAction().equals(action)).findFirst().get();
        received.remove(intent);
        return intent;
    }

    private void write(String name, String text) throws Exception {
        // Writes a private file in the app's files folder, under the name a load request passes.
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Every field is set, so describe covers each one in the save and load round trip.
     */
    static Playlist sample() {
        Playlist playlist = new Playlist("pl-1", "Lagu Terpopuler");
        playlist.description = "Sepuluh lagu";
        playlist.imageUrl = "cover.png";
        playlist.author = "Elvovex";
        playlist.category = "Pop";
        playlist.infoUrl = "info.html";
        playlist.version = 2;
        AudioItem item = new AudioItem();
        item.trackId = 7;
        item.title = "Lagu";
        item.description = "Satu";
        item.source = "lagu.mp3";
        item.imageUrl = "cover.png";
        item.trackType = "audio/mpeg";
        playlist.tracks.add(item);
        return playlist;
    }

    static String describe(Playlist playlist) {
        // Joins the fields with | and puts one line per track; String.join prints a null field as
        // null, so unset fields still compare.
        StringBuilder text = new StringBuilder(String.join("|", playlist.id, playlist.title,
                playlist.description, playlist.imageUrl, playlist.author, playlist.category,
                playlist.infoUrl, String.valueOf(playlist.version)));
        for (AudioItem item : playlist.tracks) {
            text.append('\n').append(String.join("|", String.valueOf(item.trackId), item.title,
                    item.description, item.source, item.imageUrl, item.trackType));
        }
        return text.toString();
    }
}
