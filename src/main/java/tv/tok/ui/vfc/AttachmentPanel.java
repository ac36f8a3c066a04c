/*
 * Builds the chat attachment panel: a looping strip of sounds, a strip of up to 30 device images
 * with the highest IDs, and camera, gallery and close buttons. Each choice is reported to an
 * AttachmentPanelListener. Gallery rows come from a CursorLoader. Its cursor is swapped into an
 * inner CursorAdapter when the view is attached and dropped when it is detached. A RecyclerView
 * adapter delegates row creation and binding to that CursorAdapter, and a background
 * ThumbnailLoader fills each row's image. Camera and gallery start activities for result with
 * codes 1001 and 1002, so the host must forward results to handleActivityResult.
 */
package tv.tok.ui.vfc;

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

/**
 * 聊天附件面板：声音、相册、相机
 */
@SuppressLint("ViewConstructor")
class AttachmentPanel extends FrameLayout {

    /**
     * Callbacks the panel makes: a chosen sound, a chosen image with the orientation and size read
     * by MediaUtils, and a press of the close button.
     */
    public interface AttachmentPanelListener {
        void onSoundSelected(String iconUrl, String source, String soundId, String description);

        void onImageSelected(Uri uri, int rotation, int width, int height);

        void onClose();
    }

    /**
     * Main-thread handler the thumbnail worker uses to hand each finished bitmap back to its view.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Package-visible, like listener, because ScanResultRunnable reads both through its
     * MediaScanListener's panel field.
     */
    Activity activity;
    AttachmentPanelListener listener; // 回调
    private CursorLoader cursorLoader; // 游标加载
    private CursorAdapter cursorAdapter; // 游标适配
    private ThumbnailLoader thumbnailLoader; // 缩略图
    /**
     * Absolute path of the file the camera app was asked to write. It is set only when a camera
     * app was found, and handleActivityResult scans it for request 1001.
     */
    private String pendingImagePath;

    public AttachmentPanel(Activity activity) {
        super(activity);
        this.activity = activity;
        this.thumbnailLoader = new ThumbnailLoader();
        LayoutInflater.from(this.activity).inflate(R.layout.toktv_view_chat_attachmentpanel, this, true);
        {
            // 设置声音列表
            RecyclerView sounds = findViewById(R.id.toktv_view_chat_attachmentpanel_sounds);
            sounds.setAdapter(new SoundAdapter());
            // SoundAdapter reports Integer.MAX_VALUE items, so starting near the middle lets the
            // user scroll either way. For example, with 5 sounds, position 1073741823 maps to
            // sound index 3, because 1073741823 % 5 is 3.
            sounds.scrollToPosition(Integer.MAX_VALUE >> 1); // 滑动设置滚动位置
        }
        // 设置 图片游标加载器
        this.cursorLoader = new CursorLoader(this.activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION}, null, null, MediaStore.Images.Media._ID + " DESC LIMIT 30");
        // 设置 缓存游标适配
        this.cursorAdapter = new CursorAdapter(this.activity, null, true) {
            // Each gallery row is a PressableItemView that shares the static pressListener, so it
            // dims to half alpha while pressed; the cursor argument is not used.
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                PressableItemView retval = new PressableItemView(activity, R.layout.toktv_view_chat_attachmentpanel_galleryitem);
                retval.setOnPressedListener(pressListener);
                return retval;
            }

