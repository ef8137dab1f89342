/*
 * Carries TrackResolver's answer: locate sets exactly one of the two fields and leaves the other
 * null, so a caller can branch on file.
 */
package com.elvovex.lagu_terpopuler_offline;

import java.io.File;

/**
 * Where a track's source resolved to: a local file or a remote stream.
 */
final class TrackResult {
    /** The local file, or null for a remote stream. */
    final File file;
    /** The remote stream's URL, or null for a local file. */
    final String streamUrl;

    TrackResult(File file, String streamUrl) {
        this.file = file;
        this.streamUrl = streamUrl;
    }
}
