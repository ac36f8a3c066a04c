/*
 * Tests the "me" part of MainActivity and the screens it starts, by clicking its entries and
 * reading the intents Robolectric records. Results are passed back by hand with receiveResult,
 * using each child screen's own result code and intent. This chains gallery or camera to
 * EditPhotoActivity, and then to an avatar upload that is checked in the server's vCard record.
 * Other tests cover the password entry label, the editor's retake and cancel paths, the camera
 * view count across a restart, crop fitting and pinch zoom on a two-colour photo, and the about
 * screen's logo presses.
 */
package tv.tok.ui.main.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import tv.tok.R;
import tv.tok.TestServers;
import tv.tok.session.UserSession;
import tv.tok.ui.main.MainActivity;
import tv.tok.ui.me.AboutActivity;
import tv.tok.ui.me.ChangePasswordActivity;
import tv.tok.ui.me.EditPhotoActivity;
import tv.tok.ui.me.NotificationsActivity;
import tv.tok.ui.me.ShootPhotoActivity;

@RunWith(RobolectricTestRunner.class)
public class MeTabTest {
    private Application app;
    private ActivityController<MainActivity> controller;
    /**
     * Set by openMe(). The helpers opened() and clickForResult() click on this activity.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestServers.initSdk(app);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        TestServers.logout(app);
    }

    private void openMe() {
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("section", "me").putExtra("showBack", true)).setup();
        main = controller.get();
    }

    private String opened(int id) {
        main.findViewById(id).performClick();
        // getNextStartedActivity takes the recorded intent off the queue, so each call sees only
        // what its own click started.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    private ShadowActivity.IntentForResult clickForResult(int id) {
        main.findViewById(id).performClick();
        // Returns the intent and request code of an activity started for a result, for later use
        // with receiveResult.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Gives a blank JPEG of the given size, used as the bytes of a camera shot.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void meTabOpensEachMeScreenAndANewPhotoBecomesTheAvatarOnTheServer() throws Exception {
        String email = TestServers.newEmail("meg");
        // The local part of the returned JID names the vCard record read from the server later.
        String username = TestServers.registerAndLogin(app, email).split("@")[0];
        openMe();
        // Waits for the signed-in user panel before its name is read.
        TestServers.await(() -> main.findViewById(R.id.toktv_me_user).getVisibility() == View.VISIBLE);
        assertEquals(email.substring(0, email.indexOf('@')),
                ((TextView) main.findViewById(R.id.toktv_displayname)).getText().toString());

        assertEquals(ChangePasswordActivity.class.getName(), opened(R.id.toktv_me_password));
        assertEquals(NotificationsActivity.class.getName(), opened(R.id.toktv_me_notifications));
        assertEquals(AboutActivity.class.getName(), opened(R.id.toktv_me_about));

        // gallery pick: the chosen picture goes to the editor
        ShadowActivity.IntentForResult pick = clickForResult(R.id.toktv_me_gallery);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/1");
        // A RESULT_OK with a content Uri stands for a gallery pick, and main then starts the
        // editor for a result.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent editGallery = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(picked, editGallery.getParcelableExtra("picture.uri"));
        assertEquals("gallery", editGallery.getStringExtra("picture.source"));

        // camera: the shot reaches the editor by its path, and the edited picture the server
        ShadowActivity.IntentForResult shoot = clickForResult(R.id.toktv_me_shoot);
        assertEquals(ShootPhotoActivity.class.getName(), shoot.intent.getComponent().getClassName());
        // create() alone is used, and onPictureTaken is called directly with JPEG bytes and a null
        // Camera.
        ShootPhotoActivity camera = Robolectric.buildActivity(ShootPhotoActivity.class, shoot.intent).create().get();
        camera.onPictureTaken(jpeg(300, 400), null);
        // The camera's own result code and intent are forwarded, so main gets exactly what the
        // shot produced.
        shadowOf(main).receiveResult(shoot.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EditPhotoActivity.class.getName(), edit.intent.getComponent().getClassName());
        // The shot reaches the editor as a path extra, and that file must exist.
        assertTrue(new File(edit.intent.getStringExtra("picture.path")).isFile());

        EditPhotoActivity editor = Robolectric.buildActivity(EditPhotoActivity.class, edit.intent).setup().get();
        assertFalse(editor.isFinishing());
        // The first child of the content view is the SurfaceView. surfaceChanged gives the editor
        // a 400 by 800 area before the crop is used.
        SurfaceView surface = (SurfaceView) ((android.view.ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
        editor.surfaceChanged(surface.getHolder(), 0, 400, 800);
        editor.findViewById(R.id.toktv_use).performClick();
        byte[] picture = shadowOf(editor).getResultIntent().getByteArrayExtra("picture.data");
        assertNotNull(picture);
        shadowOf(main).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // Only the first 40 Base64 characters are compared. Whitespace is stripped from the
        // record, since it may break the encoded text over lines. The upload is asynchronous,
        // hence the wait.
        String encoded = Base64.encodeToString(picture, Base64.NO_WRAP).substring(0, 40);
        TestServers.await(() -> {
            String vcard = TestServers.serverRecord("vcard", username);
            return vcard != null && vcard.replaceAll("\\s", "").contains(encoded);
        });

        // log out: the tab falls back to its signed-out view
        main.findViewById(R.id.toktv_me_logout).performClick();
        // Both the session end and the anonymous view are required before the hidden logout entry
        // is checked.
        TestServers.await(() -> !UserSession.isLoggedIn()
                && main.findViewById(R.id.toktv_me_anonymous).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.toktv_me_logout).getVisibility());
    }

    @Test
    public void passwordEntryReadsChangeOnceThePasswordScreenReturns() {
        TestServers.registerAndLogin(app, TestServers.newEmail("pat"));
        openMe();
        TextView entry = main.findViewById(R.id.toktv_me_password);
        // A fresh account starts with the "set" label, and the change label is expected after the
        // result comes back.
        assertEquals(app.getString(R.string.toktv_profile_action_password_set), entry.getText().toString());
        ShadowActivity.IntentForResult password = clickForResult(R.id.toktv_me_password);
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, password.intent).setup().get();
        ((EditText) change.findViewById(R.id.toktv_password1)).setText("secret12");
        ((EditText) change.findViewById(R.id.toktv_password2)).setText("secret12");
        change.findViewById(R.id.toktv_action_done).performClick();
        // Pressing done finishes the screen asynchronously, so its result is read only after
        // isFinishing holds.
        TestServers.await(change::isFinishing);
        shadowOf(main).receiveResult(password.intent, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        assertEquals(app.getString(R.string.toktv_profile_action_password_change), entry.getText().toString());
    }

    @Test
    public void retakeInTheEditorGoesBackToTheCamera() throws Exception {
        TestServers.registerAndLogin(app, TestServers.newEmail("rita"));
        openMe();
        ShadowActivity.IntentForResult shoot = clickForResult(R.id.toktv_me_shoot);
        ShootPhotoActivity camera = Robolectric.buildActivity(ShootPhotoActivity.class, shoot.intent).create().get();
        camera.onPictureTaken(jpeg(200, 200), null);
        shadowOf(main).receiveResult(shoot.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();

        EditPhotoActivity editor = Robolectric.buildActivity(EditPhotoActivity.class, edit.intent).setup().get();
        // Retake returns a result that makes main start ShootPhotoActivity again.
        editor.findViewById(R.id.toktv_retake).performClick();
        shadowOf(main).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals(ShootPhotoActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // backing out of the editor without a result starts nothing more
        shadowOf(main).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());

        // the camera left and shown again has one preview and one shutter, not a second pair
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ActivityController<ShootPhotoActivity> shooting = Robolectric.buildActivity(ShootPhotoActivity.class, shoot.intent).setup();
        ViewGroup content = shooting.get().findViewById(android.R.id.content);
        assertEquals(3, content.getChildCount());
        shooting.pause().stop().restart().resume();
        assertEquals(3, content.getChildCount());
        shooting.pause().stop().destroy();
        // ShadowCamera keeps its camera info statically, so it is cleared before later tests.
        ShadowCamera.clearCameraInfo();
    }

    /** The editor with a 400x800 photo, red above y = 300 and blue below, on a 400x800 surface. */
    private EditPhotoActivity editorWithPhoto() throws Exception {
        // Fills the whole image blue, then paints rows 0 to 299 red.
        BufferedImage photo = new BufferedImage(400, 800, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = photo.createGraphics();
        g.setColor(java.awt.Color.BLUE);
        g.fillRect(0, 0, 400, 800);
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, 400, 300);
        File file = new File(app.getCacheDir(), "photo.png");
        ImageIO.write(photo, "png", file);
        EditPhotoActivity editor = Robolectric.buildActivity(EditPhotoActivity.class, new Intent(app, EditPhotoActivity.class)
                .putExtra("picture.path", file.getPath()).putExtra("picture.source", "shoot")).setup().get();
        editor.surfaceChanged(surfaceOf(editor).getHolder(), 0, 400, 800);
        return editor;
    }

