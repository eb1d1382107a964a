/*
 * Holds a track's four immutable strings; AudioDownloader uses fileUrl as the download key, and
 * the player lists title and shows description in its info dialog.
 */
package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

/**
 * One track of a playlist.
 */
public class AudioItem {

    public final String fileUrl;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String fileUrl, String title, String description, String trackType) {
        this.fileUrl = fileUrl;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
