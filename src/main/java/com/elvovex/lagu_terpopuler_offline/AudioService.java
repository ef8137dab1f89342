package com.elvovex.lagu_terpopuler_offline;

/**
 * The player's side of a playlist. Nothing in the app plays yet, so it only keeps the playlist
 * last loaded, and lets go of it when that playlist is expanded into a new one.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * Receives the playlist as it was before the expansion.
     */
    static void onPlaylistExpanded(Playlist original) {
        if (playlist == original) {
            playlist = null;
        }
    }
}
