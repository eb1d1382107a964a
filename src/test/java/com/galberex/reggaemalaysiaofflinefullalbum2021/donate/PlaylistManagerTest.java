/*
 * Tests two playlist manager services, one addressed under B_NAMES and the other under A_NAMES, by
 * sending them intents and running host. The receiver records each broadcast as its last name
 * segment, followed by the STATUS extra when present, with "A " in front for the second manager's
 * names. Playlists are compared as text built by show(). write() saves a one-track playlist and
 * then rewrites its savedAt so the file looks a given age. Expansion fills a playlist from four
 * resource arrays.
 */
package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

import static com.galberex.reggaemalaysiaofflinefullalbum2021.donate.Audioplayer_1610152092_9e293c436d_PlaylistManager.createLoadIntent;
import static com.galberex.reggaemalaysiaofflinefullalbum2021.donate.Audioplayer_1610152092_9e293c436d_PlaylistManager.getCurrentPlaylist;
import static com.galberex.reggaemalaysiaofflinefullalbum2021.donate.Audioplayer_1610152092_9e293c436d_PlaylistManager.isExpanding;
import static com.galberex.reggaemalaysiaofflinefullalbum2021.donate.Audioplayer_1610152092_9e293c436d_PlaylistManager.isLoading;
import static com.galberex.reggaemalaysiaofflinefullalbum2021.donate.Audioplayer_1610152092_9e293c436d_PlaylistManager.isSaving;
import static com.galberex.reggaemalaysiaofflinefullalbum2021.donate.Audioplayer_1610152092_9e293c436d_PlaylistManager.readStatus;
import static com.galberex.reggaemalaysiaofflinefullalbum2021.donate.Audioplayer_1610152092_9e293c436d_PlaylistManager.setCurrentPlaylist;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 13-17 of the playlist managers (JOBS.md), driven through their intents with {@link Host}
 * playing the system's part, and the rules of their load, save and cancel paths.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PKG = "com.galberex.reggaemalaysiaofflinefullalbum2021.donate.";
    private static final String B_NAMES = PKG + "Audioplayer_1610152092_9e293c436d.PlaylistManager.";
    private static final String A_NAMES = PKG + "Audioplayer_1610151648_112e861dfe.PlaylistManager.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * MINUTE and HOUR are in milliseconds, matching the MAX_AGE_MILLISECS extra.
     */
    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;
    /**
     * SHELL is show() of shell(), SAVED_TRACK is withTrack()'s track line, and TRACKS are the
     * three lines expected after expanding from the resource arrays.
     */
    private static final String SHELL = "pl-1|Reggae|Album|Band";
    private static final String SAVED_TRACK = "\nhttp://localhost:8642/x.wav|X|Saved|audio";
    private static final String TRACKS = "\nhttp://localhost:8642/track1.wav|Track 1|First track of the album|audio"
            + "\nhttp://localhost:8642/track2.wav|Track 2|Second track of the album|audio"
            + "\nhttp://localhost:8642/track3.wav|Track 3|Third track of the album|audio";

    /**
     * One entry per broadcast, in order of arrival. Each test compares this whole list.
     */
    private final List<String> got = new ArrayList<>();
    private Application app;
    private Host host;
    /**
     * Kept in a field because SharedPreferences does not hold a strong reference to its change
     * listeners.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String names : new String[] {B_NAMES, A_NAMES}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(names + "broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example, an A_NAMES PLAYLIST_NOT_LOADED broadcast with status NOT_FOUND is
                // recorded as "A PLAYLIST_NOT_LOADED NOT_FOUND".
                got.add((action.startsWith(A_NAMES) ? "A " : "") + action.substring(action.lastIndexOf('.') + 1)
                        + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    @Test
    public void loadEndsLoadedOrNotLoadedWithItsStatus() throws Exception {
        // Against a one-hour max age, fresh was saved one minute ago and stale two hours ago.
        write("fresh", MINUTE);
        write("stale", 2 * HOUR);
        // "{" is not valid JSON, so this load ends in ERROR_LOADING rather than NOT_FOUND.
        Files.write(app.getFileStreamPath("broken").toPath(), "{".getBytes(UTF_8));
        // Both static playlists are cleared so only a successful load here can set them.
        setCurrentPlaylist(null);
        AudioService.setPlaylist(null);
        send(load("fresh", HOUR), load("stale", HOUR), load("missing", HOUR), load("broken", HOUR));
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND",
                "PLAYLIST_NOT_LOADED ERROR_LOADING"), got);
        // Only the fresh load becomes current, and AudioService is handed the same instance.
        assertEquals(SHELL + SAVED_TRACK, show(getCurrentPlaylist()));
        assertSame(getCurrentPlaylist(), AudioService.getPlaylist());
    }

    @Test
    public void expandFillsTheShellFromTheArraysAndSavesItWhenAsked() throws Exception {
        setCurrentPlaylist(shell());
        // Expanding without SAVE_AFTER_EXPANDING writes no file. The second expansion, with saving
        // on, adds one PLAYLIST_SAVED.
        send(expand(b("EXPAND", "expanded"), false));
        assertFalse(app.getFileStreamPath("expanded").exists());
        setCurrentPlaylist(shell());
        send(expand(b("EXPAND", "expanded"), true));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
        assertEquals(SHELL + TRACKS, show(getCurrentPlaylist()));
        assertEquals(SHELL + TRACKS, show(read("expanded")));
    }

    @Test
    public void saveWritesTheCurrentPlaylistToTheNamedFile() throws Exception {
        setCurrentPlaylist(withTrack());
        send(b("SAVE", "saved"));
        assertEquals(asList("PLAYLIST_SAVED"), got);
        assertEquals(SHELL + SAVED_TRACK, show(read("saved")));
    }

    @Test
    public void cancelWinsOverAFinishedLoadAndOverAnExpansion() throws Exception {
        write("fresh", MINUTE);
        Playlist shell = shell();
        setCurrentPlaylist(shell);
        // CANCEL is queued first. The load that follows ends as CANCELLED_LOADING and the
        // expansion as CANCELLED_EXPANDING, leaving the current playlist unchanged and no file
        // written.
        send(b("CANCEL", null), load("fresh", HOUR), expand(b("EXPAND", "expanded"), true));
        assertEquals(asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), got);
        assertSame(shell, getCurrentPlaylist());
        assertFalse(app.getFileStreamPath("expanded").exists());
    }

    @Test
    public void statusAndItsChecksAreReadBackFromPreferences() {
        List<String> seen = new ArrayList<>();
        // Records the status and the three flags after every preference change, giving the
        // sequence of states the manager passes through.
        listener = (preferences, key) -> seen.add(readStatus(app) + (isLoading(app) ? " loading" : "")
                + (isSaving(app) ? " saving" : "") + (isExpanding(app) ? " expanding" : ""));
        // The preferences file name is the prefix without its trailing dot, for example "a.b."
        // becomes "a.b".
        String prefsName = Audioplayer_1610152092_9e293c436d_PlaylistManager.getPrefix().replaceAll("\\.$", "");
        app.getSharedPreferences(prefsName, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener);
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(app));
        Audioplayer_1610152092_9e293c436d_PlaylistManager manager =
                host.service(Audioplayer_1610152092_9e293c436d_PlaylistManager.class.getName());
        // A missing file goes LOADING, with only the loading flag, then NOT_FOUND. An expansion
        // with saving sets all three flags at once, then EXPANDED, SAVING and SAVED.
        manager.onHandleIntent(createLoadIntent(app, "missing"));
        setCurrentPlaylist(shell());
        manager.onHandleIntent(expand(b("EXPAND", "expanded"), true));
        assertEquals(asList("LOADING loading", "NOT_FOUND", "EXPANDING loading saving expanding", "EXPANDED",
                "SAVING saving", "SAVED"), seen);
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
    }

    @Test
    public void managerALoadsExpandsSavesAndReloadsUnderItsOwnNames() throws Exception {
        Audioplayer_1610151648_112e861dfe_PlaylistManager.setCurrentPlaylist(null);
        // a-list does not exist yet, so the first load reports NOT_FOUND. The later expansion
        // saves it, so the one-hour reload finds it FRESH.
        send(Audioplayer_1610151648_112e861dfe_PlaylistManager.createLoadIntent(app, "a-list"));
        Audioplayer_1610151648_112e861dfe_PlaylistManager.setCurrentPlaylist(shell());
        send(expand(a("EXPAND", "a-list"), true));
        Audioplayer_1610151648_112e861dfe_PlaylistManager.setCurrentPlaylist(null);
        send(a("LOAD", "a-list").putExtra(EXTRA + "MAX_AGE_MILLISECS", HOUR));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1610151648_112e861dfe_PlaylistManager.readStatus(app));
        Files.write(app.getFileStreamPath("broken").toPath(), "{".getBytes(UTF_8));
        // The broken file gives ERROR_LOADING under this manager's names too, and the current
        // playlist stays the one loaded before.
        send(a("LOAD", "broken"));
        assertEquals(asList("A PLAYLIST_NOT_LOADED NOT_FOUND", "A PLAYLIST_EXPANDED", "A PLAYLIST_SAVED", "A PLAYLIST_LOADED",
                "A PLAYLIST_NOT_LOADED ERROR_LOADING"), got);
        assertEquals(SHELL + TRACKS, show(Audioplayer_1610151648_112e861dfe_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void maxAgeZeroAcceptsAnyAgeAndASaveInTheFutureIsStale() throws Exception {
        // createLoadIntent sets no max age, which accepts both the 5000-day-old file and the one
        // saved an hour in the future. A one-hour max age still rejects the future one as STALE.
        write("old", 5000 * 24 * HOUR);
        write("future", -HOUR);
        send(createLoadIntent(app, "old"), createLoadIntent(app, "future"), load("future", HOUR));
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE"), got);
    }

    @Test
    public void anEmptyFileNameIsAnError() {
        setCurrentPlaylist(withTrack());
        // An empty file name gives ERROR broadcasts, not PLAYLIST_NOT_LOADED, for both load and
        // save.
        send(load("", HOUR), b("SAVE", ""));
        assertEquals(asList("ERROR ERROR_LOADING", "ERROR ERROR_SAVING"), got);
    }

    private void send(Intent... intents) {
        // All intents are started before a single host.run(), so they are handled in the order
        // given.
        for (Intent intent : intents) {
            app.startService(intent);
        }
        host.run();
    }

    private Intent b(String action, String fileName) {
        return new Intent(B_NAMES + "action." + action, null, app, Audioplayer_1610152092_9e293c436d_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent a(String action, String fileName) {
        return new Intent(A_NAMES + "action." + action, null, app, Audioplayer_1610151648_112e861dfe_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent load(String fileName, long maxAge) {
        // Builds a B-manager LOAD intent for the file with the given maximum age in milliseconds.
        return b("LOAD", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private static Intent expand(Intent intent, boolean save) {
        // Adds the resource array ids and the save flag to the intent passed in, so the same
        // helper serves both managers.
        return intent.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    private static Playlist shell() {
        Playlist playlist = new Playlist("pl-1", "Reggae");
        playlist.title = "Album";
        playlist.artist = "Band";
        return playlist;
    }

    private static Playlist withTrack() {
        Playlist playlist = shell();
        playlist.tracks.add(new AudioItem("http://localhost:8642/x.wav", "X", "Saved", "audio"));
        return playlist;
    }

    /** Saves a playlist with one track under the name, as saved the given time ago. */
    private void write(String fileName, long age) throws Exception {
        new Playlist.PlaylistLoader(withTrack()).save(app, fileName);
        Path path = app.getFileStreamPath(fileName).toPath();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(path), UTF_8));
        // savedAt becomes now minus age. A negative age, such as -HOUR, puts the save in the
        // future.
        Files.write(path, json.put("savedAt", System.currentTimeMillis() - age).toString().getBytes(UTF_8));
    }

    private Playlist read(String fileName) throws Exception {
        // Reads a saved file back with its own loader, independent of either manager's current
        // playlist.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, fileName);
        return loader.getPlaylist(app);
    }

    private static String show(Playlist playlist) {
        // Header fields and each track are joined with "|", one track per line, in the layout of
        // SHELL and TRACKS.
        StringBuilder text = new StringBuilder(playlist.playlistId + "|" + playlist.name + "|" + playlist.title + "|" + playlist.artist);
        for (AudioItem track : playlist.tracks) {
            text.append('\n').append(track.fileUrl).append('|').append(track.title).append('|')
                    .append(track.description).append('|').append(track.trackType);
        }
        return text.toString();
    }
}
