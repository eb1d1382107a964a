package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and hands the result to its callback on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onComplete( boolean deleted );
    }

    private final DeleteCallback callback;

    FileDeleteTask( final DeleteCallback callback ) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground( final String... paths ) {
        // Only the first path is used; execute must be given at least one.
        return new File( paths[0] ).delete();
    }

    @Override
    protected void onPostExecute( final Boolean deleted ) {
        // Runs on the main thread, so the callback may touch views.
        callback.onComplete( deleted );
    }
}
