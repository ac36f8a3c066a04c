/*
 * Shows one picture message in a chat list: a caption led by the sender's clickable, coloured
 * name, the picture itself, and a progress bar with cancel, upload and download controls. bindData
 * picks the user by message direction and hands off to bindMessage, which builds the caption,
 * works out the picture size, chooses an attachment status and gives the picture view a
 * PictureBindCallback for analytics and clicks. setAttachmentStatus is the one place that shows or
 * hides the transfer controls and subscribes to ProgressRegistry under a key built from the
 * message id. The click handlers act only in the matching status, and unbind must run before the
 * cell is reused so that no progress or user listener outlives its message.
 */
package tv.tok.ui.vfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import tv.tok.BusyDialog;
import tv.tok.R;
import tv.tok.chat.ChatManager;
import tv.tok.chat.Message;
import tv.tok.permission.PermissionHelper;
import tv.tok.progress.ProgressListener;
import tv.tok.progress.ProgressRegistry;
import tv.tok.session.UserSession;
import tv.tok.ui.chat.ChatPictureView;
import tv.tok.ui.web.WebActivity;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.ColorResolver;
import tv.tok.util.IntentLauncher;
import tv.tok.util.StringUtils;
import tv.tok.view.CircularProgressBar;

@SuppressLint("ViewConstructor")
class VFCChatCell_Picture extends BaseChatCell implements UserManager.UserListener {

    /**
     * OK means the picture is available locally and needs no control; CAN_RECEIVE shows the
     * download control, CAN_SEND the upload control, and the two transfer states show cancel.
     */
    private enum AttachmentStatus {
        OK,
        RECEIVING, // Picture is being downloaded
        SENDING, // Picture is being uploaded
        CAN_RECEIVE,
        CAN_SEND
    }

    private TextView timestampView;
    private TextView messageView;
    ChatPictureView pictureView;
    CircularProgressBar progressBar;
    private View cancelView, uploadView, downloadView;

    private User user;
    private Message.Direction direction;
    private DateFormat timeFormat;
    /**
     * Null before the first bind and after unbind; because setAttachmentStatus returns early on an
     * equal value, null makes sure the next status is applied in full.
     */
    private AttachmentStatus attachmentStatus;

    /**
     * One instance kept for the cell's life, so removeListener gets the same object that
     * addListener registered.
     */
    private ProgressListener eventListener = new CellProgressListener(this);

    public VFCChatCell_Picture(Activity activity) {
        super(activity);

        // The Android helper returns a time-only format that follows the device's 12- or 24-hour
        // setting.
        timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
    }

