/*
 * Drives the room chat screen end to end against test servers and a local HTTP server, with a
 * second member taking part through a plain XMPP client. Each test starts the screen from a host
 * activity through VFCActivity.start, which hands out a sign-in or location gate or the room
 * itself. Every controller a test opens goes into opened, and the member connection goes into
 * member, so tearDown can close both after each test. visibleInList lays the window out so that
 * list rows exist before their views are searched.
 */
package tv.tok.ui.vfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.TestServers;
import tv.tok.chat.ChatManager;
import tv.tok.chat.Message.Content.Picture;
import tv.tok.permission.PermissionHelper;
import tv.tok.progress.ProgressListener;
import tv.tok.progress.ProgressRegistry;
import tv.tok.stubs.HttpStub;
import tv.tok.ui.login.EmailLoginActivity;
import tv.tok.user.UserManager;

@RunWith(RobolectricTestRunner.class)
public class VFCActivityTest {

    /**
     * Used both as the local chat id passed to ChatManager and as the local part of the MUC
     * address the member joins.
     */
    private static final String ROOM = "vfc-final";
    private XMPPTCPConnection member;
    /**
     * Holds every activity controller a test sets up, so tearDown can pause, stop and destroy each
     * one even when an assertion fails midway.
     */
    private final List<ActivityController<?>> opened = new CopyOnWriteArrayList<>();

    /**
     * Returns the intent that start produced instead of launching it. Tests can then assert
     * whether the gate or the room was chosen before building that activity.
     */
    private Intent startFromHost(Application app) {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        VFCActivity.start(host, ROOM);
        return shadowOf(host).getNextStartedActivity();
    }

    /** A second member in the room with a plain XMPP client; collects the texts it receives (not the room's history). */
    private MultiUserChat joinMember(List<String> received) throws Exception {
        // The nanoTime in base 36 gives each run a new account name, so accounts from earlier runs
        // never clash.
        String username = "bea" + Long.toString(System.nanoTime(), 36);
        member = TestServers.plainAccount(username, "Bea");
        member.login(username, "secret");
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(member)
                .getMultiUserChat(JidCreate.entityBareFrom(ROOM + "@conference." + TestServers.XMPP_DOMAIN));
        muc.addMessageListener((Message message) -> {
            // Accepts only live text: a message with a DelayInformation element is replayed
            // history, and a sender resource equal to the member's nickname is the member's own
            // echo.
            if (message.getBody() != null && DelayInformation.from(message) == null
                    && !message.getFrom().getResourceOrEmpty().toString().equals(username)) {
                received.add(message.getBody());
            }
        });
        // Joins only after the listener is attached, so no live message that arrives during the
        // join is lost.
        muc.join(Resourcepart.from(username));
        return muc;
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        if (member != null) {
            member.disconnect();
        }
    }

