/*
 * Shows a chat message that carries a picture, along with controls to send, receive or cancel its
 * attachment transfer. updateContent maps the message's status, its direction and its parsed uri
 * to an AttachmentStatus. setStatus turns that status into progress-bar visibility, at most one
 * visible control, and a progress listener registered under the message id. Each click handler
 * checks the status again before acting, and each permission callback checks it once more, because
 * the status may change while the request is open. The views that addContent looks up must exist
 * before setStatus, showOnly or setOnLongClickListener run, and release clears the status and
 * unregisters the listener.
 */
package tv.tok.ui.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.tok.BusyDialog;
import tv.tok.R;
import tv.tok.chat.ChatManager;
import tv.tok.chat.Message;
import tv.tok.permission.PermissionHelper;
import tv.tok.progress.ProgressListener;
import tv.tok.progress.ProgressRegistry;
import tv.tok.ui.web.WebActivity;
import tv.tok.util.IntentLauncher;
import tv.tok.view.CircularProgressBar;

/**
 * A cell with picture.
 */
@SuppressLint("ViewConstructor")
class ChatCell_Picture extends ChatCell {


    /**
     * Transfer state as this cell shows it. It is null before the first setStatus and after
     * release, so the next setStatus with any value always takes effect.
     */
    private enum AttachmentStatus {
        OK,
        RECEIVING,
        SENDING,
        CAN_RECEIVE,
        CAN_SEND
    }


    /**
     * Package-private because ImageListener reads it to install the click handler once the image
     * has loaded.
     */
    ChatPictureView pictureView;

    /**
     * Package-private because ProgressUpdater writes progress values into it.
     */
    CircularProgressBar progressBar;
    private View cancelView;
    private View uploadView;
    private View downloadView;
    /**
     * Inflated only for outgoing cells and null for incoming ones; updateContent relies on that
     * null to skip error handling.
     */
    private TextView errorView;

    private AttachmentStatus status;

    /**
     * A single instance per cell, so the same object is passed to both addListener and
     * removeListener.
     */
    private final ProgressListener progressListener = new ProgressCallback(this);


    public ChatCell_Picture(Activity activity, Message.Direction direction, boolean isInGroupChat) {
        super(activity, direction, isInGroupChat);
    }

