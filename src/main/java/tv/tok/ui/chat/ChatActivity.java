/*
 * Resolves one chat from the intent, either by chatId or by a user jid, then wires the message
 * list, the text editor, the voice recorder and the attachment panel. Messages come through a
 * cursor loader into MessageAdapter. onResume and onPause open and close the chat with ChatManager
 * and add and remove this activity as its listener, so updates arrive only while the screen is in
 * front. The bottom row switches between editor and recorder through showEditor and
 * RecorderListener. The attachment panel is built on each open and dropped on each close.
 */
package tv.tok.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.File;

import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.chat.PictureEncoder;
import tv.tok.permission.PermissionHelper;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.IntentLauncher;
import tv.tok.util.StringUtils;

/**
 * The chat screen: the messages of one chat (a friend or a group room), the text editor, the
 * attachment panel (sounds, recent photos, camera, gallery) and the voice recorder.
 */
public class ChatActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, ChatManager.ChatListener, AttachmentPanel.AttachmentListener {

    /**
     * Replaced by onChatLoaded; it stays null when onCreate returned early, which onResume and
     * onPause check.
     */
    private Chat chat;
    private MessageAdapter adapter;
    private EditText messageEdit;
    private ChatAudioRecorderView recorder;
    private View attachButton;
    private View cancelButton;
    private View recordButton;
    private FrameLayout bottomArea;
    /**
     * Non-null exactly while the panel is shown; the attach button, back key and onActivityResult
     * use it as the open flag.
     */
    private AttachmentPanel attachmentPanel;

    public ChatActivity() {
        super(R.layout.toktv_activity_chat);
    }

    /**
     * Only the jid is passed; the user and chat are looked up again in onCreate.
     */
    public static void start(Activity activity, User user) {
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra("userJid", user.getJid());
        IntentLauncher.launch(activity, intent);
    }

    public static void startWithRoom(Activity activity, int id) {
        IntentLauncher.launch(activity, createIntent(activity, id));
    }

