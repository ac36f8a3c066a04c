/*
 * Drives ChatActivity and its message list end to end against the local XMPP and HTTP servers set
 * up by TestServers and HttpStub. setUp grants the recording and storage permissions, points chat
 * uploads and the sound list at the HTTP stub, and initializes the SDK. newUser registers
 * accounts; become destroys every open screen and signs one account in with a fresh SDK client,
 * waiting until that client is authenticated as that user. Screens are built through Robolectric
 * controllers kept in a list so they can be torn down, plain Smack connections act as other
 * members in group chats, and helpers read messages back through the adapter's cursor or through
 * the visible text of freshly built rows.
 */
package tv.tok.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.tok.R;
import tv.tok.TestServers;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.session.PasswordState;
import tv.tok.sound.SoundRegistry;
import tv.tok.stubs.HttpStub;
import tv.tok.session.UserSession;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.xmpp.TokTvClient;

/**
 * The chat screen against the XMPP stand-in: two (or three) users of the SDK take turns on this
 * device; messages to a user who is signed out wait on the server until they sign in again.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private Application app;
    /**
     * Every screen the test builds, so that become and tearDown can pause, stop and destroy each
     * one.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Connections opened by raw, disconnected in tearDown.
     */
    private final List<XMPPTCPConnection> rawClients = new ArrayList<>();
    private HttpStub http;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        http = new HttpStub();
        http.acceptUploads("/upload");
        // commit writes synchronously, so both URLs are stored before initSdk reads the
        // preferences.
        tv.tok.AppConfig.getPreferences(app).edit().putString("chat.upload.url", http.url("/upload"))
                .putString("sounds.url", http.url("/sounds.json")).commit();
        // The grants let recording and picture picking run without permission dialogs.
        // READ_MEDIA_IMAGES is passed as a plain string.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, "android.permission.READ_MEDIA_IMAGES");
        TestServers.initSdk(app);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : controllers) {
            c.pause().stop().destroy();
        }
        for (XMPPTCPConnection c : rawClients) {
            c.disconnect();
        }
        http.close();
    }

    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Forces a measure and layout at a fixed 1080x1920 size. Tests call this before clicking
        // views that they reach only after layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** The message of the given kind in the list, and its row. */
    private static Object[] find(Activity activity, tv.tok.chat.Message.Type type) {
        ListView list = activity.findViewById(R.id.toktv_chat_messages);
        android.database.Cursor cursor = ((MessageAdapter) list.getAdapter()).getCursor();
        // Scans from the top, so the first message of the type wins. The row comes from getView(i,
        // null, list), a new view on every call, so it reflects the data as it is when find runs.
        for (int i = 0; cursor != null && i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            if (ChatManager.getMessageType(cursor) == type) {
                tv.tok.chat.Message m = ChatManager.getMessage(cursor);
                return new Object[]{m, list.getAdapter().getView(i, null, list)};
            }
        }
        return null;
    }

    private static byte[] bytesOf(String uri) throws Exception {
        // Reads the file behind a file URI, taking the path part of the parsed URI directly.
        return Files.readAllBytes(new File(android.net.Uri.parse(uri).getPath()).toPath());
    }

    private PasswordState newUser(String name) {
        // Each new account starts from a freshly initialized SDK. The caller keeps the returned
        // credentials so it can sign in again later through become.
        TestServers.initSdk(app);
        TestServers.registerAndLogin(app, TestServers.newEmail(name));
        return UserSession.getPasswordState();
    }

    /** Signs the given user in on this device (a fresh client, as after an app restart). */
    private void become(final PasswordState user) {
        // Screens bound to the previous user are destroyed before the switch.
        for (ActivityController<?> c : controllers) {
            c.pause().stop().destroy();
        }
        controllers.clear();
        // Re-initializing gives a new client, so the login below does not reuse the previous
        // user's connection.
        TestServers.initSdk(app);
        UserSession.login(app, user, null);
        // Waits until the shared client is authenticated as exactly this user; a connection still
        // held by an earlier user fails the bare-JID check.
        TestServers.await(() -> {
            XMPPTCPConnection c = TokTvClient.getInstance().getConnection();
            return c != null && c.isAuthenticated() && c.getUser().asBareJid().toString().equals(user.getJid());
        });
        ChatManager.addUnreadListener(app, count -> { }, false);
    }

    private User user(PasswordState state) throws Exception {
        return UserManager.getUser(app, state.getJid());
    }

    private ChatActivity open(Intent intent) {
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        controllers.add(c);
        return c.get();
    }

    private ChatActivity openChatWith(PasswordState friend) throws Exception {
        // ChatActivity.start runs from a plain host activity so that the test can check the Intent
        // it builds and then open that Intent itself.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ChatActivity.start(host, user(friend));
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        return open(started);
    }

    private static void collect(View view, List<String> out) {
        // Only visible TextViews with non-empty text count, so hidden markers and an emptied edit
        // field add nothing. Children are visited depth-first in their order.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The rows of the message list as the adapter draws them. */
    private static List<View> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.toktv_chat_messages);
        List<View> rows = new ArrayList<>();
        // Builds a new row for every position the adapter has, whatever the ListView itself has
        // laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static View rowWith(Activity activity, String text) {
        for (View row : rows(activity)) {
            if (texts(row).contains(text)) {
                return row;
            }
        }
        return null;
    }

    private static void type(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.toktv_chat_message_edit)).setText(text);
        // Fills the draft and taps send. Sending completes in the background, so callers wait for
        // its result.
        activity.findViewById(R.id.toktv_chat_send).performClick();
    }

    private static Chat chatOf(ChatActivity activity) {
        // Reads the adapter's chat field, so the test sees which chat the screen actually bound.
        return ((MessageAdapter) ((ListView) activity.findViewById(R.id.toktv_chat_messages)).getAdapter()).chat;
    }

    @Test
    public void friendsExchangeTextSeeDeliveryAndDeleteMessages() throws Exception {
        PasswordState ann = newUser("ann");
        PasswordState bob = newUser("bob");

        become(ann);
        ChatActivity chat = openChatWith(bob);
        // A draft of only spaces: the later wait for exactly two rows shows that it is not sent.
        type(chat, "   ");
        type(chat, "Hello Bob");
        type(chat, "Wrong one");
        final ChatActivity annChat = chat;
        // Waits for exactly two rows, the second text visible, and message 2 (the second one sent
        // here) confirmed OK.
        TestServers.await(() -> rows(annChat).size() == 2 && rowWith(annChat, "Wrong one") != null
                && ChatManager.findMessage(app, 2).getStatus() == tv.tok.chat.Message.Status.OK);
        // The edit field is emptied after a send, so no text is collected from it.
        assertTrue(texts(chat.findViewById(R.id.toktv_chat_message_edit)).isEmpty());

        rowWith(chat, "Wrong one").performLongClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the long-press menu deletes the message, and the list then drops to one row.
        shadowOf(options).clickOnItem(1);
        TestServers.await(() -> rows(annChat).size() == 1);

        become(bob);
        List<String> sentByBob = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Records every outgoing Message stanza of the second user. A read receipt carrying the
        // "displayed" extension in the "tok.tv:chat" namespace is logged as "displayed"; any other
        // stanza is logged by its body.
        TokTvClient.getInstance().getConnection().addStanzaSendingListener(stanza -> sentByBob.add(
                stanza.hasExtension("displayed", "tok.tv:chat") ? "displayed" : ((org.jivesoftware.smack.packet.Message) stanza).getBody()),
                stanza -> stanza instanceof org.jivesoftware.smack.packet.Message);
        chat = openChatWith(ann);
        final ChatActivity bobChat = chat;
        // The deleted message must not arrive. After the first text shows, the pause gives any
        // late message time to land before the one-row check.
        TestServers.await(() -> rowWith(bobChat, "Hello Bob") != null);
        Thread.sleep(500);
        TestServers.await(() -> rows(bobChat).size() == 1);
        type(chat, "Hi Ann");
        // Opening the chat sends a displayed receipt for the received message, and the reply goes
        // out as well.
        TestServers.await(() -> sentByBob.contains("displayed") && sentByBob.contains("Hi Ann"));

        become(ann);
        chat = openChatWith(bob);
        final ChatActivity annAgain = chat;
        TestServers.await(() -> rowWith(annAgain, "Hi Ann") != null && rows(annAgain).size() == 2);
        tv.tok.chat.Message sent = ChatManager.findMessage(app, 1);
        // The receipt from the other side marks message 1 as displayed on the sender's device.
        TestServers.await(() -> ChatManager.findMessage(app, 1).getDeliveryDetails() == tv.tok.chat.Message.Delivery.OUT_DISPLAYED);

        // The details screen looks the message up by the id passed as "messageId".
        Intent details = new Intent(app, MessageActivity.class).putExtra("messageId", sent.getId());
        ActivityController<MessageActivity> mc = Robolectric.buildActivity(MessageActivity.class, details).setup();
        controllers.add(mc);
        View root = mc.get().findViewById(android.R.id.content);
        // Measures and lays out again on every poll, because the details fill in later; the wait
        // ends once the displayed marker is visible.
        TestServers.await(() -> {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            return texts(root).contains(app.getString(R.string.toktv_chat_message_marker_displayed));
        });
        List<String> shown = texts(root);
        assertTrue(shown.contains("Hello Bob"));
        assertTrue(shown.contains(app.getString(R.string.toktv_chat_message_marker_sent)));
        // The time is formatted with the device's own time format, so the check holds for both 12-
        // and 24-hour settings.
        assertTrue(shown.contains(DateFormat.getTimeFormat(app).format(sent.getDate())));
    }

    @Test
    public void messageToClosedChatNotifiesAndDismissResetsTheCount() throws Exception {
        PasswordState ann = newUser("ann");
        PasswordState bob = newUser("bob");
        become(ann);
        ChatActivity chat = openChatWith(bob);
        type(chat, "One");
        type(chat, "Two");
        final ChatActivity annChat = chat;
        TestServers.await(() -> ChatManager.findMessage(app, 2) != null
                && ChatManager.findMessage(app, 2).getStatus() == tv.tok.chat.Message.Status.OK);

        become(bob);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 4200 is the id the message notification uses. The unread count reaches 2 for the two
        // texts sent while this user was signed out.
        TestServers.await(() -> shadowOf(nm).getNotification(4200) != null
                && "2".equals(String.valueOf(ChatManager.getUnreadCount(app))));
        Notification n = shadowOf(nm).getNotification(4200);
        assertEquals(user(ann).getDisplayName(), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Dismissing fires the delete intent, and idling delivers it before the user switch.
        n.deleteIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        become(ann);
        chat = openChatWith(bob);
        type(chat, "Three");
        TestServers.await(() -> {
            // The ids of the new text are not fixed, so the loop looks it up by content among the
            // first ids.
            for (int id = 1; id < 20; id++) {
                tv.tok.chat.Message m = ChatManager.findMessage(app, id);
                if (m != null && m.getContent() instanceof tv.tok.chat.Message.Content.TextContent
                        && "Three".equals(((tv.tok.chat.Message.Content.TextContent) m.getContent()).getText())) {
                    return m.getStatus() == tv.tok.chat.Message.Status.OK;
                }
            }
            return false;
        });
        become(bob);
        // After the dismissal, the next notification's text is only the new message.
        TestServers.await(() -> shadowOf(nm).getNotification(4200) != null
                && "Three".equals(String.valueOf(shadowOf(nm).getNotification(4200).extras.getCharSequence(Notification.EXTRA_TEXT))));

        ChatActivity open = openChatWith(ann);
        // Opening the chat marks everything read, and all three texts are in the list.
        assertEquals(0, ChatManager.getUnreadCount(app));
        assertEquals(3, rows(open).size());
    }

    private XMPPTCPConnection raw(PasswordState user) throws Exception {
        // A plain Smack client on loopback with TLS disabled, separate from the SDK client. It
        // signs in with the resource "phone".
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(TestServers.XMPP_DOMAIN)
                .setHostAddress(InetAddress.getByName("127.0.0.1"))
                .setPort(TestServers.xmppPort())
                .setSecurityMode(org.jivesoftware.smack.ConnectionConfiguration.SecurityMode.disabled)
                .build());
        c.connect();
        // The local part of the JID serves as the login name.
        c.login(user.getJid().split("@")[0], user.getPassword(), Resourcepart.from("phone"));
        rawClients.add(c);
        return c;
    }

    @Test
    public void groupChatOfThreeReachesEveryMember() throws Exception {
        PasswordState ann = newUser("ann");
        PasswordState bob = newUser("bob");
        PasswordState carl = newUser("carl");
        final List<String> received = new CopyOnWriteArrayList<>();
        for (PasswordState member : new PasswordState[]{bob, carl}) {
            final XMPPTCPConnection c = raw(member);
            final String nick = member.getJid().split("@")[0];
            // Each raw member joins any room it is invited to under its nickname and records each
            // received body as "nick:body". A failed join is recorded too, so it shows in the list
            // the later wait checks.
            MultiUserChatManager.getInstanceFor(c).addInvitationListener((conn, room, inviter, reason, password, message, invitation) -> {
                try {
                    room.addMessageListener((Message m) -> received.add(nick + ":" + m.getBody()));
                    room.join(Resourcepart.from(nick));
                } catch (Exception e) {
                    received.add(nick + ":join failed " + e);
                }
            });
        }

        become(ann);
        Chat group = createGroup("Trip", user(bob), user(carl));
        assertEquals(Chat.Type.GROUP, group.getType());
        // The count of 3 includes the creator.
        assertEquals(3, ChatManager.findChat(app, group.getId()).getMemberCount());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ChatActivity.startWithRoom(host, group.getId());
        ChatActivity chat = open(shadowOf(host).getNextStartedActivity());
        assertEquals(group, chatOf(chat));
        final String bobNick = bob.getJid().split("@")[0];
        final String carlNick = carl.getJid().split("@")[0];
        // Waits until both members have joined before sending, since group chat messages go only
        // to members already in the room.
        TestServers.await(() -> MultiUserChatManager.getInstanceFor(rawClients.get(0)).getJoinedRooms().size() == 1
                && MultiUserChatManager.getInstanceFor(rawClients.get(1)).getJoinedRooms().size() == 1);
        type(chat, "Hello all");
        TestServers.await(() -> received.contains(bobNick + ":Hello all") && received.contains(carlNick + ":Hello all"));
        assertFalse(texts(rowWith(chat, "Hello all")).isEmpty());
        // For the creator, the status line uses the "you" string in place of a name.
        assertNotNull(rowWith(chat, app.getString(R.string.toktv_chat_status_created, app.getString(R.string.toktv_chat_status_you), "Trip")));
    }

    /** The signed-in user creates a group of these members. */
    private static Chat createGroup(String subject, User... members) {
        final List<Object> created = new ArrayList<>();
        // Success and error both land in the same list, so the wait ends either way and the assert
        // message prints the error.
        ChatManager.createGroupChat(RuntimeEnvironment.getApplication(), subject, members, new ChatManager.AttachmentCallback<Chat>() {
            @Override
            public void onSuccess(Chat result) {
                created.add(result);
            }

            @Override
            public void onError(Exception error) {
                created.add(error);
            }
        });
        TestServers.await(() -> !created.isEmpty());
        assertTrue(String.valueOf(created.get(0)), created.get(0) instanceof Chat);
        return (Chat) created.get(0);
    }

    @Test
    public void invitedMembersGroupLineNamesTheInviter() throws Exception {
        PasswordState ann = newUser("ann");
        PasswordState bob = newUser("bob");
        become(ann);
        String room = createGroup("Trip", user(bob)).getUid();
        become(bob);
        // Waits until the invitation has given the invited user a local chat for the room's uid.
        TestServers.await(() -> ChatManager.getChat(app, room, false) != null);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ChatActivity.startWithRoom(host, ChatManager.getChat(app, room, false).getId());
        ChatActivity chat = open(shadowOf(host).getNextStartedActivity());
        String line = app.getString(R.string.toktv_chat_status_created, user(ann).getDisplayName(), "Trip");
        // For an invited member, the status line names the creator by display name instead of
        // "you".
        TestServers.await(() -> rowWith(chat, line) != null);
    }

    private File png(ByteArrayOutputStream png) throws Exception {
        // Writes a blank 40x30 RGB image as PNG into the given stream, which keeps the bytes for
        // later byte-for-byte comparison with uploads and downloads.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        File picture = new File(app.getCacheDir(), "beach.png");
        Files.write(picture.toPath(), png.toByteArray());
        return picture;
    }

    /** Opens the attachment panel, installs an app for the intent and taps the action; returns what it started. */
    private Intent attach(ChatActivity chat, Intent intent, String app, int action) {
        chat.findViewById(R.id.toktv_chat_attachment).performClick();
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = app;
        info.activityInfo.name = app + ".Main";
        // Registers an app that handles the intent, so the panel's action finds a target and
        // starts an activity for a result.
        shadowOf(this.app.getPackageManager()).addResolveInfoForIntent(intent, info);
        chat.findViewById(action).performClick();
        // The intent started for a result may be a chooser that wraps the real one.
        return shadowOf(chat).getNextStartedActivityForResult().intent;
    }

    /** Opens the attachment panel, taps the gallery and picks the file in the gallery app. */
    private void pickFromGallery(ChatActivity chat, File picture) {
        Intent pick = attach(chat, new Intent(Intent.ACTION_PICK).setType("image/*"), "com.example.gallery",
                R.id.toktv_view_chat_attachmentpanel_action_gallery);
        // Sends the file back as the picked result, the way a gallery app would.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
    }

    /** A new user's chat with an address that no one holds. */
    private ChatActivity openChatWithNobody() throws Exception {
        newUser("ann");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ChatActivity.start(host, UserManager.getUser(app, "cam@" + TestServers.XMPP_DOMAIN));
        return open(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void chatCameraGetsAContentAddress() throws Exception {
        ChatActivity chat = openChatWithNobody();
        Intent chooser = attach(chat, new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera",
                R.id.toktv_view_chat_attachmentpanel_action_camera);
        // The chooser wraps the capture intent in EXTRA_INTENT. Its output must be a content URI
        // from the app's file provider rather than a file URI.
        android.net.Uri output = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals(app.getPackageName() + ".toktv.fileprovider", output.getAuthority());
    }

    /** Ann's chat with Bob, where a gallery picture goes out and its first five uploads are refused. */
    private ChatActivity chatSendingARefusedPicture(ByteArrayOutputStream png) throws Exception {
        File picture = png(png);
        PasswordState ann = newUser("ann");
        PasswordState bob = newUser("bob");
        become(ann);
        ChatActivity chat = openChatWith(bob);
        // Refuses the next five HTTP requests, which the picture's upload attempts use up.
        http.refuseNext(5);
        pickFromGallery(chat, picture);
        return chat;
    }

    @Test
    public void pictureWhoseUploadKeepsFailingIsMarkedFailedAndCanBeSentAgain() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        final ChatActivity chat = chatSendingARefusedPicture(png);
        TestServers.await(() -> find(chat, tv.tok.chat.Message.Type.PICTURE) != null
                && ((tv.tok.chat.Message) find(chat, tv.tok.chat.Message.Type.PICTURE)[0]).getStatus() == tv.tok.chat.Message.Status.ERROR);
        // After five refused attempts the message is marked ERROR with no further uploads, and its
        // row offers the upload button.
        assertEquals(5, http.requests("/upload").size());
        View upload = ((View) find(chat, tv.tok.chat.Message.Type.PICTURE)[1]).findViewById(R.id.toktv_chat_attachment_upload);
        assertEquals(View.VISIBLE, upload.getVisibility());

        upload.performClick();
        TestServers.await(() -> ((tv.tok.chat.Message) find(chat, tv.tok.chat.Message.Type.PICTURE)[0]).getStatus() == tv.tok.chat.Message.Status.OK);
        // Only five requests were refused, so the sixth upload succeeds, and its body is exactly
        // the PNG bytes.
        assertEquals(6, http.requests("/upload").size());
        assertTrue(Arrays.equals(png.toByteArray(), http.requests("/upload").get(5).body));
    }

    @Test
    public void cancellingThePictureBeingSentStillSendsTheTextQueuedBehindIt() throws Exception {
        final ChatActivity chat = chatSendingARefusedPicture(new ByteArrayOutputStream());
        // Waits for the first upload attempt, so the picture is still in progress when the text is
        // queued behind it.
        TestServers.await(() -> !http.requests("/upload").isEmpty() && find(chat, tv.tok.chat.Message.Type.PICTURE) != null);
        type(chat, "still there");
        ((View) find(chat, tv.tok.chat.Message.Type.PICTURE)[1]).findViewById(R.id.toktv_chat_attachment_cancel).performClick();
        // Cancelling the picture releases the queue, and the text behind it reaches OK.
        TestServers.await(() -> find(chat, tv.tok.chat.Message.Type.TEXT) != null
                && ((tv.tok.chat.Message) find(chat, tv.tok.chat.Message.Type.TEXT)[0]).getStatus() == tv.tok.chat.Message.Status.OK);
    }

    @Test
    public void pictureViewShowsItsPlaceholderAgainForTheNextPicture() throws Exception {
        File first = png(new ByteArrayOutputStream());
        File next = new File(app.getCacheDir(), "next.png");
        // The second file has the same bytes as the first but a different path.
        Files.copy(first.toPath(), next.toPath());
        ChatPictureView view = new ChatPictureView(app);
        View placeholder = view.getChildAt(0);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        view.setImage(android.net.Uri.fromFile(first), 40, 30, 0);
        // After clear and a new setImage, the placeholder is expected to be visible again while
        // the next picture loads.
        view.clear();
        view.setImage(android.net.Uri.fromFile(next), 40, 30, 0);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
    }

    @Test
    public void galleryPictureAndCannedSoundReachTheOtherSide() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        File picture = png(png);
        http.serve("/sounds/goal.png", new byte[]{1, 2, 3}, "image/png");
        http.serve("/sounds/goal.mp3", new byte[]{4, 5, 6, 7}, "audio/mpeg");
        http.serve("/sounds.json", ("[{\"id\":\"goal\",\"name\":\"Goal\",\"image\":\"" + http.url("/sounds/goal.png")
                + "\",\"sound\":\"" + http.url("/sounds/goal.mp3") + "\"}]").getBytes("UTF-8"), "application/json");
        PasswordState ann = newUser("ann");
        PasswordState bob = newUser("bob");

        become(ann);
        SoundRegistry.initialize(app);
        // The registry must hold the one sound before the attachment panel opens.
        TestServers.await(() -> SoundRegistry.getSounds() != null && SoundRegistry.getSounds().length == 1);
        ChatActivity chat = openChatWith(bob);
        chat.findViewById(R.id.toktv_chat_attachment).performClick();
        // Laid out after the panel opens; the first child of the sounds container is then the one
        // sound, and clicking it sends it.
        layout(chat);
        ((ViewGroup) chat.findViewById(R.id.toktv_view_chat_attachmentpanel_sounds)).getChildAt(0).performClick();

        pickFromGallery(chat, picture);
        final ChatActivity annChat = chat;
        TestServers.await(() -> find(annChat, tv.tok.chat.Message.Type.PICTURE) != null
                && ((tv.tok.chat.Message) find(annChat, tv.tok.chat.Message.Type.PICTURE)[0]).getStatus() == tv.tok.chat.Message.Status.OK
                && ((tv.tok.chat.Message) find(annChat, tv.tok.chat.Message.Type.SOUND)[0]).getStatus() == tv.tok.chat.Message.Status.OK);
        // The first upload request carries exactly the picture's bytes.
        assertTrue(Arrays.equals(png.toByteArray(), http.requests("/upload").get(0).body));

        become(bob);
        final ChatActivity bobChat = openChatWith(ann);
        TestServers.await(() -> find(bobChat, tv.tok.chat.Message.Type.PICTURE) != null && find(bobChat, tv.tok.chat.Message.Type.SOUND) != null);
        View pictureRow = (View) find(bobChat, tv.tok.chat.Message.Type.PICTURE)[1];
        View download = pictureRow.findViewById(R.id.toktv_chat_attachment_download);
        // On the receiving side, the picture is not fetched until the download button is tapped.
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        TestServers.await(() -> ((tv.tok.chat.Message.Content.Picture) ((tv.tok.chat.Message) find(bobChat, tv.tok.chat.Message.Type.PICTURE)[0]).getContent()).getUri() != null);
        tv.tok.chat.Message.Content.Picture received = (tv.tok.chat.Message.Content.Picture) ((tv.tok.chat.Message) find(bobChat, tv.tok.chat.Message.Type.PICTURE)[0]).getContent();
        assertTrue(Arrays.equals(png.toByteArray(), bytesOf(received.getUri())));
        // The width of 40 travels with the message, matching the 40x30 image.
        assertEquals(Integer.valueOf(40), received.getWidth());
        // A freshly built row hides the download button once the picture is stored locally.
        assertEquals(View.GONE, ((View) find(bobChat, tv.tok.chat.Message.Type.PICTURE)[1]).findViewById(R.id.toktv_chat_attachment_download).getVisibility());

        final View soundRow = (View) find(bobChat, tv.tok.chat.Message.Type.SOUND)[1];
        TestServers.await(() -> soundRow.findViewById(R.id.toktv_chat_attachment_sound_play).getVisibility() == View.VISIBLE);
    }

    @Test
    public void voiceMessageRecordsPlaysAndIsHeardOnTheOtherSide() throws Exception {
        PasswordState ann = newUser("ann");
        PasswordState bob = newUser("bob");
        become(ann);
        ChatActivity chat = openChatWith(bob);
        layout(chat);
        ChatAudioRecorderView recorder = chat.findViewById(R.id.toktv_chat_recorder);
        assertTrue(recorder.isReadyToRecord());
        chat.findViewById(R.id.toktv_chat_record).performClick();
        // Three seconds pass on the main looper clock before the second click stops the recording.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        chat.findViewById(R.id.toktv_chat_record).performClick();
        File recording = recorder.getRecordingFile();
        assertNotNull(recording);
        byte[] voice = {9, 8, 7, 6, 5, 4, 3, 2, 1};
        // Replaces the recording with known bytes so that upload and download can be compared
        // exactly. The media info then lets the shadow player open the file with a length of 3000
        // ms.
        Files.write(recording.toPath(), voice);
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(recording.getAbsolutePath()),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        final boolean[] playing = {false};
        // The listener ORs every state into playing[0], so a later stop does not erase a true.
        tv.tok.sound.SoundPlayer.register(4, recording.getAbsolutePath(), p -> playing[0] |= p);
        // Clicking the recorder view plays the recording back; the second click stops it before
        // the send.
        recorder.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(playing[0]);
        recorder.performClick();
        chat.findViewById(R.id.toktv_chat_send).performClick();
        final ChatActivity annChat = chat;
        TestServers.await(() -> find(annChat, tv.tok.chat.Message.Type.AUDIO) != null
                && ((tv.tok.chat.Message) find(annChat, tv.tok.chat.Message.Type.AUDIO)[0]).getStatus() == tv.tok.chat.Message.Status.OK);
        // The voice message's upload body is exactly the bytes written into the recording.
        assertTrue(Arrays.equals(voice, http.requests("/upload").get(0).body));

        become(bob);
        final ChatActivity bobChat = openChatWith(ann);
        TestServers.await(() -> find(bobChat, tv.tok.chat.Message.Type.AUDIO) != null);
        ((ChatCell_Audio) find(bobChat, tv.tok.chat.Message.Type.AUDIO)[1]).playButton.performClick();
        TestServers.await(() -> ((tv.tok.chat.Message.Content.Audio) ((tv.tok.chat.Message) find(bobChat, tv.tok.chat.Message.Type.AUDIO)[0]).getContent()).getUri() != null);
        String heard = ((tv.tok.chat.Message.Content.Audio) ((tv.tok.chat.Message) find(bobChat, tv.tok.chat.Message.Type.AUDIO)[0]).getContent()).getUri();
        assertTrue(Arrays.equals(voice, bytesOf(heard)));
        // The downloaded file needs its own media info before the shadow player can play it.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(android.net.Uri.parse(heard).getPath()),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        ChatCell_Audio cell = (ChatCell_Audio) find(bobChat, tv.tok.chat.Message.Type.AUDIO)[1];
        cell.playButton.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(cell.playing);
    }

    @Test
    public void recordingStoppedTwiceAfterTheDelayIsKept() throws Exception {
        ChatActivity chat = openChatWithNobody();
        layout(chat);
        ChatAudioRecorderView recorder = chat.findViewById(R.id.toktv_chat_recorder);
        chat.findViewById(R.id.toktv_chat_record).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Called twice in a row; the recording file is still expected to exist once the delay has
        // run out.
        recorder.stopRecordingDelayed();
        recorder.stopRecordingDelayed();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(recorder.getRecordingFile());
    }
}