    @Override
    protected View createView(ViewGroup parentView) {
        // Not attached to the parent here; the returned view is attached by the caller.
        final View view = LayoutInflater.from(context).inflate(R.layout.toktv_view_vfc_chat_cell_picture, parentView, false);

        timestampView = view.findViewById(R.id.toktv_timestamp);
        messageView = view.findViewById(R.id.toktv_message);
        pictureView = view.findViewById(R.id.toktv_chat_cell_picture_pv);
        progressBar = view.findViewById(R.id.toktv_chat_attachment_progress);
        cancelView = view.findViewById(R.id.toktv_chat_attachment_cancel);
        uploadView = view.findViewById(R.id.toktv_chat_attachment_upload);
        downloadView = view.findViewById(R.id.toktv_chat_attachment_download);

        // The handlers only forward; each on...Click method checks attachmentStatus itself, so a
        // tap in the wrong state does nothing.
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClick();
            }
        });
        uploadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUploadClick();
            }
        });
        downloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDownloadClick();
            }
        });

        return view;
    }

    @Override
    protected void bindData() {
        final Date date = message.getDate();

        // With no date the timestamp keeps whatever it holds, which is empty after unbind.
        if (date != null) {
            timestampView.setText(timeFormat.format(date));
        }

        direction = message.getDirection();

        // Incoming messages show the sender and outgoing ones the session user; any other
        // direction leaves user null, so the caption has no name.
        switch (direction) {
            case IN:
                user = message.getSender();
                break;
            case OUT:
                user = UserSession.getCurrentUser();
                break;
            default:
                user = null;
        }

        bindMessage(user, message);
    }

    /**
     * The progress listener is dropped while the message still names its key, and the cleared
     * status makes the next bind apply its status in full. Dropping the user listener stops
     * onUserUpdated from rebinding a cell that is no longer bound.
     */
    @Override
    protected void unbind() {
        unsubscribeProgress();
        attachmentStatus = null;
        message = null;

        if (user != null) {
            UserManager.removeListener(user, this);
            user = null;
        }

        if (timestampView != null) {
            timestampView.setText("");
        }

        if (messageView != null) {
            messageView.setText("");
        }
    }

    private void bindMessage(final User user, final Message message) {
        final Message.Status status = this.message.getStatus();
        final String username;
        final int nameColor;

        // Subscribing before fetching means a fetch that completes at once still reaches
        // onUserUpdated.
        if (user != null) {
            username = user.getName();
            nameColor = DisplayNameColors.pickColor(context, user);

            UserManager.addListener(user, this);
            UserManager.fetch(context, user);
        }
        else {
            username = null;
            nameColor = 0;
        }

        // With no user or an empty name, only the plain caption is shown and no span is set.
        if (StringUtils.isEmpty(username)) {
            messageView.setText(R.string.toktv_vfc_message_picture_caption);
        }
        else {
            // For the name "Ann" the text is "Ann " plus the caption; the name spans cover 0 to 3,
            // and the action colour covers 3 to the end, the space included.
            final int usernameLength = username.length();
            final String text = username + " " + context.getString(R.string.toktv_vfc_message_picture_caption);
            final Spannable spannable = new SpannableString(text);

            // The span calls openUser with the user captured for this bind; dropping the underline
            // keeps the name looking like plain bold text.
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    openUser(user);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                }
            }, 0, usernameLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(nameColor), 0, usernameLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, usernameLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(ColorResolver.resolveColor(context, R.color.toktv_vfc_action_fg)), usernameLength, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            messageView.setText(spannable);
            // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Only picture content can be bound here; any other content type fails this cast.
        final Message.Content.Picture msgContent = (Message.Content.Picture) message.getContent();
        final String originalUrl = msgContent.getImageUrl();
        final String link = msgContent.getLink();
        Uri uri = null;
        int width = 0, height = 0, rotation = 0;

        // A URI that cannot be parsed leaves uri null, so the picture is then treated as not yet
        // downloaded.
        if (msgContent.getUri() != null) {
            try {
                uri = Uri.parse(msgContent.getUri());
            }
            catch (Exception ignored) {
            }
        }

        // Full dimensions win and only then is the orientation used; thumbnail dimensions are the
        // fallback and keep rotation 0.
        if (msgContent.getWidth() != null && msgContent.getHeight() != null) {
            width = msgContent.getWidth();
            height = msgContent.getHeight();

            if (msgContent.getOrientation() != null) {
                rotation = msgContent.getOrientation();
            }
        }
        else if (msgContent.getThumbnailWidth() != null && msgContent.getThumbnailHeight() != null) {
            width = msgContent.getThumbnailWidth();
            height = msgContent.getThumbnailHeight();
        }

        // Fall back to the maximum picture size when the dimensions are missing or the rotation is not a right angle
        if (width < 1 || height < 1 || rotation % 90 != 0) {
            // For example a rotation of 45 lands here and the picture takes the maximum size
            // unrotated, while 270 passes since 270 % 90 is 0.
            width = Math.round(context.getResources().getDimension(R.dimen.toktv_chat_picture_max_width));
            height = Math.round(context.getResources().getDimension(R.dimen.toktv_chat_picture_max_height));
            rotation = 0;
        }

        pictureView.setListener(null);

        progressBar.setProgress(0);

        // Outgoing messages in progress show SENDING and failed ones CAN_SEND; otherwise no local
        // URI means RECEIVING if ChatManager reports a download for this message, else
        // CAN_RECEIVE, and a local URI means OK.
        if (direction == Message.Direction.OUT && status == Message.Status.WIP) {
            setAttachmentStatus(AttachmentStatus.SENDING);
        }
        else if (direction == Message.Direction.OUT && status == Message.Status.ERROR) {
            setAttachmentStatus(AttachmentStatus.CAN_SEND);
        }
        else if (uri == null) {
            if (ChatManager.isReceiving(this.message) == true) {
                setAttachmentStatus(AttachmentStatus.RECEIVING);
            }
            else {
                setAttachmentStatus(AttachmentStatus.CAN_RECEIVE);
            }
        }
        else {
            setAttachmentStatus(AttachmentStatus.OK);
        }

        // A new callback each bind carries this message's image URL, link and URI to the analytics
        // event and the click listener.
        pictureView.setListener(new PictureBindCallback(this, originalUrl, link, uri));
        pictureView.setImageData(uri, width, height, rotation, msgContent.getThumbnail());
    }

    void openImage(final Uri uri) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");

        final Intent chooser = Intent.createChooser(intent, context.getString(R.string.toktv_chat_attachment_gallery));

        // The check runs on the plain view intent; when no app can show images nothing is started,
        // avoiding ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(chooser);
        }
    }

    void openLink(String url) {
        // The URL is also passed as the analytics label, next to a fixed category and the loaded
        // and failed action names.
        final Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("analytics_category", "ImageLink");
        intent.putExtra("analytics_action_loaded", "PageLoaded");
        intent.putExtra("analytics_action_failed", "PageFailed");
        intent.putExtra("analytics_label", url);

        IntentLauncher.launch(context, intent);
    }

    private void setAttachmentStatus(AttachmentStatus status) {
        // Rebinding with the same status, as after onUserUpdated, keeps the subscription and the
        // current progress untouched.
        if (status == attachmentStatus) {
            return;
        }

        attachmentStatus = status;

        if (status == AttachmentStatus.OK) {
            // OK drops the progress subscription and hides the bar together with all three
            // controls.
            unsubscribeProgress();
            progressBar.setVisibility(View.GONE);
            showOnly(null);
        }
        else if (status == AttachmentStatus.SENDING || status == AttachmentStatus.RECEIVING) {
            subscribeProgress();
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            showOnly(cancelView);
        }
        else if (status == AttachmentStatus.CAN_SEND) {
            // CAN_SEND and CAN_RECEIVE also subscribe and show the bar at 0, with the upload or
            // download control in place of cancel.
            subscribeProgress();
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            showOnly(uploadView);
        }
        else if (status == AttachmentStatus.CAN_RECEIVE) {
            subscribeProgress();
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            showOnly(downloadView);
        }
    }

    // Progress events are keyed by the chat message id
    private void subscribeProgress() {
        // After unbind message is null, so both subscribe and unsubscribe then do nothing; the key
        // is "cm-" followed by the message id.
        if (message != null) {
            ProgressRegistry.addListener("cm-" + message.getId(), eventListener);
        }
    }

    private void unsubscribeProgress() {
        if (message != null) {
            ProgressRegistry.removeListener("cm-" + message.getId(), eventListener);
        }
    }

    private void showOnly(View view) {
        // Passing null hides all three controls.
        cancelView.setVisibility(cancelView == view ? View.VISIBLE : View.GONE);
        uploadView.setVisibility(uploadView == view ? View.VISIBLE : View.GONE);
        downloadView.setVisibility(downloadView == view ? View.VISIBLE : View.GONE);
    }

    private void onCancelClick() {
        // For an upload the busy dialog stays open until cancelTransfer runs SendAttachmentTask,
        // whose cancelUpload result reaches SendResultCallback and dismisses it.
        if (attachmentStatus == AttachmentStatus.SENDING) {
            progressBar.setProgress(0);
            cancelView.setVisibility(View.GONE);

            final BusyDialog dialog = new BusyDialog(new ContextThemeWrapper(context, R.style.TokTv_Dialog));

            dialog.show();

            ChatManager.cancelTransfer(message, new SendAttachmentTask(this, dialog));
        }
        else if (attachmentStatus == AttachmentStatus.RECEIVING) {
            // For a download the cancel control is hidden at once, but the status stays RECEIVING
            // until the callback runs.
            progressBar.setProgress(0);
            cancelView.setVisibility(View.GONE);
            ChatManager.cancelTransfer(message, new Runnable() {
                @Override
                public void run() {
                    // The status changes only once ChatManager.cancelTransfer runs this for the
                    // message.
                    setAttachmentStatus(AttachmentStatus.CAN_RECEIVE);
                }
            });
        }
    }

    private void onUploadClick() {
        if (attachmentStatus == AttachmentStatus.CAN_SEND) {
            // The status is checked again in onGranted because it can change, or the cell can be
            // rebound, while the permission request is pending.
            PermissionHelper.requestStoragePermission(context, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    if (attachmentStatus == AttachmentStatus.CAN_SEND) {
                        progressBar.setProgress(0);
                        uploadView.setVisibility(View.GONE);
                        // The status is not changed here; only the upload control is hidden and
                        // the bar reset while the retry starts.
                        ChatManager.retryMessage(context, chatId, message);
                    }
                }

                @Override
                public void onDenied() {
                    // Do nothing
                }
            });
        }
    }

    private void onDownloadClick() {
        if (attachmentStatus == AttachmentStatus.CAN_RECEIVE) {
            PermissionHelper.requestStoragePermission(context, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    if (attachmentStatus == AttachmentStatus.CAN_RECEIVE) {
                        // RECEIVING is set before the download starts so the cancel control and
                        // progress subscription are already in place when events arrive.
                        setAttachmentStatus(AttachmentStatus.RECEIVING);
                        ChatManager.receiveAttachment(context, chatId, message);
                    }
                }

                @Override
                public void onDenied() {
                    // Do nothing
                }
            });
        }
    }

    @Override
    public void onUserUpdated(User newUser) {
        // The updated user replaces the stored one and the whole message is bound again,
        // rebuilding the caption with the new name and colour.
        user = newUser;

        bindMessage(user, message);
    }

}
