/*
 * Hosts a VFC chat screen: it checks the chat named by the vfcId extra, shows its messages through
 * a cursor loader, and lets the user send text, a picture or a sound. An EditorStatus state
 * machine decides which editor view and which button are visible, using cancellable fades tracked
 * in pendingAnimations. Attachments go through a permission request, an AttachmentPanel placed in
 * bottomArea, and AttachmentListener callbacks that arm the send and cancel buttons for the chosen
 * item. Chat and connection listeners are registered in onResume and removed in onPause, and
 * sending is enabled only while there is content and a connection.
 */
package tv.tok.ui.vfc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.emojicon.EmojiPopup;
import tv.tok.emojicon.EmojiconsFragment;
import tv.tok.emojicon.emoji.Emojicon;
import tv.tok.permission.PermissionHelper;
import tv.tok.session.UserSession;
import tv.tok.sound.SoundPlayer;
import tv.tok.ui.chat.ChatPictureView;
import tv.tok.ui.chat.ChatSoundView;
import tv.tok.util.IntentLauncher;
import tv.tok.util.StringUtils;
import tv.tok.view.ImageView;
import tv.tok.view.anim.Animator2;
import tv.tok.view.anim.FadeIn;
import tv.tok.view.anim.FadeOut;
import tv.tok.view.anim.SlideDirection;
import tv.tok.view.anim.SlideOut;
import tv.tok.xmpp.TokTvClient;

