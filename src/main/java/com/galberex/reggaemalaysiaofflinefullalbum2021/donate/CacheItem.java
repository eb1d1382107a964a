package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

/**
 * One item of the audio cache: the URI it comes from, the name of its file in the cache folder,
 * whether it is kept in the cache, its status and its download progress.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    /**
     * Starts as the empty string rather than null, so callers can read it before a file name is
     * set.
     */
    public String fileName = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    public CacheItem( final String key ) {
        this.key = key;
    }

    public static CacheItem empty() {
        return new CacheItem( "" );
    }
}
