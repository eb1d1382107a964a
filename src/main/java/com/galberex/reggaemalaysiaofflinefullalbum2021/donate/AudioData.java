package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

/**
 * The cached file a track plays from.
 */
public class AudioData {

    /**
     * Taken from a download broadcast's TO_PATH extra and passed as is to MediaPlayer and
     * MediaMetadataRetriever.
     */
    public final String path;

    public AudioData(String path) {
        this.path = path;
    }
}