public class VFCActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * What the input row shows: EMPTY and TEXT show messageEdit and the emoji button, while
     * PICTURE and SOUND show their preview and the cancel button.
     */
    private enum EditorStatus {
        EMPTY,
        TEXT,
        PICTURE,
        SOUND
    }

    // chat id
    private int chatId;

    // views
    View dimmer;
    private ListView messageList;
    EditText messageEdit;
    private ImageView emojiButton;
    private ImageView attachButton;
    private ImageView sendButton;
    private ImageView cancelButton;
    private ChatPictureView pictureView;
    private ChatSoundView soundView;
    FrameLayout bottomArea;

    // adapters & listeners
    ChatMessageAdapter messageAdapter;
    /**
     * Created in onCreate and registered under chatId only between onResume and onPause.
     */
    private ChatManager.ChatListener chatListener;
    private TokTvClient.ConnectionStatusListener connectionListener;
    private EmojiPopup emojiPopup;

    // data
    Chat chat;

    /**
     * Stays false until the first cursor arrives, so the first load jumps to the last message and
     * later loads keep the user's place.
     */
    private boolean initialScrollDone;
    /**
     * The status last applied by setEditorStatus; asking for the same status again does nothing.
     */
    private EditorStatus editorStatus;
    /**
     * Set by AttachmentPermissionCallback and cleared by closeAttachments. While it is true,
     * attachmentView holds the panel shown in bottomArea.
     */
    boolean attachmentsOpen;
    AttachmentPanel attachmentView;

    // status flags
    private boolean hasContent;
    /**
     * Updated by ConnectionListener; together with hasContent it decides whether send is enabled.
     */
    private boolean connected;

    // animations
    private final List<Animator2> pendingAnimations = new ArrayList<Animator2>();

    public static void start(Activity activity, final String vfcId) {
        // VFC disabled or the special permission id: open the placeholder screen instead
        if (!UserSession.isVfcEnabled() || "vfc.location.permission".equals(vfcId)) {
            Intent intent = new Intent(activity, VFCFakeActivity.class);
            intent.putExtra("vfcId", vfcId);
            IntentLauncher.launch(activity, intent);

            return;
        }
        // Both branches pass the id under the same "vfcId" extra that onCreate reads.
        final Intent intent = new Intent(activity, VFCActivity.class);
        intent.putExtra("vfcId", vfcId);
        IntentLauncher.launch(activity, intent);
    }

    public VFCActivity() {
        super(R.layout.toktv_activity_vfc);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same check guards onResume and onPause, which would otherwise touch listeners and a
        // chat that were never set up here.
        if (redirectIfNeeded()) {
            return;
        }

        final Intent intent = getIntent();
        final String vfcId = intent.getStringExtra("vfcId");
        // A missing extra and an unknown chat both end the same way: an error log, a general error
        // toast and finish.
        if (StringUtils.isEmpty(vfcId)) {
            Log.e(AppConfig.logTag, "VFCActivity launched without vfcId parameter");
            Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }

        chat = ChatManager.getChat(this, vfcId, false);
        if (chat == null) {
            Log.e(AppConfig.logTag, "VFCActivity launched with invalid vfcId parameter (" + vfcId + ")");
            Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }

        // chatId keys both the messages loader and the chat listener registration, so it is read
        // once here.
        chatId = chat.getLocalId();
        setHomeEnabled(true);

        chatListener = new ChatLoadListener(this);

        connectionListener = new ConnectionListener();

        dimmer = findViewById(R.id.toktv_vfc_dimmer);

        messageAdapter = new ChatMessageAdapter(this, chat);
        messageList = findViewById(R.id.toktv_vfc_messages);
        // Normal transcript mode plus stacking from the bottom keeps the newest messages in view
        // while the list is already scrolled to the end.
        messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        messageList.setStackFromBottom(true);
        messageList.setAdapter(messageAdapter);

        messageEdit = findViewById(R.id.toktv_chat_message_edit);
        // Any editor action tries to send. The return value is false for an empty or too long
        // message, so the action is then not consumed.
        messageEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {
                return sendTextMessage();
            }
        });
        messageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Whitespace-only text counts as EMPTY, which brings back the attach button and
                // disables send.
                setEditorStatus(editable.toString().trim().length() == 0 ? EditorStatus.EMPTY : EditorStatus.TEXT);
            }
        });
        pictureView = findViewById(R.id.toktv_chat_attach_picture);
        soundView = findViewById(R.id.toktv_chat_attach_sound);

        bottomArea = findViewById(R.id.toktv_chat_bottomarea);
        emojiButton = findViewById(R.id.toktv_chat_emoji);
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                toggleEmojiPanel();
            }
        });
        emojiButton.setVisibility(View.VISIBLE);

        emojiPopup = new EmojiPopup(getWindow().getDecorView().findViewById(android.R.id.content), this);
        emojiPopup.setSizeForSoftKeyboard();

        // Keyboard open/close listener
        emojiPopup.setOnKeyboardListener(new EmojiPopup.KeyboardListener() {
            @Override
            public void onKeyboardOpen(final int keyboardHeight) {
            }

            @Override
            public void onKeyboardClose() {
                // When the keyboard closes, an open emoji panel is dismissed as well and the
                // button goes back to the emoji icon, so the icon matches what is on screen.
                if (emojiPopup.isShowing()) {
                    emojiPopup.dismiss();
                    emojiButton.setImageResource(R.drawable.toktv_chat_emoji);
                }
            }
        });

        // Add EmojiconClicked Listener
        emojiPopup.setOnEmojiconClickedListener(new EmojiconsFragment.OnEmojiconClickedListener() {
            @Override
            public void onEmojiconClicked(final Emojicon emojicon) {
                if (messageEdit == null || emojicon == null) {
                    return;
                }

                final int start = messageEdit.getSelectionStart();
                final int end = messageEdit.getSelectionEnd();

                // A negative selection start means there is no cursor, so the emoji is appended.
                // Otherwise it replaces the selection, and min and max handle a selection made
                // right to left: start 5 and end 2 replace characters 2 to 5.
                if (start < 0) {
                    messageEdit.append(emojicon.getEmoji());
                } else {
                    messageEdit.getText().replace(Math.min(start, end),
                            Math.max(start, end), emojicon.getEmoji(), 0, emojicon.getEmoji().length());
                }
            }
        });

        // Add EmojiconBackspace Listener
        emojiPopup.setOnBackspaceClickedListener(new EmojiPopup.OnBackspaceClickedListener() {
            @Override
            public void onBackspaceClicked(final View view) {
                // A synthetic DEL key-down lets the EditText run its own backspace handling, so it
                // behaves like the soft keyboard's delete key.
                final KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                        KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                messageEdit.dispatchKeyEvent(event);
            }
        });

        attachButton = findViewById(R.id.toktv_chat_attachment);
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                openAttachmentPicker();
            }
        });
        sendButton = findViewById(R.id.toktv_chat_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                sendTextMessage();
            }
        });
        // Its click listener is set only when a sound or picture is shown.
        cancelButton = findViewById(R.id.toktv_chat_cancel);

        // These are reset before the loader starts, so cursor callbacks and the first editor
        // transition begin from an empty, disconnected state.
        initialScrollDone = false;
        attachmentView = null;
        attachmentsOpen = false;
        hasContent = false;
        connected = false;

        editorStatus = EditorStatus.EMPTY;

        // Loader id 0 is served by onCreateLoader, onLoadFinished and onLoaderReset below.
        getSupportLoaderManager().initLoader(0, null, this);

        if (!chat.isJoined()) {
            ChatManager.joinChat(this, chat);
            ChatManager.syncChat(this, chat);
        }

        // Asks for location once when it is missing, unless geolocation is opted out; no callback
        // reacts to the answer.
        if (!PermissionHelper.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION") && !AppConfig.geolocationOptOut) {
            PermissionHelper.requestLocationPermission(this, null);
        }

        TokTvAnalyticsHelper.trackScreenView(this, "VFC - Chat");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (redirectIfNeeded()) {
            return;
        }

        // Feeding the cached chat through the listener fills the toolbar before live updates
        // arrive, and it finishes the screen if the chat is not a VFC chat.
        chatListener.onChatLoaded(chat);
        ChatManager.openChat(chat);

        ChatManager.addChatListener(chatId, chatListener);
        TokTvClient.getInstance().addConnectionStatusListener(connectionListener, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (redirectIfNeeded()) {
            return;
        }

        // Teardown mirrors onResume: listeners are removed before the chat is closed.
        SoundPlayer.stop(4);
        TokTvClient.getInstance().removeConnectionStatusListener(connectionListener);
        ChatManager.removeChatListener(chatId, chatListener);
        ChatManager.closeChat(chat);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open attachment panel and leaves the screen only when no panel is
        // open.
        if (attachmentsOpen) {
            closeAttachments();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Results go to the open panel first. The base class sees them only when no panel is open
        // or the panel does not handle the request.
        if (!attachmentsOpen || !attachmentView.handleActivityResult(requestCode, resultCode, intent)) {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        return ChatManager.createMessagesLoader(this, chatId, 100);
    }

    /**
     * Swaps in the new cursor and restores the scroll position. On later loads the first visible
     * row is shifted by the number of rows added: 50 rows with row 10 at the top, reloaded to 60
     * rows, selects row 20. A target outside 0 to newCount-1 leaves the list as it is; for example
     * 60 rows at row 2 reloaded to 50 gives -8, which is skipped.
     */
    public void swapCursorAndScroll(final Loader<Cursor> cursorLoader, final Cursor cursor) {
        final int previousCount = messageList.getCount();
        final int firstVisibleBefore = messageList.getFirstVisiblePosition();

        messageAdapter.swapCursor(cursor);

        final int newCount = messageList.getCount();

        if (!initialScrollDone) {
            initialScrollDone = true;
            if (newCount > 0) {
                // The first load selects the last row, so the chat opens at its newest message.
                messageList.setSelection(messageList.getCount() - 1);
            }
        } else {
            final int scrollAt = firstVisibleBefore + (newCount - previousCount);
            if (scrollAt >= 0 && scrollAt < newCount) {
                messageList.setSelection(scrollAt);
            }
        }
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> cursorLoader, final Cursor cursor) {
        swapCursorAndScroll(cursorLoader, cursor);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> cursorLoader) {
        // Drops the adapter's cursor once the loader resets.
        messageAdapter.swapCursor(null);
    }

    /**
     * Returns true only when a trimmed message of 1 to 1000 characters is handed to ChatManager.
     * Clearing the field first makes the TextWatcher switch the editor back to EMPTY.
     */
    private boolean sendTextMessage() {
        final String message = messageEdit.getText().toString().trim();
        if (message.length() == 0 || message.length() > 1000) {
            return false;
        }

        messageEdit.setText("");
        ChatManager.sendTextMessage(this, chat, message);

        return true;
    }

    private void setHasContent(final boolean value) {
        hasContent = value;
        updateSendButton();
    }

    private void setAttachButtonVisible(final boolean value) {
        attachButton.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    /**
     * Send is enabled and fully opaque only when there is content and a connection; otherwise it
     * is disabled at 25% opacity.
     */
    private void updateSendButton() {
        sendButton.setEnabled(hasContent && connected);
        sendButton.setAlpha(hasContent && connected ? 1f : 0.25f);
    }

    /**
     * Every branch first cancels running fades, so an older fade-out cannot later hide a view the
     * new status needs. It then sets the attach button and hasContent and fades in exactly one
     * editor and one button.
     */
    private void setEditorStatus(final EditorStatus status) {
        if (editorStatus == status) {
            return;
        }
        editorStatus = status;
        switch (status) {
            case EMPTY:
                cancelAnimations();
                setAttachButtonVisible(true);
                setHasContent(false);
                transitionEditors(messageEdit);
                transitionButtons(emojiButton);
                break;
            case TEXT:
                cancelAnimations();
                setAttachButtonVisible(false);
                setHasContent(true);
                transitionEditors(messageEdit);
                transitionButtons(emojiButton);
                break;
            case PICTURE:
                cancelAnimations();
                setAttachButtonVisible(false);
                setHasContent(true);
                transitionEditors(pictureView);
                transitionButtons(cancelButton);
                break;
            case SOUND:
                cancelAnimations();
                setAttachButtonVisible(false);
                setHasContent(true);
                transitionEditors(soundView);
                transitionButtons(cancelButton);
                break;
        }
    }

    /**
     * Only emojiButton and cancelButton take part: the button passed in stays or fades in, and the
     * other fades out if it is visible.
     */
    private void transitionButtons(final View buttonToFadeIn) {
        animateTransition(emojiButton, buttonToFadeIn);
        animateTransition(cancelButton, buttonToFadeIn);
    }

    private void transitionEditors(final View editorToFadeIn) {
        animateTransition(messageEdit, editorToFadeIn);
        animateTransition(pictureView, editorToFadeIn);
        animateTransition(soundView, editorToFadeIn);
    }

    /**
     * Each animator is taken off the list before it is cancelled. Java monitors are reentrant, so
     * a finish callback that runs during cancel on this thread can take the lock again.
     */
    private void cancelAnimations() {
        synchronized (pendingAnimations) {
            while (pendingAnimations.size() > 0) {
                pendingAnimations.remove(0).cancel();
            }
        }
    }

    /**
     * Fades a visible view out unless it is the target, and fades a hidden view in only if it is
     * the target. A visible target or a hidden non-target is left alone, and every animator
     * started here stays in pendingAnimations until it finishes.
     */
    private void animateTransition(final View view, final View editorToFadeIn) {
        synchronized (pendingAnimations) {
            if (view.getVisibility() == View.VISIBLE) {
                if (view != editorToFadeIn) {
                    final Animator2 animator = FadeOut.create(view, null, new Animator2.OnAnimationFinished() {
                        @Override
                        public void onFinished(final Animator2 animator, final boolean cancelled) {
                            synchronized (pendingAnimations) {
                                pendingAnimations.remove(animator);
                            }
                            // A cancelled fade-out leaves the view visible, since the status that
                            // cancelled it may still need the view.
                            if (!cancelled) {
                                view.setVisibility(View.GONE);
                            }
                        }
                    });
                    pendingAnimations.add(animator);
                    animator.start();
                }
            } else {
                if (view == editorToFadeIn) {
                    final Animator2 animator = FadeIn.create(view, null, new Animator2.OnAnimationFinished() {
                        @Override
                        public void onFinished(final Animator2 animator, final boolean cancelled) {
                            synchronized (pendingAnimations) {
                                pendingAnimations.remove(animator);
                            }
                        }
                    });
                    pendingAnimations.add(animator);
                    animator.start();
                }
            }
        }
    }

    private void toggleEmojiPanel() {
        // With the keyboard up the popup shows at once. Otherwise the field is focused,
        // showAtBottomPending is called and the soft keyboard is requested; in both cases the icon
        // switches to the keyboard drawable.
        if (!emojiPopup.isShowing()) {
            if (emojiPopup.isKeyboardOpen()) {
                emojiPopup.showAtBottom();
            } else {
                messageEdit.setFocusableInTouchMode(true);
                messageEdit.requestFocus();
                emojiPopup.showAtBottomPending();

                final InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (input != null) {
                    input.showSoftInput(messageEdit, InputMethodManager.SHOW_IMPLICIT);
                }
            }
            emojiButton.setImageResource(R.drawable.toktv_chat_keyboard);
        } else {
            emojiPopup.dismiss();
            emojiButton.setImageResource(R.drawable.toktv_chat_emoji);
        }
    }

    private void openAttachmentPicker() {
        // The panel opens only from the callback's onGranted, so a denial leaves everything
        // closed.
        PermissionHelper.requestAttachmentPermissions(this, new AttachmentPermissionCallback(this));
    }

    /**
     * Clears the flag and the panel reference at once, so onBackPressed and onActivityResult stop
     * routing to the panel while the slide-out still runs. bottomArea is hidden and emptied only
     * in the slide-out's finish callback, which ignores the cancelled flag.
     */
    final void closeAttachments() {
        if (attachmentsOpen) {
            attachmentsOpen = false;
            attachmentView = null;

            dimmer.setOnClickListener(null);

            FadeOut.create(dimmer, 300L, new AccelerateInterpolator(), null, null).start();
            SlideOut.create(
                    bottomArea,
                    SlideDirection.BOTTOM,
                    300L,
                    new AccelerateInterpolator(),
                    null,
                    new Animator2.OnAnimationFinished() {
                        @Override
                        public void onFinished(final Animator2 animator, final boolean cancelled) {
                            bottomArea.setVisibility(View.GONE);
                            bottomArea.removeAllViews();
                        }
                    }
            ).start();
        }
    }

    /**
     * Returns the editor to EMPTY or TEXT from the current text and points send back at text
     * sending, replacing the handler set by showSoundAttachment or showPictureAttachment.
     */
    private void refreshEditorStatus() {
        setEditorStatus(messageEdit.getText().toString().trim().length() == 0 ? EditorStatus.EMPTY : EditorStatus.TEXT);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                sendTextMessage();
            }
        });
    }

    /**
     * Arms the cancel and send buttons for this one sound. Send posts the sound and then resets,
     * so a later tap sends text again.
     */
    private void showSoundAttachment(final String iconUrl, final String source, final String soundId, final String description) {
        soundView.setSound(iconUrl, source);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                resetSoundAttachment();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                ChatManager.sendSoundMessage(VFCActivity.this, chat, iconUrl, source, soundId, description);
                resetSoundAttachment();
            }
        });
        setEditorStatus(EditorStatus.SOUND);
    }

    /**
     * Refreshing before the reset starts the preview's fade-out while it still shows the sound.
     */
    private void resetSoundAttachment() {
        refreshEditorStatus();
        soundView.reset();
    }

    private void showPictureAttachment(final Uri uri, final int orientation, final int width, final int height) {
        pictureView.setImage(uri, width, height, orientation);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                resetPictureAttachment();
            }
        });
        // The picture is compressed and sent on a worker thread by this listener, which also
        // resets the editor right away.
        sendButton.setOnClickListener(new SendPictureClickListener(this, uri, orientation, width, height));
        setEditorStatus(EditorStatus.PICTURE);
    }

    /**
     * Package-visible so SendPictureClickListener can call it after starting the upload.
     */
    final void resetPictureAttachment() {
        refreshEditorStatus();
        pictureView.clear();
    }

    /**
     * Each selection arms the editor for that item first and then closes the panel.
     */
    class AttachmentListener implements AttachmentPanel.AttachmentPanelListener {

        @Override
        public void onSoundSelected(final String iconUrl, final String source, final String soundId, final String description) {
            showSoundAttachment(iconUrl, source, soundId, description);
            closeAttachments();
        }

        @Override
        public void onImageSelected(final Uri selection, final int orientation, final int width, final int height) {
            showPictureAttachment(selection, orientation, width, height);
            closeAttachments();
        }

        @Override
        public void onClose() {
            closeAttachments();
        }
    }

    /**
     * Any status other than CONNECTED counts as disconnected and disables send.
     */
    private class ConnectionListener implements TokTvClient.ConnectionStatusListener {

        @Override
        public void onConnectionStatusChanged(final TokTvClient.ConnectionStatus connectionStatus) {
            connected = TokTvClient.ConnectionStatus.CONNECTED == connectionStatus;
            updateSendButton();
        }
    }
}
