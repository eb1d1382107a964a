/*
 * Binds to AudioCacheService on construction and listens for its DOWNLOADED, ALREADY_IN_CACHE and
 * ERROR local broadcasts. Requests made before the binding completes are queued. Once connected,
 * the service is switched to the player's cache and the queued requests are replayed. Each request
 * parks its listener under the track's URL until a broadcast names it, and release unregisters and
 * unbinds.
 */
package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gets a track's audio through the bound AudioCacheService, which downloads it into the player's
 * cache once and answers from the cache after that.
 */
class AudioDownloader {

    interface DownloadListener {
        void onAudioDataReady(AudioData audioData);

        void onMessage(String message, int level);
    }

    /** The player's cache: what was downloaded into it is kept in its file. */
    static final String CACHE_NAME = "audioplayer_cache";

    private final Context context;
    /** Listeners waiting for their download, by URL. */
    private final Map<String, DownloadListener> waiting = new HashMap<>();
    /** Requests made before the service was bound. */
    private final Map<AudioItem, DownloadListener> beforeBinding = new LinkedHashMap<>();
    /**
     * Null until onServiceConnected and again after a disconnect; download checks it to decide
     * whether to queue.
     */
    private AudioCacheService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Switched before replaying, so the queued downloads go into the player's cache.
            service.switchTo(CACHE_NAME);
            // Replays in request order; a second request for the same AudioItem object before
            // binding has replaced the first listener.
            for (Map.Entry<AudioItem, DownloadListener> request : beforeBinding.entrySet()) {
                download(request.getKey(), request.getValue());
            }
            // The loop queues nothing new, because download queues only while service is null.
            beforeBinding.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Requests made after a disconnect queue again and wait for the next
            // onServiceConnected.
            service = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
                // The error names the item that failed. An error from loading or saving the cache
                // names none.
                DownloadListener listener = waiting.remove(intent.getStringExtra("com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FILE"));
                // Removed before the call, so each parked listener hears back at most once.
                if (listener != null) {
                    listener.onMessage(intent.getStringExtra("com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.ERROR_MESSAGE"), -1);
                }
            } else {
                DownloadListener listener = waiting.remove(intent.getStringExtra("com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.FROM_URI"));
                if (listener != null) {
                    // DOWNLOADED and ALREADY_IN_CACHE both hand over the TO_PATH file.
                    listener.onAudioDataReady(new AudioData(intent.getStringExtra("com.galberex.reggaemalaysiaofflinefullalbum2021.donate.extra.TO_PATH")));
                }
            }
        }
    };

    AudioDownloader(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter("com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCache.broadcast.ERROR");
        // Senders must add CATEGORY_DEFAULT too, or the filter does not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Binding completes asynchronously, so early download calls land in beforeBinding.
        context.bindService(new Intent(context, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
    }

    void download(AudioItem audioItem, DownloadListener listener) {
        if (service == null) {
            beforeBinding.put(audioItem, listener);
            return;
        }
        // Keyed by URL, so a second request for the same URL replaces the first listener, which
        // then never hears back. It is put before the call so a reply during it finds the
        // listener.
        waiting.put(audioItem.fileUrl, listener);
        if (!service.download(audioItem.fileUrl)) {
            waiting.remove(audioItem.fileUrl);
            listener.onMessage(context.getString(R.string.unable_to_download, audioItem.title), -1);
        }
    }

    void release() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // Listeners still waiting are never called after this.
        context.unbindService(connection);
    }
}
