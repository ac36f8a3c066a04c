/*
 * Shows a chat attachment picker with three sources: a looping strip of sounds, a grid of the
 * newest gallery photos, and buttons for the camera and the system picker. Each choice is reported
 * through AttachmentListener, along with the close action. Gallery rows come from a MediaStore
 * cursor that is opened when the panel is attached and closed when it is detached. A CursorAdapter
 * creates and binds the cells, wrapped by a RecyclerView adapter, and a background ThumbnailLoader
 * fills each cell's image. Camera and picker results come back through handleActivityResult, which
 * the owning activity must forward using the same request codes.
 */
package tv.tok.ui.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.sound.SoundPlayer;
import tv.tok.sound.SoundRegistry;
import tv.tok.util.MediaUtils;
import tv.tok.view.PressableItemView;
import tv.tok.view.anim.FadeIn;

@SuppressLint("ViewConstructor")
class AttachmentPanel extends FrameLayout {
    /**
     * Request codes passed to startActivityForResult; handleActivityResult uses them to tell its
     * own results from other results the activity receives.
     */
    private static final int RC_TAKE_CAMERA_PHOTO = 1001;
    private static final int RC_SELECT_GALLERY_PHOTO = 1002;

    /**
     * Decodes gallery thumbnails one at a time on its own thread, with at most one thread at once,
     * and posts each bitmap to the main thread. Every field is guarded by the pendingViews lock,
     * including running.
     */
    private class ThumbnailLoader implements Runnable {

        private final List<ImageView> pendingViews = new ArrayList<>();
        /**
         * Keyed by view, so a view that is rebound before it is loaded keeps only its latest id
         * and rotation.
         */
        private final Map<ImageView, Long> thumbnailIds = new HashMap<>();
        private final Map<ImageView, Integer> thumbnailRotations = new HashMap<>();
        private boolean running = false;

        /**
         * A recycled cell moves to the end of the queue with its new id, so an earlier request for
         * the same view is dropped rather than loaded twice. Starts a loader thread if none is
         * running; otherwise it wakes the thread that may be waiting.
         */
        public void enqueue(ImageView imageView, long thumbnailId, int thumbnailRotation) {
            synchronized (pendingViews) {
                pendingViews.remove(imageView); // need to reset order if cell was previously enqueued
                pendingViews.add(imageView);
                thumbnailIds.put(imageView, thumbnailId);
                thumbnailRotations.put(imageView, thumbnailRotation);

                if (pendingViews.size() > 0 && !running) {
                    running = true;
                    new Thread(this).start();
                } else {
                    // wake up the running loader thread
                    pendingViews.notify();
                }
            }
        }

