/*
 * Keeps cache items in an access-ordered LinkedHashMap, so each get or put marks an item as most
 * recently used. Once the count passes maxSize, the least recently used item is evicted and its
 * file deleted. Work on items runs under the map's own monitor, while status listeners are called
 * after it is released. Every setter creates a missing item and so may evict another, and writeTo
 * and readFrom convert the map to tab-separated lines and back.
 */
package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one audio cache by key, at most maxSize of them: past that the least recently used
 * item is dropped and its file deleted. Its plain text form is one line an item:
 * key, file name, cached, status and progress, separated by tabs.
 */
public class AudioCacheMap {

    /**
     * Told when the file of a dropped item has been deleted, or could not be.
     */
    public interface DeleteListener {
        void onDeleted( String fname, String path, boolean deleted );
    }

    /**
     * With maxSize 0 each insertion is evicted at once: size 1 exceeds 0, and the new entry is
     * itself the eldest.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap( 0, null );

    /**
     * Volatile so a listener set on one thread is seen by others; each use reads the field once
     * into a local.
     */
    public volatile AudioCacheControl.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap( final int maxSize, final DeleteListener deleteListener ) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        // The third argument selects access order, which makes the eldest entry the least recently
        // used one.
        this.items = new LinkedHashMap<String, CacheItem>( 16, 0.75f, true ) {
            @Override
            protected boolean removeEldestEntry( final Map.Entry<String, CacheItem> eldest ) {
                // Called after each put. With maxSize 2, putting a, b, then c gives size 3, so a
                // is dropped.
                if ( size() <= AudioCacheMap.this.maxSize ) {
                    return false;
                }
                drop( eldest.getValue() );
                return true;
            }
        };
    }

    private void drop( final CacheItem item ) {
        final String path = filePathOf( item );
        // Items without a file name, or whose file is already gone, are removed without a listener
        // call.
        if ( path.length() > 0 && new File( path ).exists() ) {
            final boolean deleted = new File( path ).delete();
            final DeleteListener listener = deleteListener;
            if ( null != listener ) {
                listener.onDeleted( item.key, path, deleted );
            }
        }
    }

    /**
     * The item of the key, made when it is new.
     */
    private CacheItem itemOf( final String key ) {
        // Even this get counts as use, and the put may evict another item.
        CacheItem item = items.get( key );
        if ( null == item ) {
            item = new CacheItem( key );
            items.put( key, item );
        }
        return item;
    }

    /**
     * Runs outside the lock, so listener code never executes while this map's monitor is held.
     */
    private void statusChanged( final String key, final CacheItem.Status status ) {
        final AudioCacheControl.StatusListener listener = statusListener;
        if ( null != listener ) {
            listener.onStatusChanged( key, status );
        }
    }

    public synchronized boolean hasItem( final String key ) {
        return items.containsKey( key );
    }

    public synchronized boolean isCached( final String key ) {
        final CacheItem item = items.get( key );
        return null != item && item.cached;
    }

    public synchronized void setCached( final String key, final boolean cached ) {
        itemOf( key ).cached = cached;
    }

    public synchronized void setFileName( final String key, final String fileName ) {
        itemOf( key ).fileName = fileName;
    }

    public synchronized CacheItem.Status getStatus( final String key ) {
        final CacheItem item = items.get( key );
        return null != item ? item.status : null;
    }

    public void setStatus( final String key, final CacheItem.Status status ) {
        synchronized ( this ) {
            itemOf( key ).status = status;
        }
        statusChanged( key, status );
    }

    public synchronized void setProgress( final String key, final int progress ) {
        // Only setStatus and setProgressAndStatus notify the status listener.
        itemOf( key ).progress = progress;
    }

    public void setProgressAndStatus( final String key, final int progress, final CacheItem.Status status ) {
        synchronized ( this ) {
            final CacheItem item = itemOf( key );
            item.progress = progress;
            item.status = status;
        }
        statusChanged( key, status );
    }

    public synchronized CacheItem getItem( final String key ) {
        final CacheItem item = items.get( key );
        // Returns the stored item itself; an unknown key gives CacheItem.empty() and adds nothing.
        return null != item ? item : CacheItem.empty();
    }

    /**
     * @return The cache's folder, under java.io.tmpdir, which Android points at the app's cache
     * folder.
     */
    public String getDirectory() {
        return new File( System.getProperty( "java.io.tmpdir" ), "audio_cache" ).getPath();
    }

    /**
     * @return A new unique file name for the key, with the extension of its URL.
     */
    public String generateFileName( final String key ) {
        // If getFileName gives song.mp3, the result is a random UUID plus .mp3; a name without a
        // dot gives the bare UUID.
        final String name = AudioCacheService.getFileName( key );
        final int dot = name.lastIndexOf( '.' );
        return UUID.randomUUID().toString() + ( dot >= 0 ? name.substring( dot ) : "" );
    }

    public synchronized String getCacheName( final String key ) {
        final CacheItem item = items.get( key );
        return null != item ? item.fileName : "";
    }

    public synchronized String getFilePath( final String key ) {
        final CacheItem item = items.get( key );
        return null != item ? filePathOf( item ) : "";
    }

    private String filePathOf( final CacheItem item ) {
        // An empty file name yields an empty path rather than the directory, which drop relies on
        // to skip deletion.
        return item.fileName.length() > 0 ? new File( getDirectory(), item.fileName ).getPath() : "";
    }

    /**
     * Takes in the other map's items; where both maps hold a key, the other map's item wins.
     */
    public void mergeFrom( final AudioCacheMap other ) {
        // Copies under the other map's lock, then inserts under this one, so both monitors are
        // never held together and two maps merging into each other cannot deadlock. The inserts
        // may evict items and delete their files.
        final List<CacheItem> others;
        synchronized ( other ) {
            others = new ArrayList<>( other.items.values() );
        }
        synchronized ( this ) {
            for ( final CacheItem item : others ) {
                items.put( item.key, item );
            }
        }
    }

    /**
     * Lines come out least recently used first, so readFrom restores the same recency order. Each
     * status must be non-null for name(), and the stream is flushed but left open.
     */
    public synchronized void writeTo( final OutputStream out ) throws IOException {
        final Writer writer = new OutputStreamWriter( out, StandardCharsets.UTF_8 );
        for ( final CacheItem item : items.values() ) {
            writer.write( item.key + '\t' + item.fileName + '\t' + item.cached + '\t' + item.status.name() + '\t' + item.progress + '\n' );
        }
        writer.flush();
    }

    public synchronized void readFrom( final InputStream in ) throws IOException {
        final BufferedReader reader = new BufferedReader( new InputStreamReader( in, StandardCharsets.UTF_8 ) );
        String line;
        while ( null != ( line = reader.readLine() ) ) {
            // Limit -1 keeps trailing empty fields, so a line ending in a tab still counts 5
            // fields and then fails on its empty progress.
            final String[] fields = line.split( "\t", -1 );
            if ( fields.length != 5 ) {
                throw new IOException( "Not an audio cache line: " + line );
            }
            final CacheItem item = itemOf( fields[0] );
            item.fileName = fields[1];
            item.cached = Boolean.parseBoolean( fields[2] );
            try {
                item.status = CacheItem.Status.valueOf( fields[3] );
                item.progress = Integer.parseInt( fields[4] );
            }
            catch ( IllegalArgumentException e ) {
                throw new IOException( "Not an audio cache line: " + line, e );
            }
        }
    }
}
