/*
 * Downloads one URL to one file per intent on the IntentService worker thread, then reports the
 * outcome as local broadcasts that copy every extra of the request, so a receiver can tell
 * requests apart by their FROM_URI extra. A cancel is handled in two places that share the
 * cancelled set: onStartCommand runs on the main thread and marks the URI at once, so a running or
 * queued download sees it. onHandleIntent clears the mark only when the cancel itself reaches the
 * front of the queue. PROGRESS broadcasts add the bytes written so far and the total length.
 */
package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches a URL over HTTP into a file on a worker thread, one request at a time, and reports
 * DOWNLOADING, PROGRESS and DOWNLOADED, or ERROR or CANCELLED, through local broadcasts that
 * carry the request's extras.
 */
public class FileDownloader extends IntentService {

    /**
     * The URIs whose downloads are cancelled. A cancel is queued behind the downloads it may stop,
     * and takes its URI out again when it is handled.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        // The name given to the superclass names the worker thread that runs onHandleIntent.
        super( "FileDownloader" );
    }

    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId ) {
        // Marking here rather than in onHandleIntent matters because the worker may be busy
        // copying this very URI; waiting for the queue would let the download run to the end.
        if ( null != intent && "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.FileDownloader.action.CANCEL".equals( intent.getAction() ) ) {
            final String fromUri = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FROM_URI" );
            if ( null != fromUri ) {
                cancelled.add( fromUri );
            }
        }
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    protected void onHandleIntent( final Intent intent ) {
        if ( null == intent ) {
            return;
        }
        final String fromUri = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FROM_URI" );
        // A cancel reaches this point only after every intent queued before it has been handled.
        // Removing the mark here means a download of the same URI queued after the cancel runs
        // normally.
        if ( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.FileDownloader.action.CANCEL".equals( intent.getAction() ) ) {
            if ( null != fromUri ) {
                cancelled.remove( fromUri );
            }
            return;
        }
        final String toPath = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.TO_PATH" );
        // A download queued before the cancel is skipped without connecting at all.
        if ( cancelled.contains( fromUri ) ) {
            broadcast( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.FileDownloader.broadcast.CANCELLED", intent, null );
            return;
        }
        broadcast( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.FileDownloader.broadcast.DOWNLOADING", intent, null );

        final File file = new File( toPath );
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL( fromUri ).openConnection();
            final String accept = intent.getStringExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.ACCEPT_HEADER" );
            if ( null != accept ) {
                connection.setRequestProperty( "Accept", accept );
            }
            final int code = connection.getResponseCode();
            // Any status but 200 is treated as a failure, so 204 or 206 responses also end in
            // ERROR and no file is written.
            if ( code != HttpURLConnection.HTTP_OK ) {
                broadcast( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.FileDownloader.broadcast.ERROR", intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri );
                return;
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.UNACCEPTABLE_MIME_TYPES" );
            // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg". List
            // entries therefore have to be lowercase and carry no parameters. A missing
            // Content-Type header or a missing list skips the check.
            if ( null != contentType && null != unacceptable &&
                 unacceptable.contains( contentType.split( ";" )[0].trim().toLowerCase() ) )
            {
                broadcast( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.FileDownloader.broadcast.ERROR", intent, "Unacceptable content type " + contentType + ": " + fromUri );
                return;
            }

            // This is -1 when the server sends no length, and that value is passed to receivers
            // unchanged as TOTAL_BYTES.
            final long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            try ( InputStream in = connection.getInputStream();
                  OutputStream out = new FileOutputStream( file ) )
            {
                // One PROGRESS broadcast is sent per read, so how many arrive depends on how the
                // stream delivers its chunks, each at most 16 KiB.
                final byte[] buffer = new byte[16384];
                int read;
                while ( ( read = in.read( buffer ) ) >= 0 ) {
                    // The check comes before the write, so the chunk read when the cancel is seen
                    // is dropped. The streams are closed by the try block before the file is
                    // deleted below.
                    if ( cancelled.contains( fromUri ) ) {
                        break;
                    }
                    out.write( buffer, 0, read );
                    progressBytes += read;
                    final Intent progress = broadcastIntent( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.FileDownloader.broadcast.PROGRESS", intent );
                    progress.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.PROGRESS_BYTES", progressBytes );
                    progress.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.TOTAL_BYTES", totalBytes );
                    LocalBroadcastManager.getInstance( this ).sendBroadcast( progress );
                }
            }
            // The partly written file is removed. A cancel that lands after the last read but
            // before this check also turns a complete download into CANCELLED.
            if ( cancelled.contains( fromUri ) ) {
                file.delete();
                broadcast( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.FileDownloader.broadcast.CANCELLED", intent, null );
            }
            else {
                broadcast( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.FileDownloader.broadcast.DOWNLOADED", intent, null );
            }
        }
        catch ( IOException e ) {
            // Any IOException, including a malformed URL or a target file that cannot be opened,
            // deletes whatever was written before ERROR is sent with the exception text.
            file.delete();
            broadcast( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.FileDownloader.broadcast.ERROR", intent, e.toString() );
        }
        finally {
            if ( null != connection ) {
                connection.disconnect();
            }
        }
    }

    private static Intent broadcastIntent( final String action, final Intent request ) {
        final Intent bIntent = new Intent( action );
        bIntent.addCategory( Intent.CATEGORY_DEFAULT );
        // Copying the request's extras lets receivers see FROM_URI, TO_PATH and any other extra
        // they put in the request.
        bIntent.putExtras( request );
        return bIntent;
    }

    private void broadcast( final String action, final Intent request, final String errorMessage ) {
        final Intent bIntent = broadcastIntent( action, request );
        // The error message extra is only added for ERROR broadcasts; the other actions pass null.
        if ( null != errorMessage ) {
            bIntent.putExtra( "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.ERROR_MESSAGE", errorMessage );
        }
        LocalBroadcastManager.getInstance( this ).sendBroadcast( bIntent );
    }
}