        @Override
        public void run() {
            while (true) {
                final ImageView view;
                final long thumbnailId;
                final int thumbnailRotation;
                synchronized (pendingViews) {
                    if (pendingViews.size() == 0) {
                        try {
                            // Waits up to one second for new work, so an idle thread ends on its
                            // own instead of living forever.
                            pendingViews.wait(1000);
                        } catch (InterruptedException e) {
                            running = false;
                            break;
                        }
                    }
                    // This is checked again after the wait, so a timeout or a wake-up with nothing
                    // queued ends the loop instead of removing from an empty list. running is
                    // cleared under the lock, so the next enqueue starts a fresh thread.
                    if (pendingViews.size() == 0) {
                        running = false;
                        break;
                    }
                    view = pendingViews.remove(0);
                    thumbnailId = thumbnailIds.remove(view);
                    thumbnailRotation = thumbnailRotations.remove(view);
                }

                // Decoded outside the lock so enqueue calls from the main thread are not blocked
                // while the thumbnail is read.
                final Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), thumbnailId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (pendingViews) {
                            // If the view was queued again while this bitmap was being decoded, it
                            // now belongs to another row, so this result is skipped. A null bitmap
                            // leaves the cell blank.
                            if (!pendingViews.contains(view) && thumbnail != null) {
                                view.setRotation(thumbnailRotation);
                                view.setImageBitmap(thumbnail);
                                FadeIn.create(view, 200, new AccelerateInterpolator(), null, null).start();
                            }
                        }
                    }
                });
            }
        }
    }

    public interface AttachmentListener {
        void onSoundChosen(String iconUrl, String source, String soundId, String description);
        void onImageChosen(Uri imageUri, int width, int height, int orientation);
        void onDismiss();
    }

    /**
     * Package-private because ScanCompleteRunnable reads both fields through its
     * MediaScanListener.
     */
    Activity activity;
    AttachmentListener listener;

    /**
     * Absolute path of the file the camera was told to write. It is set just before the camera
     * starts and read when its result arrives.
     */
    private String pendingCameraPath;

    private CursorLoader galleryLoader;
    private CursorAdapter galleryAdapter;
    private ThumbnailLoader thumbnailLoader;

    public AttachmentPanel(Activity context) {
        super(context);

        this.activity = context;
        this.thumbnailLoader = new ThumbnailLoader();

        LayoutInflater.from(activity).inflate(R.layout.toktv_view_chat_attachmentpanel, this, true);

        RecyclerView sounds = findViewById(R.id.toktv_view_chat_attachmentpanel_sounds);
        // The sound adapter reports Integer.MAX_VALUE items, and starting in the middle leaves
        // about a billion positions to scroll in either direction.
        sounds.setAdapter(new SoundAdapter());
        // allow infinite scrolling to both directions
        sounds.scrollToPosition(Integer.MAX_VALUE / 2);

        // The projection order matters: bindView reads column 0 as _ID and column 1 as
        // ORIENTATION. The sort string puts the highest ids first and caps the result at 30 rows.
        galleryLoader = new CursorLoader(activity,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.ORIENTATION
                },
                null,
                null,
                MediaStore.Images.Media._ID + " DESC LIMIT 30");

        // Used only as a factory and binder for cells and as the cursor's owner; GalleryAdapter
        // calls newView and bindView on it directly.
        galleryAdapter = new CursorAdapter(activity, null, true) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                PressableItemView view = new PressableItemView(activity, R.layout.toktv_view_chat_attachmentpanel_galleryitem);
                view.setOnPressedListener(pressStateListener);
                return view;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // A recycled cell may still carry the half alpha of a press and the previous row's
                // bitmap. It is reset here so it shows blank until the loader posts its own
                // thumbnail.
                view.setAlpha(1f);
                final ImageView imageView = view.findViewById(R.id.toktv_chat_attachmentpanel_galleryitem_iv);
                imageView.setImageBitmap(null);

                long thumbnailId = cursor.getLong(0);

                thumbnailLoader.enqueue(imageView, thumbnailId, cursor.getInt(1));
            }
        };

        RecyclerView gallery = findViewById(R.id.toktv_view_chat_attachmentpanel_gallery);
        gallery.setAdapter(new GalleryAdapter());

        View cameraButton = findViewById(R.id.toktv_view_chat_attachmentpanel_action_camera);
        cameraButton.setOnTouchListener(touchFeedbackListener);
        cameraButton.setOnClickListener(new CameraClickListener(this));

        View galleryButton = findViewById(R.id.toktv_view_chat_attachmentpanel_action_gallery);
        galleryButton.setOnTouchListener(touchFeedbackListener);
        galleryButton.setOnClickListener(new GalleryClickListener(this));

        View closeButton = findViewById(R.id.toktv_view_chat_attachmentpanel_action_close);
        closeButton.setOnTouchListener(touchFeedbackListener);
        closeButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                notifyClose();
            }
        });
    }

    /**
     * Shared by all panels; the thumbnail thread uses it to reach the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Halves the alpha of a pressed item; it holds no state, so one static instance serves every
     * cell.
     */
    private static PressableItemView.PressStateListener pressStateListener = new PressableItemView.PressStateListener() {
        @Override
        public void onPressStateChanged(View view, boolean pressed) {
            view.setAlpha(pressed ? 0.5f : 1f);
        }
    };

    /**
     * Gives the action buttons press feedback through alpha. It always returns false so the event
     * still reaches the click listener.
     */
    private static OnTouchListener touchFeedbackListener = new OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.setAlpha(0.5f);
                    return false;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.setAlpha(1f);
                    return false;
            }
            return false;
        }
    };

    private class SoundViewHolder extends RecyclerView.ViewHolder {

        private SoundRegistry.Sound item;
        private ImageView icon;

        private SoundViewHolder() {
            super(new PressableItemView(activity, R.layout.toktv_view_chat_attachmentpanel_sounditem));

            ((PressableItemView) itemView).setOnPressedListener(pressStateListener);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The sound's URL goes in as the source argument and its name as the
                        // description.
                        listener.onSoundChosen(item.iconUrl, item.soundUrl, item.soundId, item.name);
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    SoundPlayer.play(activity, 2, item.soundUrl);
                    // Returning true consumes the long press, so a click is not also sent after
                    // the preview plays.
                    return true;
                }
            });
            icon = itemView.findViewById(R.id.toktv_icon);
        }

        private void bind(SoundRegistry.Sound sound) {
            this.item = sound;
            // Decodes the icon from its local file on the main thread each time a row is bound.
            icon.setImageBitmap(BitmapFactory.decodeFile(sound.file.getAbsolutePath()));
        }
    }

    private class SoundAdapter extends RecyclerView.Adapter<SoundViewHolder> {

        private final SoundRegistry.Sound[] items = SoundRegistry.getSounds();

        @Override
        public SoundViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new SoundViewHolder();
        }

        @Override
        public void onBindViewHolder(SoundViewHolder item, int i) {
            // The position wraps around the array. For example, with 5 sounds the starting
            // position 1073741823 gives 1073741823 % 5 = 3.
            item.bind(items[i%items.length]);
        }

        @Override
        public int getItemCount() {
            // infinite scrolling both directions
            return items == null || items.length == 0 ? 0 : Integer.MAX_VALUE;
        }
    }

    private class GalleryViewHolder extends RecyclerView.ViewHolder {

        private GalleryViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        Cursor cursor = galleryAdapter.getCursor();
                        // The cursor is shared with binding, so it is moved to this row before its
                        // _ID is read.
                        cursor.moveToPosition(getAdapterPosition());
                        // The content URI is built by appending the row's _ID to the external
                        // images URI.
                        Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getLong(0)));
                        MediaUtils.MediaInfo info = MediaUtils.getMediaInfo(activity, imageUri);

                        // If MediaUtils returns no info, the click is ignored and nothing is
                        // reported.
                        if (info != null) {
                            listener.onImageChosen(imageUri, info.width, info.height, info.orientation);
                        }
                    }
                }
            });
        }
    }

    private class GalleryAdapter extends RecyclerView.Adapter<GalleryViewHolder> {
        @Override
        public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The cursor's position is ignored here; the cell is only created, and
            // onBindViewHolder fills it.
            return new GalleryViewHolder(galleryAdapter.newView(activity, galleryAdapter.getCursor(), parent));
        }

        @Override
        public void onBindViewHolder(GalleryViewHolder holder, int position) {
            // Moves the shared cursor to this row first, because bindView reads whatever row the
            // cursor is on.
            galleryAdapter.getCursor().moveToPosition(position);
            galleryAdapter.bindView(holder.itemView, activity, galleryAdapter.getCursor());
        }

        @Override
        public int getItemCount() {
            // CursorAdapter.getCount is 0 while no cursor is set, so the grid is empty before the
            // panel is attached and after it is detached.
            return galleryAdapter.getCount();
        }
    }

    final void launchCamera() {
        // The file is named after the current time in milliseconds, in the directory AppConfig
        // returns.
        File target = new File(AppConfig.getStorageDir(activity, true), System.currentTimeMillis() + ".jpg");
        Uri targetUri = AppConfig.getFileUri(activity, target);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, targetUri);
        Intent chooserIntent = Intent.createChooser(cameraIntent, activity.getString(R.string.toktv_chat_attachment_camera));

        // The check is made on the camera intent itself. The path is saved only when a camera app
        // exists, so a failed launch leaves the earlier path unchanged.
        if (cameraIntent.resolveActivity(activity.getPackageManager()) != null) {
            pendingCameraPath = target.getAbsolutePath();
            activity.startActivityForResult(chooserIntent, RC_TAKE_CAMERA_PHOTO);
        }
    }

    final void launchGallery() {
        Intent selectIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        selectIntent.setType("image/*");
        Intent chooserIntent = Intent.createChooser(selectIntent, activity.getString(R.string.toktv_chat_attachment_gallery));

        if (selectIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(chooserIntent, RC_SELECT_GALLERY_PHOTO);
        }
    }

    private void notifyClose() {
        // Reads the field once, so the null check and the call use the same listener.
        AttachmentListener listener = this.listener;
        if (listener != null) {
            listener.onDismiss();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Runs the query directly and hands the cursor to the adapter, and changeCursor closes any
        // cursor it held before.
        galleryAdapter.changeCursor(galleryLoader.loadInBackground());
        // The list reads its count from galleryAdapter, so it is told of the new cursor.
        ((RecyclerView) findViewById(R.id.toktv_view_chat_attachmentpanel_gallery)).getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Closes the cursor, so no MediaStore cursor stays open while the panel is off screen.
        galleryAdapter.changeCursor(null);
        galleryLoader.cancelLoad();
    }

    public void setListener(AttachmentListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true for both request codes, even when the user cancels, so the caller knows the
     * result was consumed. Any other code returns false and is left to the caller.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RC_TAKE_CAMERA_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    String imagePath = pendingCameraPath;
                    // Registers the new photo with the media scanner. MediaScanListener is given
                    // this panel and handles the callback.
                    MediaScannerConnection.scanFile(
                            activity,
                            new String[] { imagePath },  // paths
                            new String[] { "image/jpeg" },  // mimeTypes
                            new MediaScanListener(this)
                    );
                }
                return true;
            case RC_SELECT_GALLERY_PHOTO:
                // Without a listener, a picked image is dropped.
                if (resultCode == Activity.RESULT_OK && listener != null) {
                    Uri imageUri = data.getData();
                    if (imageUri != null) {
                        MediaUtils.MediaInfo info = MediaUtils.getMediaInfo(activity, imageUri);

                        if (info != null) {
                            listener.onImageChosen(imageUri, info.width, info.height, info.orientation);
                        }
                    }
                }
                return true;
        }
        return false;
    }
}
