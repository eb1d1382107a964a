/*
 * Launches the player activity against a local server that returns a 10-byte audio/wav body for
 * paths ending in track.wav and 404 for everything else, counting every request. launchWithTracks
 * saves a playlist of those URLs to the player's playlist file before launch; choose clicks a row
 * and then runs host. Tests cover playing a track downloaded once and then served from the cache,
 * showing a download error, and the track info dialog filled from tags registered on
 * ShadowMediaMetadataRetriever under the cached file's path.
 */
package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The player screen as the system launches it, with its tracks served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts every request, including 404s. A count that stays at 1 shows a replay came from the
     * cache.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    private HttpServer server;
    private Host host;
    private Audioplayer_1610152092_9e293c436d player;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            fetches.incrementAndGet();
            byte[] body = "RIFF-audio".getBytes();
            boolean found = exchange.getRequestURI().getPath().endsWith("track.wav");
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // A length of -1 sends no body, which fits the 404 case.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            // Closing ends the exchange in both cases, so the client sees the response complete.
            exchange.close();
        });
        server.start();
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void launchWithTracks(String... files) throws Exception {
        Playlist playlist = new Playlist("test", "test");
        for (String file : files) {
            // Each track uses the file name as its title, "About " plus the file name as its
            // description, and type "audio".
            playlist.tracks.add(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/" + file,
                    file, "About " + file, "audio"));
        }
        // Saved before launch, so the activity opens these tracks instead of the ones it ships
        // with.
        new Playlist.PlaylistLoader(playlist).save(app, Audioplayer_1610152092_9e293c436d.PLAYLIST_FILE);
        launch();
    }

    private void launch() {
        player = Robolectric.buildActivity(Audioplayer_1610152092_9e293c436d.class).setup().get();
        host.run();
    }

    private void choose(int position) {
        ListView tracks = player.findViewById(R.id.track_list);
        // A null view is passed; only the position and id reach the list's click listener.
        // host.run() then handles the services the click started.
        tracks.performItemClick(null, position, position);
        host.run();
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private void infoAndWait(BooleanSupplier done) throws InterruptedException {
        player.findViewById(R.id.info).performClick();
        // Polls up to 500 times every 10 ms, about five seconds, idling the main looper so results
        // from the info task's background work arrive.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void opensWithTheShippedTracksAndSavesThem() {
        // No playlist file exists beforehand, so the player shows its three shipped tracks and
        // writes them to its playlist file.
        launch();

        ListView tracks = player.findViewById(R.id.track_list);
        assertEquals(3, tracks.getAdapter().getCount());
        assertEquals("Track 1", tracks.getAdapter().getItem(0));
        assertEquals("Full Album 2021 - Reggae Malaysia", text(R.id.playlist_title));
        assertTrue(app.getFileStreamPath(Audioplayer_1610152092_9e293c436d.PLAYLIST_FILE).exists());
    }

    @Test
    public void playsTheChosenTrackDownloadedOnceThenFromTheCache() throws Exception {
        launchWithTracks("track.wav");
        assertEquals(1, ((ListView) player.findViewById(R.id.track_list)).getAdapter().getCount());

        choose(0);
        assertEquals("Pause", text(R.id.play_pause));
        assertEquals(1, fetches.get());

        // Pausing and choosing the same track again resumes playing without a second fetch.
        player.findViewById(R.id.play_pause).performClick();
        assertEquals("Play", text(R.id.play_pause));
        choose(0);
        assertEquals("Pause", text(R.id.play_pause));
        assertEquals(1, fetches.get());
    }

    @Test
    public void failedDownloadShowsItsErrorMessageAndThePlayingTrackCanStillBePaused() throws Exception {
        launchWithTracks("track.wav", "missing.wav");
        // Play/pause starts disabled because no track has been chosen yet.
        assertFalse(player.findViewById(R.id.play_pause).isEnabled());
        choose(0);

        // missing.wav gets a 404. Its message must appear as lastErrorMessage and in the error
        // view, while play/pause still pauses track 0.
        choose(1);

        assertTrue(player.lastErrorMessage, player.lastErrorMessage.contains("404"));
        assertEquals(player.lastErrorMessage, text(R.id.error_message));
        assertTrue(player.findViewById(R.id.play_pause).isEnabled());
        player.findViewById(R.id.play_pause).performClick();
        assertEquals("Play", text(R.id.play_pause));
    }

    @Test
    public void trackInfoShowsTheTagsInDialog2() throws Exception {
        launchWithTracks("track.wav", "2/track.wav");
        choose(0);
        // The tags are keyed by the cached file's path, which only exists after choose(0)
        // downloaded the track.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(cachedPath()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(cachedPath()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "An album");

        infoAndWait(() -> player.infoReady);

        // The info dialog is shown with id 2, and its message includes the artist.
        assertEquals(Integer.valueOf(2), shadowOf(player).getLastShownDialogId());
        assertEquals("An artist", text(R.id.nowplaying_artist));
        assertEquals("track.wav", text(R.id.nowplaying_title));
        assertEquals("An album", player.infoAlbum);
        assertEquals("", player.infoGenre);
        assertEquals("Track info", text(R.id.info));
        assertTrue(shadowOf((AlertDialog) shadowOf(player).getDialogById(2)).getMessage().toString().contains("An artist"));

        choose(1);
        infoAndWait(() -> player.infoReady);
        String message = shadowOf((AlertDialog) shadowOf(player).getDialogById(2)).getMessage().toString();
        // The second track has no registered tags, so the title falls back to its file name and
        // the artist is blank.
        assertTrue(message, message.startsWith("Title: 2/track.wav\nArtist: \n"));
    }

    @Test
    public void trackInfoWithoutTagsOrAudioDataLeavesTheFieldsBlank() throws Exception {
        launchWithTracks("track.wav");
        // A stale value is planted so the test can see it cleared.
        player.infoArtist = "Earlier artist";
        ListView tracks = player.findViewById(R.id.track_list);
        // host.run() is not called here, so the info is requested before the download is handled.
        // With no tags or audio data the fields are blank and the description comes from the
        // playlist.
        tracks.performItemClick(null, 0, 0);

        infoAndWait(() -> player.infoReady);
        assertEquals("", player.infoArtist);
        assertEquals("About track.wav", player.infoDescription);
        assertEquals("Track info", text(R.id.info));

        // After the download is handled, a second request also leaves the artist blank and shows
        // dialog 2.
        host.run();
        player.infoArtist = "Earlier artist";
        infoAndWait(() -> player.infoReady);
        assertEquals("", player.infoArtist);
        assertEquals(Integer.valueOf(2), shadowOf(player).getLastShownDialogId());
    }

    @Test
    public void failedTagReadClosesTheProgressAndShowsAToast() throws Exception {
        launchWithTracks("track.wav");
        choose(0);
        // Registering an exception for the cached path makes the tag read fail. The result must be
        // a toast, no dialog 3, infoReady false, and the info button enabled again so a second
        // click gives a second toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cachedPath()), new IllegalArgumentException("unreadable"));

        infoAndWait(() -> ShadowToast.getLatestToast() != null);

        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(player).getDialogById(3));
        assertFalse(player.infoReady);
        assertTrue(player.findViewById(R.id.info).isEnabled());
        infoAndWait(() -> ShadowToast.shownToastCount() == 2);
    }

    private String cachedPath() {
        // Asks the cache service for the path it stores track.wav under, the same key the player
        // downloaded.
        AudioCacheService service = host.service(AudioCacheService.class.getName());
        return service.getFilePath("http://127.0.0.1:" + server.getAddress().getPort() + "/track.wav");
    }
}
