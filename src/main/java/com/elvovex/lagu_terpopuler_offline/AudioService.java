/*
 * Holds the latest playlist handed over by either of its two callbacks, whichever ran last.
 */
package com.elvovex.lagu_terpopuler_offline;

/**
 * The player's side of a playlist. Nothing in the app plays yet, so it only keeps the playlist
 * last loaded or expanded.
 */
final class AudioService {
    /**
     * volatile, so a playlist stored on one thread is seen by reads on any other thread.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
