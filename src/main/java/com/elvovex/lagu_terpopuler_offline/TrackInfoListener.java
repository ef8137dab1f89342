/*
 * Single-method callback, so a lambda can take a read's result.
 */
package com.elvovex.lagu_terpopuler_offline;

/**
 * Receives a local file's tags on the main thread: null when the file has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