    /**
     * -1 marks a missing id in resolveChat, so a chat with id -1 cannot be opened this way.
     */
    public static Intent createIntent(Context context, int chatId) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("chatId", chatId);
        return intent;
    }

    private Chat resolveChat(Intent intent) {
        // chatId wins when both extras are present.
        int chatId = intent.getIntExtra("chatId", -1);
        if (chatId != -1) {
            return ChatManager.findChat(this, chatId);
        }
        String jid = intent.getStringExtra("userJid");
        if (StringUtils.isEmpty(jid)) {
            return null;
        }
        // Any exception from the user or chat lookup is treated as no chat.
        try {
            User user = UserManager.getUser(this, jid);
            return user != null ? ChatManager.getChat(this, user) : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here leaves chat null and nothing wired.
        if (redirectIfNeeded()) {
            return;
        }
        chat = resolveChat(getIntent());
        if (chat == null) {
            Log.e(AppConfig.logTag, "ChatActivity launched without a valid chat");
            Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setHomeEnabled(true);
        setToolbarTitle(StringUtils.nullToEmpty(chat.getName()));

        adapter = new MessageAdapter(this, chat);
        ListView list = findViewById(R.id.toktv_chat_messages);
        list.setAdapter(adapter);

        messageEdit = findViewById(R.id.toktv_chat_message_edit);
        // sendText returns false for empty text, so the editor action is then not consumed.
        messageEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return sendText();
            }
        });
        recorder = findViewById(R.id.toktv_chat_recorder);
        recorder.setListener(new RecorderListener());
        bottomArea = findViewById(R.id.toktv_chat_bottomarea);
        attachButton = findViewById(R.id.toktv_chat_attachment);
        cancelButton = findViewById(R.id.toktv_chat_cancel);
        recordButton = findViewById(R.id.toktv_chat_record);

        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (attachmentPanel == null) {
                    openAttachments();
                } else {
                    closeAttachments();
                }
            }
        });
        findViewById(R.id.toktv_chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A pending recording takes priority; any typed text stays in the editor.
                if (recorder.getRecordingFile() != null) {
                    sendRecording();
                } else {
                    sendText();
                }
            }
        });
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRecording();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recorder.cancel();
                showEditor();
            }
        });

        // onCreateLoader reads chat, so the loader must start after chat is resolved.
        getSupportLoaderManager().initLoader(0, null, this);

        // Group and other non-single chats not yet joined are joined; single chats need no join.
        if (chat.getType() != Chat.Type.SINGLE && !chat.isJoined()) {
            ChatManager.joinChat(this, chat);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (chat == null) {
            return;
        }
        ChatManager.openChat(chat);
        // Removed again in onPause after closeChat's counterpart, so the listener lives only while
        // resumed.
        ChatManager.addChatListener(chat.getId(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (chat == null) {
            return;
        }
        // Stops recording or playback before the screen leaves the front.
        recorder.stopCurrent();
        ChatManager.removeChatListener(chat.getId(), this);
        ChatManager.closeChat(chat);
    }

    @Override
    public void onChatLoaded(Chat updated) {
        // A null update is ignored, keeping the current chat.
        if (updated != null) {
            chat = updated;
            adapter.setChat(updated);
            setToolbarTitle(StringUtils.nullToEmpty(updated.getName()));
        }
    }

    @Override
    public void onBackPressed() {
        if (attachmentPanel != null) {
            closeAttachments();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The open panel gets the result first; if the panel was closed meanwhile, the result goes
        // to the base class.
        if (attachmentPanel == null || !attachmentPanel.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private boolean sendText() {
        // Trimmed, so whitespace only sends nothing; the editor is cleared before the send.
        String text = messageEdit.getText().toString().trim();
        if (text.length() == 0) {
            return false;
        }
        messageEdit.setText("");
        ChatManager.sendTextMessage(this, chat, text);
        return true;
    }

    private void openAttachments() {
        // A fresh panel each time, so no panel state carries over between openings.
        attachmentPanel = new AttachmentPanel(this);
        attachmentPanel.setListener(this);
        bottomArea.addView(attachmentPanel);
        bottomArea.setVisibility(View.VISIBLE);
    }

    private void closeAttachments() {
        if (attachmentPanel != null) {
            // The listener is cleared before removal so the dropped panel cannot call back into
            // this activity.
            attachmentPanel.setListener(null);
            bottomArea.removeView(attachmentPanel);
            attachmentPanel = null;
        }
        bottomArea.setVisibility(View.GONE);
    }

    @Override
    public void onSoundChosen(String iconUrl, String source, String soundId, String description) {
        ChatManager.sendSoundMessage(this, chat, iconUrl, source, soundId, description);
        closeAttachments();
    }

    @Override
    public void onImageChosen(final Uri imageUri, final int width, final int height, final int orientation) {
        final Context context = getApplicationContext();
        // The chat is captured now so a later onChatLoaded cannot change where the picture goes.
        final Chat target = chat;
        closeAttachments();
        // Compression runs off the main thread, after the panel is already closed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] thumbnail = PictureEncoder.compressPicture(context, imageUri, width, height, orientation);
                ChatManager.sendPictureMessage(context, target, imageUri.toString(), orientation, width, height, thumbnail);
            }
        }, "TOK.tv-ChatPicture").start();
    }

    @Override
    public void onDismiss() {
        closeAttachments();
    }

    private void toggleRecording() {
        // When ready, recording starts only after microphone permission is granted; a denial does
        // nothing. Otherwise the current recording is stopped.
        if (recorder.isReadyToRecord()) {
            PermissionHelper.requestMicrophone(this, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    startRecording();
                }

                @Override
                public void onDenied() {
                }
            });
        } else {
            recorder.stopCurrent();
        }
    }

    private void startRecording() {
        // Checked again because the permission callback can arrive after the recorder state
        // changed.
        if (!recorder.isReadyToRecord()) {
            return;
        }
        messageEdit.setVisibility(View.INVISIBLE);
        recorder.setVisibility(View.VISIBLE);
        try {
            recorder.startRecording(chat);
        } catch (Exception e) {
            Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            showEditor();
        }
    }

    private void sendRecording() {
        // File, length and type are read first because cancel resets the recorder; the preserve
        // flag is set before cancel for the file being sent.
        File file = recorder.getRecordingFile();
        long duration = recorder.getRecordingDuration();
        String type = recorder.getRecordingType();
        recorder.setPreserveAudioFileOnClear(true);
        recorder.cancel();
        showEditor();
        ChatManager.sendAudioMessage(this, chat, file, type, duration);
    }

    /**
     * Restores the idle bottom row after a send, cancel or failed start.
     */
    private void showEditor() {
        recorder.setVisibility(View.INVISIBLE);
        messageEdit.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        recordButton.setVisibility(View.VISIBLE);
        attachButton.setVisibility(View.VISIBLE);
    }

    private class RecorderListener implements ChatAudioRecorderView.RecorderListener {
        @Override
        public void onReadyToRecord() {
        }

        /**
         * Recording hides attach; stopping swaps record for cancel, leaving send to deliver the
         * recording.
         */
        @Override
        public void onRecordingStarted() {
            attachButton.setVisibility(View.GONE);
        }

        @Override
        public void onRecordingStopped() {
            recordButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onRecordingCancelled() {
            showEditor();
        }

        @Override
        public void onPlaybackStarted() {
        }

        @Override
        public void onPlaybackStopped() {
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads the messages of this chat id with a limit of 100.
        return ChatManager.createMessagesLoader(this, chat.getId(), 100);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Passing null lets the adapter drop the cursor the loader is releasing.
        adapter.swapCursor(null);
    }
}