    @Test
    public void signedOutUserGetsTheGateWithItsSignInButton() {
        Application app = RuntimeEnvironment.getApplication();
        TestServers.initSdk(app);
        // Location is granted but nobody is signed in, so the sign-in requirement alone decides
        // which gate is shown.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ChatManager.getChat(app, ROOM, true);

        Intent gate = startFromHost(app);
        assertEquals(VFCFakeActivity.class.getName(), gate.getComponent().getClassName());
        // closed at the end: a gate left open would open the room at a later test's sign-in
        ActivityController<VFCFakeActivity> controller = Robolectric.buildActivity(VFCFakeActivity.class, gate).setup();
        opened.add(controller);
        VFCFakeActivity activity = controller.get();
        assertTrue(activity.findViewById(R.id.toktv_action_register).isShown());

        // The register action must start the email sign-in screen.
        activity.findViewById(R.id.toktv_action_register).performClick();
        assertEquals(EmailLoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gateWithoutLocationAsksForItAndClosesOnTheGrant() {
        Application app = RuntimeEnvironment.getApplication();
        TestServers.initSdk(app);
        ChatManager.getChat(app, ROOM, true);
        // No location permission is granted in this test, so start leads to a gate that shows the
        // location action.
        VFCFakeActivity activity = Robolectric.buildActivity(VFCFakeActivity.class, startFromHost(app)).setup().get();
        assertTrue(activity.findViewById(R.id.toktv_action_location).isShown());

        activity.findViewById(R.id.toktv_action_location).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The request alone must not close the gate. It stays open until a granted result arrives.
        assertFalse(activity.isFinishing());
        // The permission is granted on the shadow before the result is delivered, because the gate
        // may check the actual permission state rather than the result array.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(PermissionHelper.REQUEST_CODE, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverRoomIsStoredJoinedAndCarriesTextBothWays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServers.initSdk(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> received = new CopyOnWriteArrayList<>();
        // The member joins before the user signs in, which is why the group info later counts 2
        // members.
        MultiUserChat memberRoom = joinMember(received);
        TestServers.registerAndLogin(app, TestServers.newEmail("ria"));
        TestServers.await(() -> ChatManager.getChat(app, ROOM, false) != null);

        Intent room = startFromHost(app);
        assertEquals(VFCActivity.class.getName(), room.getComponent().getClassName());
        ActivityController<VFCActivity> roomController = Robolectric.buildActivity(VFCActivity.class, room).setup();
        opened.add(roomController);
        VFCActivity activity = roomController.get();
        EditText edit = activity.findViewById(R.id.toktv_chat_message_edit);
        // 1001 characters. After a send click the whole text is still in the box, and received
        // later holds exactly one message. Together these show the over-long text was never sent.
        StringBuilder tooLong = new StringBuilder();
        for (int i = 0; i < 1001; i++) {
            tooLong.append('a');
        }
        edit.setText(tooLong);
        // The send button may be disabled until the room is ready, so the test waits for it before
        // clicking.
        TestServers.await(() -> activity.findViewById(R.id.toktv_chat_send).isEnabled());
        activity.findViewById(R.id.toktv_chat_send).performClick();
        assertEquals(1001, edit.getText().length());

        edit.setText("Goal!");
        activity.findViewById(R.id.toktv_chat_send).performClick();
        TestServers.await(() -> !received.isEmpty());
        assertEquals("Goal!", received.get(0));
        // A sent message clears the box.
        assertEquals(0, edit.getText().length());

        memberRoom.sendMessage("What a match");
        ListView list = activity.findViewById(R.id.toktv_vfc_messages);
        // At least two entries are expected: the user's "Goal!" and the member's message.
        TestServers.await(() -> list.getAdapter().getCount() >= 2);
        assertEquals(1, received.size());
        TestServers.await(() -> {
            // Called for its layout side effect, so that the ListView has created child rows to
            // search in this poll.
            visibleInList(activity, R.id.toktv_message);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.toktv_message);
                // A member's row shows the nickname, then a space, then the body.
                if (text != null && "Bea What a match".equals(text.getText().toString())) {
                    return true;
                }
            }
            return false;
        });

        // Tapping the toolbar opens the group details for the room.
        activity.findViewById(R.id.toktv_toolbar).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(VFCGroupInfoActivity.class.getName(), details.getComponent().getClassName());
        ActivityController<VFCGroupInfoActivity> infoController = Robolectric.buildActivity(VFCGroupInfoActivity.class, details).setup();
        opened.add(infoController);
        VFCGroupInfoActivity info = infoController.get();
        assertEquals("Final night", ((TextView) info.findViewById(R.id.toktv_name)).getText().toString());
        // The member count loads asynchronously. The expected 2 is the signed-in user plus the
        // member.
        TestServers.await(() -> "2 members".equals(((TextView) info.findViewById(R.id.toktv_members)).getText().toString()));
    }