    private static SurfaceView surfaceOf(EditPhotoActivity editor) {
        return (SurfaceView) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Saves the crop and tells whether it is blue at (x, y), given as fractions of its side. */
    private static boolean savedBlueAt(EditPhotoActivity editor, float x, float y) {
        editor.findViewById(R.id.toktv_use).performClick();
        byte[] data = shadowOf(editor).getResultIntent().getByteArrayExtra("picture.data");
        Bitmap saved = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Fractions are mapped to pixel indices. For example, x = 0.5 on a width of 360 gives
        // round(179.5) = 180.
        int pixel = saved.getPixel(Math.round(x * (saved.getWidth() - 1)), Math.round(y * (saved.getHeight() - 1)));
        // A pixel counts as blue when its blue channel is above its red one, so any pixel in the
        // red part gives false.
        return Color.blue(pixel) > Color.red(pixel);
    }

    /** Fingers on the line y = 400, at the given x positions. */
    private static void touch(EditPhotoActivity editor, int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids run from 0 in the order the x values are given.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 400;
        }
        // One event carries every finger. Masked actions such as POINTER_DOWN take the pointer
        // index from their upper bits.
        editor.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editorKeepsThePhotoFittedOnAResizeAndZoomsOnAPinchThatPans() throws Exception {
        // the crop spans y = 220 to 580: its bottom is blue, unless the fit had grown on the resize
        EditPhotoActivity resized = editorWithPhoto();
        // A second surfaceChanged with the same size must leave the fit as it was.
        resized.surfaceChanged(surfaceOf(resized).getHolder(), 0, 400, 800);
        assertTrue(savedBlueAt(resized, 0.5f, 0.9f));

        // one finger holds at x = 30 while the other moves from 250 to 580: twice the span about
        // y = 400 lifts the red edge from 300 to 200, above the crop's upper part
        EditPhotoActivity pinched = editorWithPhoto();
        // Shifting 1 by ACTION_POINTER_INDEX_SHIFT marks the pointer at index 1 as the one going
        // down or up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(pinched, MotionEvent.ACTION_DOWN, 30);
        touch(pinched, MotionEvent.ACTION_POINTER_DOWN | second, 30, 250);
        // Six moves in steps of 55, at x = 305, 360, 415, 470, 525 and 580, while the first finger
        // stays at 30.
        for (int x = 305; x <= 580; x += 55) {
            touch(pinched, MotionEvent.ACTION_MOVE, 30, x);
        }
        touch(pinched, MotionEvent.ACTION_POINTER_UP | second, 30, 580);
        touch(pinched, MotionEvent.ACTION_UP, 30);
        // Blue at 15% of the crop's height means the red edge moved above that point.
        assertTrue(savedBlueAt(pinched, 0.5f, 0.15f));
    }

    @Test
    public void aboutShowsVersionsAndTenPressesOnTheLogoLeaveItWhenTheCreditsAreEmpty() {
        // These static values are set before the activity is built, so the version text reads
        // them.
        tv.tok.AppConfig.versionName = "2.1";
        tv.tok.AppConfig.versionCode = 21;
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String version = app.getString(R.string.toktv_about_version, "2.1", "21");
        assertEquals(version, ((TextView) about.findViewById(R.id.toktv_app_version)).getText().toString());
        View logo = about.findViewById(R.id.toktv_logo);
        TextView sdk = about.findViewById(R.id.toktv_sdk_version);
        for (int i = 1; i <= 10; i++) {
            // Each ACTION_DOWN counts as one press. After the seventh press the SDK line is the
            // credits string formatted with "3", which is 10 minus 7.
            logo.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
            if (i == 7) {
                assertEquals(app.getString(R.string.toktv_about_credits, "3"), sdk.getText().toString());
            }
        }
        // After the tenth press the SDK line shows the version text from AppConfig.sdkVersion
        // again. The about panel stays visible and the credits stay invisible.
        assertEquals("Acme SDK v." + tv.tok.AppConfig.sdkVersion, sdk.getText().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.toktv_about).getVisibility());
        assertEquals(View.INVISIBLE, about.findViewById(R.id.toktv_credits).getVisibility());
    }
}
