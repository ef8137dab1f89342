/*
 * Hosts the app's screens in Robolectric for tests. build and launch record each activity
 * controller in one static list, which destroyScreens later empties. launch drives the screen
 * through setup and then drains the queue of started services, so the screen's background work is
 * finished before the caller looks at it. runStartedServices and tap both depend on await, which
 * idles the main looper so that callbacks and broadcasts posted from other threads get delivered.
 * The other helpers read the grid and the info dialog, and create a tagged track file.
 */
package com.elvovex.lagu_terpopuler_offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Robolectric as the app's host: it launches a screen and runs the services that the screen
 * starts, as Android would.
 */
final class ScreenHost {
    /**
     * Static, so every test in the run shares it; it keeps growing until destroyScreens clears it.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    private ScreenHost() {
    }

    /**
     * Records the controller without moving its lifecycle, so the caller decides how far to drive
     * it, as ScreenTest does with create alone.
     */
    static <T extends AudioplayerScreen> ActivityController<T> build(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen);
        opened.add(controller);
        return controller;
    }

    static <T extends AudioplayerScreen> T launch(Class<T> screen) {
        // Robolectric only queues the services that setup starts, so runStartedServices must run
        // them before the screen has its data.
        T activity = build(screen).setup().get();
        runStartedServices();
        return activity;
    }

    /**
     * Destroys the screens built, whose receivers would otherwise hear the broadcasts of later
     * tests: LocalBroadcastManager's instance outlives a test.
     */
    static void destroyScreens() {
        for (ActivityController<?> controller : opened) {
            controller.destroy();
        }
        // Clearing the list keeps a later call from destroying the same controllers a second time.
        opened.clear();
    }

    /**
     * Runs each started service until it stops itself, delivering its broadcasts, and returns the
     * actions run.
     */
    static List<String> runStartedServices() {
        List<String> actions = new ArrayList<>();
        // getNextStartedService takes the intent off the queue, so the loop ends when the queue is
        // empty, and it also picks up services that a service run in this loop starts.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Keeps the text after the last dot, so an action ending in ".LOAD" gives "LOAD"; an
            // action with no dot stays whole, because lastIndexOf returns -1 and substring(0) is
            // the full string.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            ServiceController<? extends Service> service =
                    Robolectric.buildService(serviceClass(intent), intent).create().startCommand(0, 1);
            // Each service must call stopSelf; one that never does fails here with "timed out"
            // after ten seconds.
            await(() -> shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
        }
        return actions;
    }

    /** Idles the main looper until done, for up to ten seconds, and once more after. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idle runs whatever is queued on the main looper, which delivers results posted from
            // worker threads; the 5 ms park lets those threads progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(5_000_000);
        }
        // One more idle delivers anything posted in the same step that made done true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of each track the grid shows. */
    static List<String> gridTexts(AudioplayerScreen screen) {
        List<String> texts = new ArrayList<>();
        // Reads the laid-out children, cast to TextView, so only items the grid has attached are
        // listed and not every adapter item.
        for (int i = 0; i < screen.grid.getChildCount(); i++) {
            texts.add(((TextView) screen.grid.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /**
     * Taps the track, and waits until the screen removes its progress dialog (Robolectric's
     * removeDialog forgets a dialog without dismissing it).
     */
    static void tap(AudioplayerScreen screen, int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, and
        // that null would fail here with a NullPointerException.
        screen.grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        await(() -> shadowOf(screen).getDialogById(AudioplayerScreen.DIALOG_PROGRESS) == null);
    }

    /** The message of the screen's dialog 2. */
    static String dialogText(AudioplayerScreen screen) {
        AlertDialog dialog = (AlertDialog) shadowOf(screen).getDialogById(AudioplayerScreen.DIALOG_TRACK_INFO);
        return shadowOf(dialog).getMessage().toString();
    }

    /** Writes the track's file into the files folder, with tags for MediaMetadataRetriever. */
    static void writeTrack(Context context, String name) throws IOException {
        File file = new File(context.getFilesDir(), name);
        // The file is left empty: the shadow serves the four tags for this path, so no real audio
        // is needed; if the file already exists, createNewFile's false result is ignored.
        file.createNewFile();
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Judul");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Penyanyi");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // The class comes from the intent's component, so only explicit intents work; a class
            // that cannot be found fails the test as an AssertionError.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