    @Test
    public void galleryPictureWhoseUploadFailedIsSentAgainFromItsCell() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HttpStub http = new HttpStub();
        try {
            http.acceptUploads("/upload");
            // Points chat uploads at the local HTTP server so that refused and accepted uploads
            // can be counted.
            AppConfig.getPreferences(app).edit().putString("chat.upload.url", http.url("/upload")).commit();
            // The permission is given as a string because no Manifest constant is used for it
            // here.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, "android.permission.READ_MEDIA_IMAGES");
            TestServers.initSdk(app);
            List<String> received = new CopyOnWriteArrayList<>();
            MultiUserChat memberRoom = joinMember(received);
            TestServers.registerAndLogin(app, TestServers.newEmail("ria"));
            TestServers.await(() -> ChatManager.getChat(app, ROOM, false) != null);
            ActivityController<VFCActivity> roomController = Robolectric.buildActivity(VFCActivity.class, startFromHost(app)).setup();
            opened.add(roomController);
            VFCActivity activity = roomController.get();

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A 40 by 30 PNG. Its bytes are compared later with what the member downloads.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
            File picture = new File(app.getCacheDir(), "crowd.png");
            Files.write(picture.toPath(), png.toByteArray());
            // The next five upload attempts are refused. The send below shows a retry button on
            // the cell after exactly five requests, and one tap makes the sixth request, which is
            // accepted.
            http.refuseNext(5);
            activity.findViewById(R.id.toktv_chat_attachment).performClick();
            ResolveInfo gallery = new ResolveInfo();
            gallery.activityInfo = new ActivityInfo();
            gallery.activityInfo.packageName = "com.example.gallery";
            gallery.activityInfo.name = "com.example.gallery.Pick";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), gallery);
            activity.findViewById(R.id.toktv_view_chat_attachmentpanel_action_gallery).performClick();
            ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
            // Delivers the file as if the gallery returned it, which puts the picture in the
            // composer ready to send.
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

            activity.findViewById(R.id.toktv_chat_send).performClick();
            TestServers.await(() -> visibleInList(activity, R.id.toktv_chat_attachment_upload) != null);
            assertEquals(5, http.requests("/upload").size());
            visibleInList(activity, R.id.toktv_chat_attachment_upload).performClick();
            TestServers.await(() -> !received.isEmpty());
            assertEquals(6, http.requests("/upload").size());
            // The member receives the picture's URL as the message body. Fetching that URL must
            // return the exact PNG bytes.
            try (java.io.InputStream shown = new java.net.URL(received.get(0)).openStream()) {
                assertTrue(Arrays.equals(png.toByteArray(), shown.readAllBytes()));
            }

            String url = http.url("/pictures/crowd.png");
            http.serve("/pictures/crowd.png", png.toByteArray(), "image/png");
            // Builds a picture message like the app's: a "content" element in the tok.tv:chat
            // namespace with type PICTURE, the sender's bare JID, and JSON holding the URL and the
            // 40 by 30 size.
            memberRoom.sendMessage(memberRoom.buildMessage().setBody(url).addExtension(StandardExtensionElement.builder("content", "tok.tv:chat")
                    .addAttribute("type", "PICTURE").addAttribute("sender", member.getUser().asBareJid().toString())
                    .setText("{\"url\":\"" + url + "\",\"width\":40,\"height\":30}").build()));
            TestServers.await(() -> visibleInList(activity, R.id.toktv_chat_attachment_download) != null);
            visibleInList(activity, R.id.toktv_chat_attachment_download).performClick();
            // The download button must disappear, and message 2's Picture content must carry a
            // local URI, whose file must match the served bytes.
            TestServers.await(() -> visibleInList(activity, R.id.toktv_chat_attachment_download) == null
                    && ((Picture) ChatManager.findMessage(app, 2).getContent()).getUri() != null);
            assertTrue(Arrays.equals(png.toByteArray(), Files.readAllBytes(new File(Uri.parse(
                    ((Picture) ChatManager.findMessage(app, 2).getContent()).getUri()).getPath()).toPath())));
            // the member's cells fetch the profile once, though they bind again when it arrives
            AtomicInteger updates = new AtomicInteger();
            UserManager.addListener(UserManager.getUser(app, member.getUser().asBareJid().toString()), user -> updates.incrementAndGet());
            // Together with the next line, this waits two seconds so that any further profile
            // updates have time to arrive before they are counted.
            long settled = System.currentTimeMillis() + 2000;
            TestServers.await(() -> System.currentTimeMillis() > settled);
            assertTrue(updates.get() <= 1);
        } finally {
            http.close();
        }
    }

    @Test
    public void recycledPictureCellFollowsOnlyItsNewMessagesProgress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServers.initSdk(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MultiUserChat memberRoom = joinMember(new CopyOnWriteArrayList<>());
        String jid = TestServers.registerAndLogin(app, TestServers.newEmail("ria"));
        // the room in this user's own store, not in the one of the user signed in before
        TestServers.await(() -> {
            // Checks that the client's connection belongs to the user who just signed in.
            // Otherwise the room could be found in the previous user's store.
            XMPPTCPConnection c = tv.tok.xmpp.TokTvClient.getInstance().getConnection();
            return c != null && c.isAuthenticated() && c.getUser().asBareJid().toString().equals(jid)
                    && ChatManager.getChat(app, ROOM, false) != null;
        });
        ActivityController<VFCActivity> roomController = Robolectric.buildActivity(VFCActivity.class, startFromHost(app)).setup();
        opened.add(roomController);
        for (String url : new String[]{"http://127.0.0.1:9/a.png", "http://127.0.0.1:9/b.png"}) {
            memberRoom.sendMessage(memberRoom.buildMessage().setBody(url).addExtension(StandardExtensionElement.builder("content", "tok.tv:chat")
                    .addAttribute("type", "PICTURE").addAttribute("sender", member.getUser().asBareJid().toString())
                    .setText("{\"url\":\"" + url + "\",\"width\":40,\"height\":30}").build()));
        }
        // Waits until both pictures are stored. They are expected as messages 1 and 2.
        TestServers.await(() -> ChatManager.findMessage(app, 2) != null);

        // a cell shows the first picture, then is reused for the second (both still to download)
        VFCChatCell_Picture cell = new VFCChatCell_Picture(roomController.get());
        ((android.view.ViewGroup) roomController.get().findViewById(android.R.id.content)).addView(cell);
        tv.tok.chat.Chat chat = ChatManager.getChat(app, ROOM, false);
        // Binding message 1, resetting, and binding message 2 mirrors a list row that is recycled
        // for another message.
        cell.bind(chat, ChatManager.findMessage(app, 1));
        cell.reset();
        cell.bind(chat, ChatManager.findMessage(app, 2));
        // The sentinel -1 means the replacement bar never received a value.
        final float[] shown = {-1};
        // The bar is swapped in after binding, so the cell has to reach its progressBar field when
        // progress arrives for the value to be captured.
        cell.progressBar = new tv.tok.view.CircularProgressBar(app) {
            @Override
            public void setProgress(float percent) {
                shown[0] = percent;
            }
        };
        // a listener may drop itself while the progress is handed out
        ProgressRegistry.addListener("cm-2", new ProgressListener() {
            @Override
            protected void onProgress(int percent) {
                ProgressRegistry.removeListener("cm-2", this);
            }
        });
        // Progress for message 2 is 60 and for message 1 is 30, and message 1's value is
        // dispatched last. A cell still following message 1 would end at 30. One following only
        // message 2 ends at 60.
        ProgressListener second = ProgressRegistry.obtain("cm-2");
        ProgressListener first = ProgressRegistry.obtain("cm-1");
        second.dispatchProgress(60);
        first.dispatchProgress(30);
        // Runs the progress updates that were posted to the main looper before the listeners are
        // released and the cell is reset.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ProgressRegistry.release("cm-2", second);
        ProgressRegistry.release("cm-1", first);
        cell.reset();
        // Checks that the cell ends at 60 from message 2, not 30 from message 1, which was
        // dispatched last.
        assertEquals(60f, shown[0], 0f);
    }

    /**
     * Measures and lays out the whole window at exactly 1080 by 1920, so the ListView creates
     * child rows. Returns the first visible view with the id among those rows, or null if there is
     * none.
     */
    private static View visibleInList(Activity activity, int id) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        ListView list = activity.findViewById(R.id.toktv_vfc_messages);
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null && view.getVisibility() == View.VISIBLE) {
                return view;
            }
        }
        return null;
    }
}