    /**
     * Called by ImageClickListener when the picture has no link. It opens the uri in an external
     * viewer through a chooser titled with the gallery string.
     */
    void openImageWithChooser(Uri uri) {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");
        Intent chooser = Intent.createChooser(intent, activity.getString(R.string.toktv_chat_attachment_gallery));
        // Resolves the plain intent rather than the chooser, so nothing is started (and the tap
        // does nothing) when no installed app can view images.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(chooser);
        }
    }

    /**
     * Opens a link in the in-app web page.
     * @param link link to open.
     */
    void openLinkPage(String link) {
        // Opens WebActivity with the link as url, plus an ImageLink analytics category and load
        // and fail actions labelled with the same link.
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("url", link);
        intent.putExtra("analytics_category", "ImageLink");
        intent.putExtra("analytics_action_loaded", "PageLoaded");
        intent.putExtra("analytics_action_failed", "PageFailed");
        intent.putExtra("analytics_label", link);
        IntentLauncher.launch(activity, intent);
    }

    /**
     * Returns early when the status is unchanged, so repeated updates neither re-register the
     * listener nor change the controls. OK hides the bar and all three controls and unregisters.
     * Every other state registers, resets the bar to 0, shows it and leaves one control visible:
     * cancel for SENDING or RECEIVING, upload for CAN_SEND, download for CAN_RECEIVE.
     */
    private void setStatus(AttachmentStatus status) {

        if (status == this.status) {
            return;
        }

        this.status = status;

        if (status == AttachmentStatus.OK) {
            unregisterProgressListener();
            progressBar.setVisibility(View.GONE);
            showOnly(null);
        } else if (status == AttachmentStatus.SENDING || status == AttachmentStatus.RECEIVING) {
            registerProgressListener();
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            showOnly(cancelView);
        } else if (status == AttachmentStatus.CAN_SEND) {
            registerProgressListener();
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            showOnly(uploadView);
        } else if (status == AttachmentStatus.CAN_RECEIVE) {
            registerProgressListener();
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            showOnly(downloadView);
        }
    }

    /**
     * Register and unregister use the same "cm-" plus message id key, and both do nothing while no
     * message is bound.
     */
    private void registerProgressListener() {
        if (message != null) {
            ProgressRegistry.addListener("cm-" + message.getId(), progressListener);
        }
    }

    private void unregisterProgressListener() {
        if (message != null) {
            ProgressRegistry.removeListener("cm-" + message.getId(), progressListener);
        }
    }

    /**
     * Views are compared by identity, and passing null hides all three controls.
     */
    private void showOnly(View viewToShow) {
        cancelView.setVisibility(cancelView == viewToShow ? View.VISIBLE : View.GONE);
        uploadView.setVisibility(uploadView == viewToShow ? View.VISIBLE : View.GONE);
        downloadView.setVisibility(downloadView == viewToShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Hiding the cancel view at once stops a second tap while the cancel is pending. Clicks in any
     * state other than SENDING or RECEIVING are ignored.
     */
    private void onCancelClicked() {

        if (this.status == AttachmentStatus.SENDING) {

            progressBar.setProgress(0);
            cancelView.setVisibility(View.GONE);
            BusyDialog progressDialog = new BusyDialog(new ContextThemeWrapper(activity, R.style.TokTv_Dialog));
            progressDialog.show();

            // After cancelTransfer, UploadRunnable cancels the upload, and its UploadCallback
            // dismisses this busy dialog. The status is left as SENDING here.
            ChatManager.cancelTransfer(message, new UploadRunnable(this, progressDialog));

        } else if (this.status == AttachmentStatus.RECEIVING) {

            progressBar.setProgress(0);
            cancelView.setVisibility(View.GONE);

            ChatManager.cancelTransfer(message, new Runnable() {
                @Override
                public void run() {
                    // Returns the cell to CAN_RECEIVE so the download control is shown again.
                    setStatus(AttachmentStatus.CAN_RECEIVE);
                }
            });
        }
    }

    /**
     * Needs storage permission first; a denied request leaves the cell unchanged.
     */
    private void onUploadClicked() {
        if (status == AttachmentStatus.CAN_SEND) {
            PermissionHelper.requestStoragePermission(this.activity, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    // Checked again because the status may have changed while the permission
                    // prompt was open. Only the upload control is hidden, and the status stays
                    // CAN_SEND.
                    if (status == AttachmentStatus.CAN_SEND) {
                        progressBar.setProgress(0);
                        uploadView.setVisibility(View.GONE);
                        ChatManager.retryMessage(activity, chat, message);
                    }
                }

                @Override
                public void onDenied() {
                    // NOP
                }
            });
        }
    }

    private void onDownloadClicked() {

        if (status == AttachmentStatus.CAN_RECEIVE) {

            PermissionHelper.requestStoragePermission(this.activity, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    if (status == AttachmentStatus.CAN_RECEIVE) {
                        // Switched to RECEIVING before the transfer starts, so the listener is
                        // registered and the cancel control is visible from the first progress
                        // update.
                        setStatus(AttachmentStatus.RECEIVING);
                        ChatManager.receiveAttachment(activity, chat, message);
                    }
                }

                @Override
                public void onDenied() {
                    // NOP
                }
            });
        }
    }

    /**
     * Incoming pictures align to the start and outgoing ones to the end. Only outgoing cells get
     * an error line below the picture, and a cell with any other direction adds no views.
     */
    @Override
    protected void addContent(LinearLayout container) {

        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout.LayoutParams params;
        View root = inflater.inflate(R.layout.toktv_view_chat_cell_picture, this, false);
        pictureView = root.findViewById(R.id.toktv_chat_cell_picture_pv);
        progressBar = root.findViewById(R.id.toktv_chat_attachment_progress);
        cancelView = root.findViewById(R.id.toktv_chat_attachment_cancel);
        uploadView = root.findViewById(R.id.toktv_chat_attachment_upload);
        downloadView = root.findViewById(R.id.toktv_chat_attachment_download);

        if (direction == Message.Direction.IN) {
            params = (LinearLayout.LayoutParams) root.getLayoutParams();
            params.gravity = Gravity.START;
            container.addView(root, params);
        } else if (direction == Message.Direction.OUT) {
            params = (LinearLayout.LayoutParams) root.getLayoutParams();
            params.gravity = Gravity.END;
            container.addView(root, params);

            errorView = (TextView) inflater.inflate(R.layout.toktv_view_chat_cell_error, this, false);
            params = (LinearLayout.LayoutParams) errorView.getLayoutParams();
            params.gravity = Gravity.END;
            container.addView(errorView, params);
        }

        cancelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });

        uploadView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onUploadClicked();
            }
        });

        downloadView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onDownloadClicked();
            }
        });
    }

    /**
     * The picture and the three controls each have their own click listeners, so the long-click
     * listener is set on each of them as well as on the cell.
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {
        super.setOnLongClickListener(listener);
        pictureView.setOnLongClickListener(listener);
        cancelView.setOnLongClickListener(listener);
        downloadView.setOnLongClickListener(listener);
        uploadView.setOnLongClickListener(listener);
    }

    /**
     * Binds the current message. The size comes from the full image when both width and height are
     * set, otherwise from the thumbnail, whose orientation stays 0.
     */
    @Override
    protected void updateContent() {

        Message.Status status = message.getStatus();
        Message.Content.Picture content = (Message.Content.Picture) message.getContent();

        String imageUrl = content.getImageUrl();
        String link = content.getLink();
        Uri uri = null;
        int width = 0;
        int height = 0;
        int orientation = 0;

        // the uri may fail to parse
        if (content.getUri() != null) {
            try {
                // A parse failure leaves uri null, and the cell then treats the picture as not yet
                // received.
                uri = Uri.parse(content.getUri());
            } catch (Exception e) {
                // NOP
            }
        }

        if (content.getWidth() != null && content.getHeight() != null) {
            width = content.getWidth();
            height = content.getHeight();
            orientation = content.getOrientation() != null ? content.getOrientation() : 0;
        } else if (content.getThumbnailWidth() != null && content.getThumbnailHeight() != null) {
            width = content.getThumbnailWidth();
            height = content.getThumbnailHeight();
        }

        // if width/height is not defined or orientation is off (like 45deg)
        // we'll fall back to default dimensions
        if (width < 1 || height < 1 || orientation%90 != 0) {
            width = Math.round(activity.getResources().getDimension(R.dimen.toktv_chat_picture_max_width));
            height = Math.round(activity.getResources().getDimension(R.dimen.toktv_chat_picture_max_height));
            orientation = 0;
        }

        // clearing any previous state
        pictureView.setListener(null);
        progressBar.setProgress(0);

        // Outgoing WIP and ERROR are checked before the uri, so an outgoing picture with a local
        // uri still shows cancel or upload. An incoming picture without a uri shows RECEIVING
        // while ChatManager reports a transfer in progress, and CAN_RECEIVE otherwise.
        if (direction == Message.Direction.OUT && status == Message.Status.WIP) {
            setStatus(AttachmentStatus.SENDING);
        } else if (direction == Message.Direction.OUT && status == Message.Status.ERROR) {
            setStatus(AttachmentStatus.CAN_SEND);
        } else if (uri == null) {
            if (ChatManager.isReceiving(message)) {
                setStatus(AttachmentStatus.RECEIVING);
            } else {
                setStatus(AttachmentStatus.CAN_RECEIVE);
            }
        } else {
            setStatus(AttachmentStatus.OK);
        }

        // A fresh listener on each update carries the current link and uri. It is set before
        // setImageData, so it is in place when loading starts.
        pictureView.setListener(new ImageListener(this, imageUrl, link, uri));
        pictureView.setImageData(uri, width, height, orientation, content.getThumbnail());

        if (errorView == null) {
            return;
        }

        // A failed outgoing message can be retried by tapping the whole cell. Otherwise the cell's
        // click listener is cleared, so a cell that earlier showed an error no longer retries.
        if (status == Message.Status.ERROR && direction == Message.Direction.OUT) {
            errorView.setText(R.string.toktv_chat_status_error);
            errorView.setVisibility(View.VISIBLE);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatManager.retryMessage(activity, chat, message);
                }
            });
        } else {
            errorView.setText("");
            errorView.setVisibility(View.GONE);
            setOnClickListener(null);
        }
    }

    @Override
    protected void release() {
        // Clearing the status means the next updateContent applies its state in full, even when
        // that state equals the previous one.
        this.status = null;
        unregisterProgressListener();
    }
}