            // Rows are recycled, so alpha is reset to opaque and the old bitmap cleared. The
            // loader then fills the image from column 0 (_ID) and column 1 (ORIENTATION) of the
            // projection.
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                view.setAlpha(1.0f);
                ImageView iv = view.findViewById(R.id.toktv_chat_attachmentpanel_galleryitem_iv);
                iv.setImageBitmap(null);
                thumbnailLoader.enqueue(iv, cursor.getLong(0), cursor.getInt(1));
            }
        };
        {
            //设置聊天图片
            RecyclerView gallery = findViewById(R.id.toktv_view_chat_attachmentpanel_gallery);
            // GalleryAdapter reads rows through cursorAdapter, which has no cursor until
            // onAttachedToWindow swaps one in; until then it reports zero rows.
            gallery.setAdapter(new GalleryAdapter());
        }
        {
            // 设置回调
            View view = findViewById(R.id.toktv_view_chat_attachmentpanel_action_camera);
            // The shared touchListener only changes alpha and returns false, so the click listener
            // set next still receives the tap.
            view.setOnTouchListener(touchListener);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCamera();
                }
            });
        }
        {
            View view = findViewById(R.id.toktv_view_chat_attachmentpanel_action_gallery);
            view.setOnTouchListener(touchListener);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGallery();
                }
            });
        }
        {
            View view = findViewById(R.id.toktv_view_chat_attachmentpanel_action_close);
            view.setOnTouchListener(touchListener);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
        }
    }

    /**
     * 相机图标，加载相机
     */
    final void openCamera() {
        // The file name is the current time in milliseconds, so each capture goes to a new file in
        // the storage directory that AppConfig picks.
        File output = new File(AppConfig.getStorageDir(activity, true), System.currentTimeMillis() + ".jpg");
        Uri uri = AppConfig.getFileUri(activity, output);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        Intent chooser = Intent.createChooser(intent, activity.getString(R.string.toktv_chat_attachment_camera)); // 读取相机标题
        // The check resolves the bare capture intent, not the chooser. When no app handles it,
        // nothing starts and no path is recorded.
        if (intent.resolveActivity(activity.getPackageManager()) != null) { // 读取意图
            this.pendingImagePath = output.getAbsolutePath(); // 读取路径
            activity.startActivityForResult(chooser, 1001); // 启动意图
        }
    }

    /**
     * 图片图标，加载图片
     */
    final void openGallery() {
        // Picks from the external image collection. The result comes back to handleActivityResult
        // under request 1002, and only if some app can handle the pick intent.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*"); // 获取图片数据
        Intent chooser = Intent.createChooser(intent, activity.getString(R.string.toktv_chat_attachment_gallery));
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(chooser, 1002);
        }
    }

    /**
     * 关闭按钮，关闭执行
     */
    private void close() {
        // Closing is left to the listener; with no listener set, the button does nothing.
        if (this.listener != null) {
            this.listener.onClose(); //执行
        }
    }

    /**
     * 设置连接游标缓存
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // loadInBackground runs the query here, and changeCursor closes any earlier cursor, so the
        // image list is queried afresh on every attach.
        this.cursorAdapter.changeCursor(this.cursorLoader.loadInBackground());
        // The list reads its count from cursorAdapter, so it is told of the new cursor.
        ((RecyclerView) findViewById(R.id.toktv_view_chat_attachmentpanel_gallery)).getAdapter().notifyDataSetChanged();
    }

    /**
     * 关闭游标加载
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // changeCursor(null) closes the cursor opened on attach; the next attach loads a new one.
        this.cursorAdapter.changeCursor(null);
        this.cursorLoader.cancelLoad();
    }

    /**
     * 设置回调
     */
    public void setListener(AttachmentPanelListener listener) {
        this.listener = listener;
    }

    /**
     * 图片点击加载回调
     *
     * @param requestCode 请求编号
     * @param resultCode  结果编号
     * @param data        图片数据
     * @return 是否回调
     */
    public boolean handleActivityResult(int requestCode, int resultCode, final Intent data) {
        // Returns true for both of the panel's request codes whatever the result, so the caller
        // knows the result was consumed, and false for any other code.
        if (requestCode == 1001) { // 摄像处理
            // No image is reported here for a capture. The path saved by openCamera is passed to
            // the media scanner together with a MediaScanListener that holds this panel.
            if (resultCode == Activity.RESULT_OK) {
                // 设置多媒体扫描
                MediaScannerConnection.scanFile(AttachmentPanel.this.activity,
                        new String[]{AttachmentPanel.this.pendingImagePath}, new String[]{"image/jpeg"},
                        new MediaScanListener(this));
            }
            return true;
        } else if (requestCode == 1002) { // 图片处理
            // A picked image is reported only if a listener is set, the result carries a URI and
            // MediaUtils returns its info; otherwise the pick is dropped.
            if (resultCode == Activity.RESULT_OK) {
                if (this.listener != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        MediaUtils.MediaInfo mi = MediaUtils.getMediaInfo(activity, uri);
                        if (mi != null) {
                            this.listener.onImageSelected(uri, mi.orientation, mi.width, mi.height); // 设置回调数据
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 按下时半透明
     */
    private static PressableItemView.PressStateListener pressListener =
            new PressableItemView.PressStateListener() {
                @Override
                public void onPressStateChanged(View view, boolean down) {
                    view.setAlpha(down ? 0.5f : 1.0f);
                }
            };

    /**
     * 触摸时半透明，松开后不透明
     */
    private static OnTouchListener touchListener = new OnTouchListener() {
        // Dims a button on touch-down and restores it on up or cancel. Returning false leaves the
        // event to the view's own click handling.
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.5f);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.setAlpha(1.0f);
                    break;
            }
            return false;
        }
    };

    /**
     * 内部类，后台加载相册缩略图
     */
    private class ThumbnailLoader implements Runnable {

        /**
         * Queue of views waiting for a thumbnail, oldest first, with each view at most once. The
         * list is also the lock and the wait/notify monitor for every field of the loader.
         */
        private final List<ImageView> pending = new ArrayList<>();
        /**
         * Newest MediaStore image ID, and alongside it the rotation, asked for each queued view;
         * the worker removes both entries when it takes the view.
         */
        private final Map<ImageView, Long> ids = new HashMap<>();
        private final Map<ImageView, Integer> rotations = new HashMap<>();
        /**
         * True while a worker thread exists. It is read and written only under the pending lock,
         * so at most one worker runs at a time.
         */
        private boolean running = false;

        /**
         * Moves the view to the end of the queue with its newest ID and rotation, so a recycled
         * row loads only its latest image. Starts a worker if none is running, otherwise wakes the
         * waiting one.
         */
        public void enqueue(ImageView iv, long id, int rotation) {
            synchronized (pending) {
                this.pending.remove(iv);
                this.pending.add(iv);
                this.ids.put(iv, id);
                this.rotations.put(iv, rotation);
                if ((this.pending.size() > 0) && (!this.running)) {
                    this.running = true;
                    new Thread(this).start();
                } else {
                    this.pending.notify();
                }
            }
        }

        @Override
        public void run() {
            // Takes the oldest queued view under the lock, loads its micro thumbnail outside the
            // lock and posts the result to the main thread. When the queue is empty it waits up to
            // one second, then exits if the queue is still empty or the wait is interrupted.
            while (true) {
                final ImageView iv;
                final long id;
                final int rotation;
                synchronized (this.pending) {
                    if (this.pending.size() == 0) {
                        try {
                            this.pending.wait(1000L);
                        } catch (InterruptedException e) {
                            this.running = false;
                            break;
                        }
                    }
                    // The queue is still empty after the wait, so this thread ends. The next
                    // enqueue, which takes the same lock, starts a new one.
                    if (this.pending.size() == 0) {
                        this.running = false;
                        break;
                    }
                    iv = this.pending.remove(0);
                    id = this.ids.remove(iv);
                    rotation = this.rotations.remove(iv);
                }
                // The load runs without the lock, so enqueue is not held up by the content
                // resolver; a null bitmap is dropped later on the main thread.
                final Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (AttachmentPanel.ThumbnailLoader.this.pending) {
                            // If the view was queued again while this thumbnail loaded, it now
                            // shows a different image, so this bitmap is skipped and the newer
                            // request fills the view instead.
                            if (!AttachmentPanel.ThumbnailLoader.this.pending.contains(iv) && (bitmap != null)) {
                                iv.setRotation(rotation);
                                iv.setImageBitmap(bitmap);
                                FadeIn.create(iv, 200L, new AccelerateInterpolator(), null, null).start();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * 内部类，图片相册
     */
    private class GalleryAdapter extends RecyclerView.Adapter<GalleryViewHolder> {

        @Override
        public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GalleryViewHolder(cursorAdapter.newView(activity, cursorAdapter.getCursor(), parent));
        }

        @Override
        public void onBindViewHolder(GalleryViewHolder holder, int position) {
            // bindView reads the cursor's current row, so the cursor is moved to the position
            // first.
            cursorAdapter.getCursor().moveToPosition(position);
            cursorAdapter.bindView(holder.itemView, activity, cursorAdapter.getCursor());
        }

        @Override
        public int getItemCount() {
            // Zero while no cursor is set.
            return cursorAdapter.getCount();
        }
    }

    /**
     * 图片监听
     */
    private class GalleryViewHolder extends RecyclerView.ViewHolder {

        private GalleryViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        Cursor cursor = cursorAdapter.getCursor();
                        // The row's content URI is rebuilt from the _ID at the clicked adapter
                        // position. The image is reported only when MediaUtils returns its info.
                        cursor.moveToPosition(getAdapterPosition());
                        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getLong(0)));
                        MediaUtils.MediaInfo mi = MediaUtils.getMediaInfo(activity, uri);
                        if (mi != null) {
                            listener.onImageSelected(uri, mi.orientation, mi.width, mi.height);
                        }
                    }
                }
            });
        }
    }

    /**
     * 内部类，声音列表适配器，列表循环显示。
     */
    private class SoundAdapter extends RecyclerView.Adapter<SoundViewHolder> {

        /**
         * Fetched once per adapter. getItemCount guards against a null or empty array, which keeps
         * the modulo in onBindViewHolder from dividing by zero.
         */
        private final SoundRegistry.Sound[] sounds = SoundRegistry.getSounds(); // 声音列表

        @Override
        public SoundViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SoundViewHolder();
        }

        @Override
        public void onBindViewHolder(SoundViewHolder holder, int position) {
            holder.bindSound(this.sounds[position % this.sounds.length]); // 绑定声音
        }

        @Override
        public int getItemCount() {
            // The endless count makes the strip loop; onBindViewHolder wraps each position back
            // into the array with a modulo.
            return ((this.sounds == null) || (this.sounds.length == 0)) ? 0 : Integer.MAX_VALUE;
        }
    }

    /**
     * 内部类，声音项点击监听
     */
    private class SoundViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private SoundRegistry.Sound sound;

        private SoundViewHolder() {
            // Every item is built from the same sound layout, so viewType is ignored.
            super(new PressableItemView(activity, R.layout.toktv_view_chat_attachmentpanel_sounditem));
            //设置按下监听
            ((PressableItemView) this.itemView).setOnPressedListener(pressListener);
            // 点击监听
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads listener once into a local, so the null check and the call use the
                    // same value.
                    AttachmentPanelListener l = listener;
                    if (l != null) {
                        l.onSoundSelected(sound.iconUrl, sound.soundUrl, sound.soundId, sound.name);
                    }
                }
            });
            // 长按监听
            this.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press plays the sound as a preview instead of sending it; returning
                    // true keeps a click from following.
                    SoundPlayer.play(activity, 2, sound.soundUrl);
                    return true;
                }
            });
            this.icon = this.itemView.findViewById(R.id.toktv_icon);
        }

        private void bindSound(SoundRegistry.Sound sound) {
            this.sound = sound; // 设置声音
            // The icon is decoded from the sound's local file on every bind.
            this.icon.setImageBitmap(BitmapFactory.decodeFile(sound.file.getAbsolutePath()));
        }
    }
}
