/*
 * Turns a track source string into a TrackResult on a new thread and reports back through
 * ResultCallback on the main thread; resolve does the threading and the error reporting, and
 * locate does the lookup itself.
 */
package com.elvovex.lagu_terpopuler_offline;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Finds where a track's source points: a local file or a remote stream.
 */
final class TrackResolver {

    /**
     * Both methods are called on the main thread. After an error, onResult follows with null.
     */
    interface ResultCallback {
        void onResult(TrackResult result);

        void onError(String message, int code);
    }

    /** The source names a file that is not there. */
    static final int ERROR_FILE_NOT_FOUND = -1;
    /** The source is empty. */
    static final int ERROR_NO_SOURCE = -3;

    private TrackResolver() {
    }

    /**
     * Resolves the source off the main thread. An absolute path, a file: URI or a name in the
     * app's files folder resolves to that file if it exists; an http(s) URL to a remote stream.
     */
    static void resolve(Context context, String source, ResultCallback callback) {
        // Read on the calling thread before the worker starts, so the worker touches only the File
        // and the source.
        File filesDir = context.getFilesDir();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean empty = source == null || source.isEmpty();
            TrackResult result = empty ? null : locate(source, filesDir);
            // Every outcome goes through the main looper, so the callback runs on the main thread
            // even though the lookup did not.
            mainHandler.post(() -> {
                if (empty) {
                    callback.onError("No track source", ERROR_NO_SOURCE);
                } else if (result == null) {
                    callback.onError("No such file: " + source, ERROR_FILE_NOT_FOUND);
                }
                // Called in every case, with null after either error, so a caller that handles
                // only onResult still finishes.
                callback.onResult(result);
            });
        }).start();
    }

    private static TrackResult locate(String source, File filesDir) {
        Uri uri = Uri.parse(source);
        String scheme = uri.getScheme();
        // An http or https URL is taken as a stream without any request being made.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return new TrackResult(null, source);
        }
        File file = "file".equalsIgnoreCase(scheme) ? new File(uri.getPath()) : new File(source);
        if (!file.isAbsolute()) {
            file = new File(filesDir, source);
        }
        return file.exists() ? new TrackResult(file, null) : null;
    }
}
