package tv.tok.ui.vfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.tok.R;
import tv.tok.TestServers;
import tv.tok.chat.ChatManager;
import tv.tok.ui.login.EmailLoginActivity;

@RunWith(RobolectricTestRunner.class)
public class VFCActivityTest {

    private static final String ROOM = "vfc-final";

    private Intent startFromHost(Application app) {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        VFCActivity.start(host, ROOM);
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void signedOutUserGetsTheGateWithItsSignInButton() {
        Application app = RuntimeEnvironment.getApplication();
        TestServers.initSdk(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ChatManager.getChat(app, ROOM, true);

        Intent gate = startFromHost(app);
        assertEquals(VFCFakeActivity.class.getName(), gate.getComponent().getClassName());
        VFCFakeActivity activity = Robolectric.buildActivity(VFCFakeActivity.class, gate).setup().get();
        assertTrue(activity.findViewById(R.id.toktv_action_register).isShown());

        activity.findViewById(R.id.toktv_action_register).performClick();
        assertEquals(EmailLoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

}
