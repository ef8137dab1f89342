/*
 * Checks how TrackResolver.resolve turns a source string into a result. Absolute paths, file URIs
 * and bare names found in the files folder give a file, and http or https addresses give a stream
 * URL. A missing file or an empty source gives an error code first and then a null result. The
 * resolve helper records every callback as text, in order, and waits through ScreenHost.await
 * until onResult arrives.
 */
package com.elvovex.lagu_terpopuler_offline;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class TrackResolverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void absolutePathResolvesToItsFile() throws Exception {
        // The file is placed in the cache folder, so this test covers the absolute path alone and
        // not the lookup of a bare name in the files folder.
        File file = new File(context.getCacheDir(), "a.mp3");
        file.createNewFile();
        assertEquals(Arrays.asList("file " + file), resolve(file.getPath()));
    }

    @Test
    public void fileUriResolvesToItsFile() throws Exception {
        File file = new File(context.getCacheDir(), "b.mp3");
        file.createNewFile();
        assertEquals(Arrays.asList("file " + file), resolve(Uri.fromFile(file).toString()));
    }

    @Test
    public void nameResolvesToItsFileInTheFilesFolder() throws Exception {
        File file = new File(context.getFilesDir(), "c.mp3");
        file.createNewFile();
        assertEquals(Arrays.asList("file " + file), resolve("c.mp3"));
    }

    @Test
    public void httpAndHttpsResolveToRemoteStreams() {
        assertEquals(Arrays.asList("stream http://example.com/d.mp3"), resolve("http://example.com/d.mp3"));
        assertEquals(Arrays.asList("stream https://example.com/d.mp3"), resolve("https://example.com/d.mp3"));
    }

    @Test
    public void missingFileReportsMinusOneThenNull() {
        // Exactly two callbacks are expected, in order: onError with code -1, then onResult with
        // null; the error alone does not end the call.
        assertEquals(Arrays.asList("error -1 No such file: e.mp3", "null"), resolve("e.mp3"));
    }

    @Test
    public void emptySourceReportsMinusThreeThenNull() {
        assertEquals(Arrays.asList("error -3 No track source", "null"), resolve(""));
    }

    /** What the callback heard, on the main thread, until the result. */
    private List<String> resolve(String source) {
        // Thread-safe holders are used because the callbacks may run on a thread other than the
        // one that reads them.
        List<String> heard = new CopyOnWriteArrayList<>();
        AtomicBoolean answered = new AtomicBoolean();
        TrackResolver.resolve(context, source, new TrackResolver.ResultCallback() {
            @Override
            public void onResult(TrackResult result) {
                // Each entry starts with "off main: " when it is heard on another thread, so a
                // callback off the main thread breaks the expected list.
                heard.add(onMain() + (result == null ? "null"
                        : result.file != null ? "file " + result.file : "stream " + result.streamUrl));
                // Only onResult ends the wait, so a resolver that reports only an error would fail
                // on the ten-second timeout.
                answered.set(true);
            }

            @Override
            public void onError(String message, int code) {
                heard.add(onMain() + "error " + code + " " + message);
            }
        });
        // await idles the main looper, which is what delivers callbacks posted to the main thread.
        ScreenHost.await(answered::get);
        return heard;
    }

    private static String onMain() {
        return Looper.myLooper() == Looper.getMainLooper() ? "" : "off main: ";
    }
}
