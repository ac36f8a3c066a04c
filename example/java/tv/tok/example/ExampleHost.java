package tv.tok.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.ShadowGraphicsCamera;
import tv.tok.TestServers;
import tv.tok.TokTv;
import tv.tok.TokTvOverlayTest;
import tv.tok.sound.SoundPlayer;
import tv.tok.sound.SoundRegistry;
import tv.tok.sound.SoundRegistry.Sound;
import tv.tok.stubs.HttpStub;
import tv.tok.stubs.JanusStub;
import tv.tok.view.Carousel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example host under Robolectric with the stand-ins up: starts the app (the SDK with
 * it), opens the host activity, waits for the served sounds, shoots it with the SDK's button,
 * opens the panel, shoots it again and plays the front sound with a tap. Run with
 * `bash stubs/with-servers.sh mvn -B -ntp test -Dtest=ExampleHost -Dtests.quiet=false`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleHost.HostApplication.class, qualifiers = "w360dp-h640dp-port-xhdpi",
        shadows = ShadowGraphicsCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {
    static HttpStub http;
    static JanusStub janus;

    /**
     * The example's Application with the SDK pointed at the stand-ins on 127.0.0.1 first, as a
     * test build of the host app would be.
     */
    public static class HostApplication extends ExampleApplication {
        @Override
        public void onCreate() {
            TestServers.pointAtStandIns(this, http, janus);
            super.onCreate();
        }
    }

    @BeforeClass
    public static void startStandIns() throws Exception {
        http = new HttpStub();
        http.serveSounds();
        janus = JanusStub.start();
    }

    @AfterClass
    public static void stopStandIns() {
        http.close();
        janus.stop();
    }

    @Test
    public void run() throws IOException {
        File out = new File("target/example").getAbsoluteFile();
        out.mkdirs();
        say("stand-ins: HTTP on " + http.url("/") + " (tracking, sound list, uploads, group photos), conference"
                + " signalling (JanusStub) on " + janus.getUrl() + ", XMPP (prosody) on 127.0.0.1:" + TestServers.xmppPort());

        ActivityController<ExampleActivity> host = Robolectric.buildActivity(ExampleActivity.class).setup();
        Activity activity = host.get();
        say("host app started; SDK " + AppConfig.sdkVersion + " (" + AppConfig.codename + ") initialised");
        TestServers.await(() -> SoundRegistry.getSounds().length > 0);
        StringBuilder sounds = new StringBuilder();
        for (Sound sound : SoundRegistry.getSounds()) {
            sounds.append(sounds.length() > 0 ? ", " : "").append(sound.name);
        }
        say("sounds from " + AppConfig.getSoundsUrl(activity) + ": " + sounds);
        assertEquals(4, SoundRegistry.getSounds().length);
        settle(2);
        File button = shoot(activity, new File(out, "toktv-example-button.png"));
        say("host activity with the SDK's button: " + button);

        TokTv.showSocialPanel();
        settle(2);
        say("panel shown: " + TokTv.isSocialPanelShown());
        File panel = shoot(activity, new File(out, "toktv-example-panel.png"));
        say("host activity with the open panel (sound carousel, recent list): " + panel);

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Carousel carousel = activity.findViewById(R.id.toktv_carousel);
        Sound front = carousel.getCurrentSound();
        boolean[] played = {false};
        SoundPlayer.register(2, front.id, playing -> played[0] |= playing);
        TokTvOverlayTest.tap(carousel, carousel.getWidth() / 2f, carousel.getHeight() * 0.7f);
        settle(1);
        say("tapped the front sound, " + front.name + ": " + (played[0] ? "played" : "not played"));
        assertTrue(played[0]);

        TokTv.hideSocialPanel();
        settle(2);
        say("panel closed: " + !TokTv.isSocialPanelShown());
        host.pause().stop().destroy();
    }

    private static void settle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static File shoot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return file;
    }

    private static void say(String line) {
        System.out.println("[ExampleHost] " + line);
    }
}
