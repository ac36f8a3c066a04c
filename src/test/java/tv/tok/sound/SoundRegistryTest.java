/*
 * Serves a sound list and its files from an HttpStub, lets SoundRegistry fetch them, and then
 * plays one sound through SoundPlayer under Robolectric's media player shadow. setUp stores the
 * list's URL under "sounds.url" in the app preferences before SoundRegistry.initialize runs. The
 * registered SoundSource receives each list the registry publishes, and the wait loop idles the
 * main looper so that those deliveries run. tearDown closes the HTTP server.
 */
package tv.tok.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tv.tok.AppConfig;
import tv.tok.media.Downloader;
import tv.tok.stubs.HttpStub;

@RunWith(RobolectricTestRunner.class)
public class SoundRegistryTest {

    private HttpStub server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new HttpStub();
        app = RuntimeEnvironment.getApplication();
        AppConfig.appContext = app;
        // commit writes synchronously, so the URL is stored before initialize reads the
        // preferences.
        AppConfig.getPreferences(app).edit().putString("sounds.url", server.url("/sounds.json")).commit();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void soundsFromTheServerReachTheirSourcesAndPlayById() throws Exception {
        // Two entries: "goal" has every field and is sponsored, while the icon and sound for "boo"
        // are never served.
        String list = "[{\"id\":\"goal\",\"name\":\"Goal!\",\"image\":\"" + server.url("/goal.png")
                + "\",\"sound\":\"" + server.url("/goal.mp3") + "\",\"sponsored\":true},"
                + "{\"id\":\"boo\",\"name\":\"Boo\",\"image\":\"" + server.url("/boo.png")
                + "\",\"sound\":\"" + server.url("/boo.mp3") + "\"}]";
        server.serve("/sounds.json", list.getBytes(StandardCharsets.UTF_8), "application/json");
        server.serve("/goal.png", new byte[]{1}, "image/png");
        server.serve("/goal.mp3", new byte[]{2, 3}, "audio/mpeg");

        final List<SoundRegistry.Sound[]> received = new ArrayList<>();
        SoundRegistry.register(new SoundRegistry.SoundSource() {
            @Override
            public void setSounds(SoundRegistry.Sound[] sounds) {
                received.add(sounds);
            }
        });
        SoundRegistry.initialize(app);
        // Up to 400 rounds of 10 ms (about 4 s). Each round idles the main looper so that queued
        // setSounds calls run, and two deliveries end the wait.
        for (int i = 0; i < 400 && received.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // boo has no icon on the server, so only goal is offered
        assertEquals(2, received.size());
        SoundRegistry.Sound[] sounds = SoundRegistry.getSounds();
        assertEquals(1, sounds.length);
        SoundRegistry.Sound goal = sounds[0];
        assertEquals("goal", goal.id);
        assertTrue(goal.sponsored);
        // A sound's file is its local downloaded copy, and soundId carries the same value as id.
        assertTrue(goal.file.isFile());
        assertEquals(server.url("/goal.png"), goal.iconUrl);
        assertEquals(server.url("/goal.mp3"), goal.soundUrl);
        assertEquals("goal", goal.soundId);
        assertEquals("Goal!", goal.name);

        // Playback reads the Downloader's cached copy of the sound URL, so that path needs media
        // info registered.
        String cached = Downloader.getCachedFile(goal.soundUrl).getAbsolutePath();
        // The shadow player can prepare only data sources it has info for. Here the clip lasts 300
        // ms with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached), new ShadowMediaPlayer.MediaInfo(300, 0));
        final List<Boolean> states = new ArrayList<>();
        final List<Float> progress = new ArrayList<>();
        // The listener is registered under the same pair, 2 and "goal", that play uses below, so
        // playback events reach it.
        SoundPlayer.register(2, "goal", new SoundPlayer.PlaybackStateListener() {
            @Override
            public void onPlaybackStateChanged(boolean playing) {
                states.add(playing);
            }

            @Override
            public void onPlaybackProgress(float position, float duration) {
                progress.add(duration);
            }
        });
        SoundPlayer.play(app, 2, "goal");
        // Advancing 500 ms on the looper clock runs playback past the end of the 300 ms clip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // Expected sequence: an initial not-playing state, then playing, then stopped at the end
        // of the clip.
        assertEquals("[false, true, false]", states.toString());
        // Progress reports its duration in seconds, so the 300 ms clip arrives as 0.3.
        assertEquals(0.3f, progress.get(0), 0.001f);
    }
}
