/*
 * Robolectric tests of the group photo flow. The activity is opened with an event id, an upload
 * address on the HTTP stub, a title and a share text. The main looper is then advanced in virtual
 * time through the countdown, which ends with a picture taken and uploaded as a multipart request.
 * setUp registers one front camera in the shadow camera list, and tearDown clears it and closes
 * the stub. The tests cover a successful upload followed by the summary screen and sharing, a
 * signed-in user without a picture being asked first, and a refused upload ending with a toast.
 */
package tv.tok.ui.groupphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import tv.tok.AppConfig;
import tv.tok.session.UserSession;
import tv.tok.R;
import tv.tok.TestServers;
import tv.tok.stubs.HttpStub;

@RunWith(RobolectricTestRunner.class)
public class GroupPhotoActivityTest {

    private HttpStub http;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppConfig.appContext = app;
        UserSession.initialize(app);
        http = new HttpStub();
        // The success test expects the image address returned for an upload to lie under
        // /groupphotos/ on this same stub.
        http.acceptGroupPhotos("/groupphoto");
        // Camera id 0 is the only camera and faces the front. tearDown clears the list so later
        // tests start with no cameras.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
    }

    @After
    public void tearDown() {
        http.close();
        ShadowCamera.clearCameraInfo();
    }

    /**
     * setup() runs the activity's create, start and resume before it is returned. The share text
     * given here reappears in the text of the share intent.
     */
    private GroupPhotoActivity open() {
        Intent intent = new Intent(app, GroupPhotoActivity.class)
                .putExtra("id", "match-42")
                .putExtra("serverURL", http.url("/groupphoto"))
                .putExtra("title", "Final night")
                .putExtra("shareText_default", "We were there");
        return Robolectric.buildActivity(GroupPhotoActivity.class, intent).setup().get();
    }

    /**
     * Eight virtual seconds is the time these tests allow for the countdown and the picture.
     */
    private void countDown() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
    }

    @Test
    public void countsDownTakesThePictureUploadsItAndShowsItsAddress() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        GroupPhotoActivity activity = open();

        // Four seconds in, the countdown is still running: the number-three view carries an
        // animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(activity.findViewById(R.id.toktv_number_three).getAnimation() != null);
        // Advances at most 40 more steps of 100 ms, so at most 8 virtual seconds in total, and
        // stops once the first upload reaches the stub.
        for (int i = 0; i < 40 && http.requests("/groupphoto").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        List<HttpStub.Request> uploads = http.awaitRequests(1, 10000);
        assertEquals(1, uploads.size());
        // ISO-8859-1 maps each byte to one char, so the binary JPEG part cannot break the string.
        // The form fields can then be matched with their CRLF separators.
        String body = new String(uploads.get(0).body, "ISO-8859-1");
        assertTrue(body.contains("name=\"id\"\r\n\r\nmatch-42\r\n"));
        assertTrue(body.contains("name=\"version\"\r\n\r\nv2\r\n"));
        assertTrue(body.contains("Content-Type: image/jpeg"));

        // The summary screen is started from another thread's result, so the test polls until an
        // intent shows up.
        TestServers.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent summary = shadowOf(activity).getNextStartedActivity();
        assertEquals(SummaryActivity.class.getName(), summary.getComponent().getClassName());
        String imageUrl = summary.getStringExtra("image_url");
        assertTrue(imageUrl, imageUrl.startsWith(http.url("/groupphotos/")));
        assertTrue(activity.isFinishing());

        SummaryActivity shown = Robolectric.buildActivity(SummaryActivity.class, summary).setup().get();
        TextView address = shown.findViewById(R.id.toktv_groupphoto_summary_address);
        assertEquals(imageUrl, address.getText().toString());
        assertEquals("Final night", shown.getSupportActionBar().getTitle());
        // One share button. Its click starts a chooser whose EXTRA_INTENT holds the send intent.
        // That intent's text is the share text, a space, then the message address.
        assertEquals(1, shown.shareButtons.getChildCount());
        shown.shareButtons.getChildAt(0).performClick();
        Intent send = shadowOf(shown).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("We were there " + summary.getStringExtra("message_url"), send.getStringExtra(Intent.EXTRA_TEXT));
        // The message address is fetched over a real connection, and its page must embed the
        // uploaded image's address in an img tag.
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(summary.getStringExtra("message_url")).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(new String(page.getInputStream().readAllBytes(), "UTF-8").contains("<img src=\"" + imageUrl + "\""));
    }

    @Test
    public void signedInUserWithoutPictureIsAskedAndTheGroupPhotoBecomesTheAvatar() throws Exception {
        // Registers and signs in a new account with no picture. The username is the part of the
        // jid before the @.
        TestServers.initSdk(app);
        String jid = TestServers.registerAndLogin(app, TestServers.newEmail("gil"));
        String username = jid.split("@")[0];
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        open();
        countDown();

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        // The prompt comes before the upload: nothing has reached the stub yet.
        assertTrue(http.requests("/groupphoto").isEmpty());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // After the positive answer, the server's vCard for the user gains a BINVAL entry, that
        // is, the photo becomes the avatar.
        TestServers.await(() -> {
            String vcard = TestServers.serverRecord("vcard", username);
            return vcard != null && vcard.contains("BINVAL");
        });
        String body = new String(http.awaitRequests(1, 10000).get(0).body, "ISO-8859-1");
        // The upload then names the signed-in user in a user field.
        assertTrue(body.contains("name=\"user\"\r\n\r\n" + username + "\r\n"));
    }

    @Test
    public void refusedUploadSaysTheServerIsUnreachableAndShowsNoSummary() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The stub refuses the next request, which here is the upload.
        http.refuseNext(1);
        GroupPhotoActivity activity = open();
        countDown();
        TestServers.await(() -> ShadowToast.getLatestToast() != null);

        assertEquals(app.getString(R.string.toktv_group_photo_server_unreachable), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // the picture the upload recycled is no longer on screen for the next draw
        assertFalse(showsRecycledBitmap(activity.getWindow().getDecorView()));
    }

    /**
     * Walks the view tree depth first and returns true as soon as any ImageView shows a
     * BitmapDrawable whose bitmap is recycled. The loop condition checks for ViewGroup first, so
     * leaf views end the walk at once.
     */
    private static boolean showsRecycledBitmap(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().isRecycled()) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsRecycledBitmap(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }
}
