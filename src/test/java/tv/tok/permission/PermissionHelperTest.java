/*
 * Checks how PermissionHelper answers each permission request through its callback. An answer
 * comes at once when the permission is already held; otherwise it comes from
 * onRequestPermissionsResult, onActivityResult or checkPermissions. Every recorder callback
 * appends "name granted" or "name denied" to one shared list, so a test can check both the answers
 * and their order with a single string comparison.
 */
package tv.tok.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import tv.tok.AppConfig;
import tv.tok.BaseActivityTest;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    private Activity activity;
    /**
     * Shared by every recorder in a test, in the order the callbacks fired.
     */
    private final List<String> answers = new ArrayList<>();

    private PermissionHelper.PermissionCallback recorder(final String name) {
        return new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                answers.add(name + " granted");
            }

            @Override
            public void onDenied() {
                answers.add(name + " denied");
            }
        };
    }

    @Before
    public void setUp() {
        AppConfig.appContext = RuntimeEnvironment.getApplication();
        // Built through its full lifecycle with setup(), so the activity can take part in
        // permission requests.
        activity = Robolectric.buildActivity(BaseActivityTest.ScreenActivity.class).setup().get();
    }

    @Test
    public void grantedPermissionAnswersAtOnceWithoutAsking() {
        // Robolectric grants permissions at the application level, so the helper finds CAMERA
        // already held and answers synchronously.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        PermissionHelper.requestCameraPermission(activity, recorder("camera"));

        assertEquals("[camera granted]", answers.toString());
        // Because the permission was already held, no system request was made and the shadow
        // records none.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void requestResultRoutesToGrantedOrDenied() {
        PermissionHelper.requestMicrophone(activity, recorder("mic"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        assertEquals(PermissionHelper.REQUEST_CODE, request.requestCode);

        // Passing back the shadow's own request with a DENIED result completes the pending
        // microphone request.
        PermissionHelper.onRequestPermissionsResult(PermissionHelper.REQUEST_CODE, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // an activity asks one set at a time, so this request comes from another screen
        Activity other = Robolectric.buildActivity(BaseActivityTest.ScreenActivity.class).setup().get();
        PermissionHelper.requestContactsPermission(other, recorder("contacts"));
        PermissionHelper.onRequestPermissionsResult(PermissionHelper.REQUEST_CODE,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        // a cancelled dialog gives no results
        PermissionHelper.requestLocationPermission(activity, recorder("location"));
        // Empty arrays are what a dismissed dialog returns. The expected string shows that the
        // pending location request is then answered as denied.
        PermissionHelper.onRequestPermissionsResult(PermissionHelper.REQUEST_CODE, new String[0], new int[0]);

        assertEquals("[mic denied, contacts granted, location denied]", answers.toString());
    }

    @Test
    public void hostActivityResultAndPanelCheckReadTheCurrentGrants() {
        // This request is answered through onActivityResult, not through a permission result.
        // RECORD_AUDIO is granted only after the request is made, and the expected "call granted"
        // shows that the grant is read when the result arrives.
        PermissionHelper.requestForCall(activity, recorder("call"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PermissionHelper.onActivityResult(Activity.RESULT_OK, null);

        PermissionHelper.requestCameraPermission(activity, recorder("camera"));
        // CAMERA was never granted in this test. A single "camera denied" after two
        // checkPermissions calls shows that the second call has no pending request left to answer.
        PermissionHelper.checkPermissions(activity);
        PermissionHelper.checkPermissions(activity);

        assertEquals("[call granted, camera denied]", answers.toString());
    }
}
