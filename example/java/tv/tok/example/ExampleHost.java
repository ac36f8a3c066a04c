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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import tv.tok.AppConfig;
import tv.tok.TestServers;
import tv.tok.TokTv;
import tv.tok.stubs.HttpStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example host under Robolectric with the stand-ins up: starts the app (the SDK with
 * it), opens the host activity, shoots it with the SDK's button, opens the panel and shoots it
 * again. Run with `bash stubs/with-servers.sh mvn -B -ntp test -Dtest=ExampleHost`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleHost.HostApplication.class, qualifiers = "w360dp-h640dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {
    static HttpStub http;

    /**
     * The example's Application with the SDK pointed at the stand-ins on 127.0.0.1 first, as a
     * test build of the host app would be.
     */
    public static class HostApplication extends ExampleApplication {
        @Override
        public void onCreate() {
            TestServers.pointAtStandIns(this, http.url("/collect"));
            super.onCreate();
        }
    }

    @BeforeClass
    public static void startStandIns() throws IOException {
        http = new HttpStub();
    }

    @AfterClass
    public static void stopStandIns() {
        http.close();
    }

    @Test
    public void run() throws IOException {
        File out = new File("target/example").getAbsoluteFile();
        out.mkdirs();
        say("stand-ins: HTTP on " + http.url("/") + ", XMPP (prosody) on 127.0.0.1:" + TestServers.xmppPort());

        ActivityController<ExampleActivity> host = Robolectric.buildActivity(ExampleActivity.class).setup();
        Activity activity = host.get();
        say("host app started; SDK " + AppConfig.sdkVersion + " (" + AppConfig.codename + ") initialised");
        settle(2);
        File button = shoot(activity, new File(out, "toktv-example-button.png"));
        say("host activity with the SDK's button: " + button);

        TokTv.showSocialPanel();
        settle(2);
        say("panel shown: " + TokTv.isSocialPanelShown());
        File panel = shoot(activity, new File(out, "toktv-example-panel.png"));
        say("host activity with the open panel (sound carousel, recent list): " + panel);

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
