package tv.tok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

import tv.tok.example.ExampleActivity;
import tv.tok.stubs.HttpStub;
import tv.tok.ui.groupphoto.GroupPhotoActivity;
import tv.tok.util.BitmapLoader;

@RunWith(RobolectricTestRunner.class)
@Config(application = TokTvOverlayTest.HostApplication.class)
public class SocialSelfieTest {

    /**
     * Runs before any application starts, so the field already holds a live stub when
     * HostApplication.onCreate reads it.
     */
    @BeforeClass
    public static void startHttp() throws Exception {
        TokTvOverlayTest.http = new HttpStub();
    }

    @AfterClass
    public static void stopHttp() {
        TokTvOverlayTest.http.close();
        // The provider is set through a static call, so it is cleared here to keep it out of later
        // test classes in the same JVM.
        TokTv.setSocialSelfieDataProvider(null);
    }

    @Test
    public void groupPhotoPreviewOpensTheGroupPhotoWithTheHostsSocialSelfie() throws Exception {
        final String serverUrl = TokTvOverlayTest.http.url("/groupphoto");
        TokTv.setSocialSelfieDataProvider(new TokTvSocialSelfieDataProvider() {
            public String getSocialSelfieId() {
                return "selfie-7";
            }

            public String getSocialSelfieServerURL() {
                return serverUrl;
            }

            public String getSocialSelfieTitle() {
                return "Final night";
            }

            // The result depends on the network; for example "wechat" gives "We were there on
            // wechat", which the test expects in the extra shareText_wechat.
            public String getSocialSelfieShareText(String network) {
                return "We were there on " + network;
            }
        });
        // The microphone is granted before the host starts, so the preview tap is expected to
        // start GroupPhotoActivity directly instead of a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<ExampleActivity> host = Robolectric.buildActivity(ExampleActivity.class).setup();
        try {
            opensGroupPhoto(host.get(), serverUrl);
        } finally {
            // Runs even when an assertion fails, so the host activity is always torn down.
            host.pause().stop().destroy();
        }
    }

    private static void opensGroupPhoto(ExampleActivity activity, String serverUrl) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 400 by 600 RGB image, encoded as PNG in memory, stands in for the group photo.
        ImageIO.write(new BufferedImage(400, 600, BufferedImage.TYPE_INT_RGB), "png", png);
        BitmapLoader.setGroupPhoto(activity, new ByteArrayInputStream(png.toByteArray()), false, null, false);
        // The second second of looper time lets the overlay add its preview before the lookup
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View preview = activity.findViewById(R.id.toktv_groupphoto_preview_iv);
        assertNotNull("the overlay shows the new group photo", preview);
        ((View) preview.getParent()).performClick();

        // This pops the intent fired by the preview's parent click.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GroupPhotoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("selfie-7", started.getStringExtra("id"));
        assertEquals(serverUrl, started.getStringExtra("serverURL"));
        assertEquals("Final night", started.getStringExtra("title"));
        assertEquals("We were there on wechat", started.getStringExtra("shareText_wechat"));
    }
}
