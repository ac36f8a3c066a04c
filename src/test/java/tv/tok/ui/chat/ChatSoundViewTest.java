/*
 * Robolectric tests for the chat sound attachment view, run against a local HTTP stub. Each test
 * calls setSound with an icon address and a sound address, then steps the main looper until the
 * play or download control appears and clicks it. The first test registers fake media info for the
 * downloaded file so playback can start and end in virtual time. It then checks that a second
 * setSound reuses the cached sound. The second test serves the sound only after the first fetch
 * has failed.
 */
package tv.tok.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.media.Downloader;
import tv.tok.stubs.HttpStub;

@RunWith(RobolectricTestRunner.class)
public class ChatSoundViewTest {

    private HttpStub server;
    private ChatSoundView view;

    @Before
    public void setUp() throws Exception {
        server = new HttpStub();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppConfig.appContext = activity.getApplicationContext();
        view = new ChatSoundView(activity);
        activity.setContentView(view);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Polls at most 400 times. Each pass sleeps 10 ms of real time so work on other threads can go
     * on, then runs whatever is queued on the main looper. After about four seconds the assertion
     * below fails the test.
     */
    private void awaitVisible(int id) throws InterruptedException {
        View target = view.findViewById(id);
        for (int i = 0; i < 400 && target.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, target.getVisibility());
    }

    @Test
    public void downloadsIconAndSoundThenPlaysAndStops() throws Exception {
        server.serve("/sounds/goal.png", new byte[]{1, 2, 3}, "image/png");
        server.serve("/sounds/goal.mp3", new byte[]{4, 5, 6, 7}, "audio/mpeg");

        view.setSound(server.url("/sounds/goal.png"), server.url("/sounds/goal.mp3"));
        awaitVisible(R.id.toktv_chat_attachment_sound_play);

        // The cached file's path is only available after the download, so the fake media info must
        // be registered here and not in setUp.
        File sound = Downloader.getCachedFile(server.url("/sounds/goal.mp3"));
        // MediaInfo(800, 0) gives an 800 ms duration and no preparation delay for that path in the
        // shadow player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(800, 0));

        view.findViewById(R.id.toktv_chat_attachment_sound_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view.findViewById(R.id.toktv_chat_attachment_sound_stop).getVisibility());

        // 1000 ms of virtual time is longer than the 800 ms duration, so playback completes and
        // the play and stop controls swap back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, view.findViewById(R.id.toktv_chat_attachment_sound_play).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.toktv_chat_attachment_sound_stop).getVisibility());

        // a second view of the same sound is served from the cache
        view.reset();
        view.setSound(server.url("/sounds/goal.png"), server.url("/sounds/goal.mp3"));
        awaitVisible(R.id.toktv_chat_attachment_sound_play);
        // The count covers both setSound calls, so exactly one request proves the sound was
        // fetched only once.
        assertEquals(1, server.requests("/sounds/goal.mp3").size());
    }

    @Test
    public void aMissingSoundOffersTheDownloadAgain() throws Exception {
        server.serve("/sounds/boo.png", new byte[]{1}, "image/png");

        // Nothing is served at the sound's address yet, so the fetch fails and the view offers the
        // download control.
        view.setSound(server.url("/sounds/boo.png"), server.url("/sounds/boo.mp3"));
        awaitVisible(R.id.toktv_chat_attachment_sound_download);

        // The sound is served before the click, so the retry succeeds and the play control
        // appears.
        server.serve("/sounds/boo.mp3", new byte[]{9}, "audio/mpeg");
        view.findViewById(R.id.toktv_chat_attachment_sound_download).performClick();
        awaitVisible(R.id.toktv_chat_attachment_sound_play);
    }
}
