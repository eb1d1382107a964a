/*
 * Drives the player screen. On creation it wires the list and buttons, creates an AudioDownloader,
 * registers for playlist and cache-error broadcasts and asks the playlist manager to load the
 * saved playlist. If none loads, it builds a shell playlist and has the manager expand it from
 * resource arrays and save it. Tapping a track resets the playing state and requests its audio,
 * and when the downloader reports the cached file, one shared MediaPlayer plays it. The info
 * control reads tags on a worker thread and shows them in managed dialogs: id 3 while reading, id
 * 2 for the result. updateControls redraws buttons and error text from the activity's fields after
 * each change.
 */
package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the playlist's tracks, the track that plays, and its info.
 */
public class Audioplayer_1610152092_9e293c436d extends Activity
{
    /** The file the player's playlist is saved to. */
    static final String PLAYLIST_FILE = "audioplayer_playlist.json";

    /**
     * Shown by updateControls; cleared on each new track and set by download errors or a failed
     * player start.
     */
    String lastErrorMessage;
    /**
     * These six fields fill dialog 2 in onPrepareDialog, and the title and artist also fill the
     * now-playing views.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoDescription = "";
    /**
     * Switches the info button's label; reset whenever a new track is picked or started.
     */
    boolean infoReady;

    /**
     * Keeps the info button disabled while a tag read is running.
     */
    private boolean fetchingInfo;
    private MediaPlayer mediaPlayer;
    private AudioItem playingItem;
    private AudioData playingData;
    private AudioDownloader audioDownloader;
    private ArrayAdapter<String> trackAdapter;
    /**
     * Kept in step with trackAdapter's titles, so one list position indexes both.
     */
    private final List<AudioItem> tracks = new ArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if (Audioplayer_1610152092_9e293c436d_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
            {
                expandPlaylist();
            }
            else if (Audioplayer_1610152092_9e293c436d_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || Audioplayer_1610152092_9e293c436d_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action))
            {
                // Loaded and expanded both redraw from the manager's current playlist.
                showPlaylist(Audioplayer_1610152092_9e293c436d_PlaylistManager.getCurrentPlaylist());
            }
            else
            {
                // Of the registered actions only the cache ERROR reaches here; redrawing shows any
                // message stored meanwhile.
                updateControls(Audioplayer_1610152092_9e293c436d.this);
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        trackAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        final ListView trackList = findViewById(R.id.track_list);
        trackList.setAdapter(trackAdapter);
        trackList.setOnItemClickListener((parent, view, position, id) -> playTrack(tracks.get(position)));
        findViewById(R.id.play_pause).setOnClickListener(view -> playOrPause());
        findViewById(R.id.info).setOnClickListener(view -> fetchTrackInfo());

        // The downloader listens first, so its listener has set the error message before this
        // screen's receiver shows it.
        audioDownloader = new AudioDownloader(this);
        final IntentFilter filter = new IntentFilter(Audioplayer_1610152092_9e293c436d_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1610152092_9e293c436d_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1610152092_9e293c436d_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction("com.galberex.reggaemalaysiaofflinefullalbum2021.donate.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // The answer arrives as one of the playlist broadcasts registered above.
        startService(Audioplayer_1610152092_9e293c436d_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        // With no player yet, play starts disabled, and info stays disabled until a track is
        // picked.
        updateControls(this);
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        audioDownloader.release();
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * No saved playlist, or a stale one: the shell playlist is expanded from the track arrays and
     * saved.
     */
    private void expandPlaylist()
    {
        final Playlist shell = new Playlist(getString(R.string.playlist_name), getString(R.string.playlist_name));
        shell.title = getString(R.string.playlist_title);
        shell.artist = getString(R.string.playlist_artist);
        // The shell becomes current before expansion starts; its id and name both come from
        // playlist_name.
        Audioplayer_1610152092_9e293c436d_PlaylistManager.setCurrentPlaylist(shell);

        final Intent intent = new Intent(Audioplayer_1610152092_9e293c436d_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1610152092_9e293c436d_PlaylistManager.class);
        // Resource ids of the four arrays are passed, not their contents.
        intent.putExtra("com.galberex.reggaemalaysiaofflinefullalbum2021.donate.PlaylistManager.extra.FILES_RES_ID", R.array.track_files);
        intent.putExtra("com.galberex.reggaemalaysiaofflinefullalbum2021.donate.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles);
        intent.putExtra("com.galberex.reggaemalaysiaofflinefullalbum2021.donate.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra("com.galberex.reggaemalaysiaofflinefullalbum2021.donate.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra("com.galberex.reggaemalaysiaofflinefullalbum2021.donate.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The result is written to PLAYLIST_FILE, the same file onCreate loads from.
        intent.putExtra("com.galberex.reggaemalaysiaofflinefullalbum2021.donate.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(final Playlist playlist)
    {
        // The header comes from AudioService's playlist, not from the parameter, and is left
        // unchanged when that is null.
        final Playlist shown = AudioService.getPlaylist();
        if (shown != null)
        {
            ((TextView) findViewById(R.id.playlist_title)).setText(shown.title + " - " + shown.artist);
        }
        // Both lists are cleared even for a null playlist, keeping their positions aligned.
        tracks.clear();
        trackAdapter.clear();
        if (playlist != null)
        {
            tracks.addAll(playlist.tracks);
            for (final AudioItem track : playlist.tracks)
            {
                trackAdapter.add(track.title);
            }
        }
    }

    private void playTrack(final AudioItem audioItem)
    {
        lastErrorMessage = null;
        playingItem = audioItem;
        // playingData stays null until the download listener fires, so an info request in between
        // shows only the title and description.
        playingData = null;
        infoReady = false;
        // Each request gets its own listener tied to this track; the result arrives through
        // AudioDownloader.
        audioDownloader.download(audioItem, new TrackDownloadListener(this, audioItem));
        updateControls(this);
    }

    private void playOrPause()
    {
        // Without a player the button does nothing, and updateControls keeps it disabled then.
        if (mediaPlayer != null)
        {
            if (mediaPlayer.isPlaying())
            {
                mediaPlayer.pause();
            }
            else
            {
                mediaPlayer.start();
            }
        }
        updateControls(this);
    }

    /**
     * Reads the playing track's tags off the main thread, with dialog 3 shown meanwhile; dialog 2 is
     * made afresh for each request.
     */
    private void fetchTrackInfo()
    {
        // Snapshots the fields so the worker and the fallback use the track chosen at request
        // time, even if another is picked meanwhile.
        final AudioItem audioItem = playingItem;
        final AudioData audioData = playingData;
        fetchingInfo = true;
        infoReady = false;
        updateControls(this);
        // Removing dialog 2 makes onCreateDialog build it again for the result; dialog 3 is the
        // spinner shown while reading.
        removeDialog(2);
        showDialog(3);
        if (audioData == null)
        {
            // Already on the UI thread, so runOnUiThread runs it at once.
            runOnUiThread(new ShowBlankTrackInfo(this, audioItem));
            return;
        }
        new Thread(() -> {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try
            {
                retriever.setDataSource(audioData.path);
                final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                // info is null only when all three tags are missing; artist X with no album or
                // genre gives artist X with empty album and genre.
                final TrackInfo info = artist == null && album == null && genre == null ? null
                        : new TrackInfo(artist == null ? "" : artist, album == null ? "" : album, genre == null ? "" : genre);
                // Views and dialogs are touched only after posting back to the UI thread.
                runOnUiThread(() -> new ShowTrackInfo(this, audioItem).onTrackInfoFetched(info));
            }
            catch (RuntimeException e)
            {
                // A bad path makes setDataSource throw; this clears the fetch flag, redraws and
                // shows the toast.
                runOnUiThread(() -> {
                    endTrackInfoFetch(this);
                    updateControls(this);
                    new ShowTrackInfoError(this).run();
                });
            }
            finally
            {
                try
                {
                    // release can throw IOException in this API, so it is caught inside finally.
                    retriever.release();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        if (id == 2)
        {
            // The empty message is replaced in onPrepareDialog each time the dialog is shown.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage("")
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3)
        {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.reading_track_info));
            progressDialog.setIndeterminate(true);
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        if (id == 2)
        {
            ((AlertDialog) dialog).setMessage(getString(R.string.track_info_text,
                    infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription));
        }
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Makes the player once, then plays the track's data on it.
     */
    static void createMediaPlayerIfNeeded(final Audioplayer_1610152092_9e293c436d activity, final AudioItem audioItem, final AudioData audioData)
    {
        // One MediaPlayer is made and reused for every track.
        if (activity.mediaPlayer == null)
        {
            activity.mediaPlayer = new MediaPlayer();
        }
        activity.playingItem = audioItem;
        activity.playingData = audioData;
        activity.infoReady = false;
        try
        {
            // reset returns the player to idle, the only state where setDataSource is allowed,
            // whether or not something was playing.
            activity.mediaPlayer.reset();
            activity.mediaPlayer.setDataSource(audioData.path);
            // prepare is synchronous, so start runs only once the file is ready.
            activity.mediaPlayer.prepare();
            activity.mediaPlayer.start();
        }
        catch (IOException | RuntimeException e)
        {
            // Any failure is kept as text and shown by the updateControls below.
            activity.lastErrorMessage = e.toString();
        }
        updateControls(activity);
    }

    /** Ends the info fetch that the info control started. */
    static void endTrackInfoFetch(final Audioplayer_1610152092_9e293c436d activity)
    {
        // Only clears the flag; callers redraw the controls themselves.
        activity.fetchingInfo = false;
    }

    static void populateNowplayingFields(final Audioplayer_1610152092_9e293c436d activity)
    {
        ((TextView) activity.findViewById(R.id.nowplaying_title)).setText(activity.infoTitle);
        ((TextView) activity.findViewById(R.id.nowplaying_artist)).setText(activity.infoArtist);
    }

    static void updateControls(final Audioplayer_1610152092_9e293c436d activity)
    {
        final Button playPause = activity.findViewById(R.id.play_pause);
        final boolean playing = activity.mediaPlayer != null && activity.mediaPlayer.isPlaying();
        playPause.setText(playing ? R.string.pause : R.string.play);
        // Enabled once any player exists, even if its last prepare failed.
        playPause.setEnabled(activity.mediaPlayer != null);
        final Button info = activity.findViewById(R.id.info);
        info.setText(activity.infoReady ? R.string.track_info : R.string.get_track_info);
        // Info needs a chosen track and no read in progress.
        info.setEnabled(activity.playingItem != null && !activity.fetchingInfo);
        ((TextView) activity.findViewById(R.id.error_message)).setText(activity.lastErrorMessage == null ? "" : activity.lastErrorMessage);
    }

    static final class TrackDownloadListener implements AudioDownloader.DownloadListener
    {
        final Audioplayer_1610152092_9e293c436d outer;
        final AudioItem audioItem;

        TrackDownloadListener(final Audioplayer_1610152092_9e293c436d outer, final AudioItem audioItem)
        {
            this.outer = outer;
            this.audioItem = audioItem;
        }

        @Override
        public final void onAudioDataReady(final AudioData audioData)
        {
            createMediaPlayerIfNeeded(this.outer, this.audioItem, audioData);
        }

        @Override
        public final void onMessage(final String message, final int level)
        {
            // Levels -3 and -1 store the message and others are ignored. It appears at the next
            // redraw: for a refused download that is playTrack's own updateControls, since
            // onMessage runs inside download.
            switch (level)
            {
                case -3:
                case -1:
                    this.outer.lastErrorMessage = message;
                    break;
                default:
                    break;
            }
        }
    }

    static final class ShowTrackInfo implements TrackInfoListener
    {
        final Audioplayer_1610152092_9e293c436d outer;
        final AudioItem audioItem;

        ShowTrackInfo(final Audioplayer_1610152092_9e293c436d outer, final AudioItem audioItem)
        {
            this.outer = outer;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfoFetched(final TrackInfo info)
        {
            // The spinner goes first, then the fetch flag is cleared.
            outer.removeDialog(3);
            endTrackInfoFetch(this.outer);
            // The title always comes from the playlist item rather than the tags, and the comment
            // is always blank.
            this.outer.infoTitle = this.audioItem.title;
            if (info != null)
            {
                this.outer.infoArtist = info.artist;
                this.outer.infoAlbum = info.album;
                this.outer.infoGenre = info.genre;
            }
            else
            {
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
                this.outer.infoGenre = "";
            }
            this.outer.infoComment = "";
            this.outer.infoDescription = this.audioItem.description;
            populateNowplayingFields(this.outer);
            this.outer.infoReady = true;
            updateControls(this.outer);
            // Dialog 2 was removed in fetchTrackInfo, so it is built anew here and filled by
            // onPrepareDialog.
            outer.showDialog(2);
        }
    }

    /**
     * Fallback for when no track info is available: ShowTrackInfo with no info, which shows the title
     * and description with the other fields blank.
     */
    static final class ShowBlankTrackInfo implements Runnable
    {
        final Audioplayer_1610152092_9e293c436d outer;
        final AudioItem audioItem;

        ShowBlankTrackInfo(final Audioplayer_1610152092_9e293c436d outer, final AudioItem audioItem)
        {
            this.outer = outer;
            this.audioItem = audioItem;
        }

        @Override
        public final void run()
        {
            new ShowTrackInfo(this.outer, this.audioItem).onTrackInfoFetched(null);
        }
    }

    static final class ShowTrackInfoError implements Runnable
    {
        final Audioplayer_1610152092_9e293c436d outer;

        ShowTrackInfoError(final Audioplayer_1610152092_9e293c436d outer)
        {
            this.outer = outer;
        }

        @Override
        public final void run()
        {
            // Only hides the spinner and shows the toast; the caller has already ended the fetch
            // and redrawn.
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
