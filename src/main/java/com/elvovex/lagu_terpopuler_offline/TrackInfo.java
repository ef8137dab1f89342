/*
 * Reads the title, artist, album and genre tags of a local audio file with MediaMetadataRetriever,
 * and returns them in one immutable holder or null.
 */
package com.elvovex.lagu_terpopuler_offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a local audio file. A tag the file lacks is null.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String genre;

    private TrackInfo(String title, String artist, String album, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Reads the file's tags; null when it has none or can't be read. It reads the file, so it
     * runs off the main thread.
     */
    static TrackInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource throws IllegalArgumentException for a path it can't open, and the
            // catch below turns that into null.
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
            // A file with no tags at all yields null rather than an all-null holder, so callers
            // check only one thing.
            boolean none = info.title == null && info.artist == null && info.album == null
                    && info.genre == null;
            return none ? null : info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Released in finally so the retriever's native resources are freed on every path,
                // the early null returns included.
                retriever.release();
            } catch (IOException ignored) {
                // The tags are read already.
            }
        }
    }
}
