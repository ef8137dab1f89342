/*
 * Holds the fields of one playlist track, as shown in the grid and the track-info dialog.
 */
package com.elvovex.lagu_terpopuler_offline;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public int trackId;
    public String title;
    public String description;
    public String source;
    public String imageUrl;
    public String trackType;
}
