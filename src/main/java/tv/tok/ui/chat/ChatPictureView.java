/*
 * Shows a chat picture as a rounded image that keeps its aspect ratio and is decoded off the UI
 * thread. setImage or setImageData records the URI, the display-oriented size and the rotation,
 * and can show a decoded preview at once. onMeasure derives the content size from that size and
 * the min/max attributes. onLayout centers both children and, once that size is positive, starts a
 * background thread that decodes the picture within it. The result is posted back to the UI
 * thread, rotated, shown over the placeholder and reported through Callback, while clear() drops
 * the URI, stops the load and recycles the bitmaps.
 */
package tv.tok.ui.chat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;

import tv.tok.R;
import tv.tok.util.BitmapLoader;
import tv.tok.util.IoUtils;
import tv.tok.view.RoundedDrawables;

public class ChatPictureView extends ViewGroup {

    /**
     * Size bounds from the TokTvChatPicture attributes. A max of 0 means no bound, and a min of 0,
     * the value when the attribute is absent, never raises the size.
     */
    private int maxWidth;
    private int minWidth;
    private int maxHeight;
    private int minHeight;
    private float cornerRadius;

    /**
     * Content size from the last onMeasure. onLayout centers the children in it and loadBitmap
     * uses it as the decode bound, so a load only starts once both are positive.
     */
    private int width;
    private int height;

    /**
     * Picture size, already swapped for 90 and 270 degree orientations. A 0 in either makes
     * onMeasure report 0 by 0 unless the spec is EXACTLY.
     */
    private int originalWidth;
    private int originalHeight;

    private Uri uri;

    /**
     * Decoded preview shown while the full picture loads. It is recycled only in clear().
     */
    private Bitmap sourceBitmap;

    /**
     * Full picture after rotation; while it is non-null, onLayout starts no new load. orientation
     * holds the degrees passed to setImageData.
     */
    private Bitmap displayBitmap;
    private int orientation;

    /**
     * URI the latest background load was started for. onLayout does not start another load while
     * it equals uri, and both checks in loadBitmap drop the result once it no longer matches.
     */
    private Uri loadingUri;

    private Thread loadThread;

    private ImageView placeholderView;

    private ImageView pictureView;

    private Callback listener;

    public ChatPictureView(Context context) {
        super(context);
        init(context, null);
    }

    public ChatPictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ChatPictureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        maxWidth = 0;
        maxHeight = 0;

        originalWidth = 0;
        originalHeight = 0;

        cornerRadius = context.getResources().getDimension(R.dimen.toktv_chat_picture_rounded_corners_radius);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TokTvChatPicture);
            if (a.hasValue(R.styleable.TokTvChatPicture_toktvMinWidth)) {
                minWidth = Math.round(a.getDimension(R.styleable.TokTvChatPicture_toktvMinWidth, 0.0f));
            }
            if (a.hasValue(R.styleable.TokTvChatPicture_toktvMinHeight)) {
                minHeight = Math.round(a.getDimension(R.styleable.TokTvChatPicture_toktvMinHeight, 0.0f));
            }
            if (a.hasValue(R.styleable.TokTvChatPicture_toktvMaxWidth)) {
                maxWidth = Math.round(a.getDimension(R.styleable.TokTvChatPicture_toktvMaxWidth, 0.0f));
            }
            if (a.hasValue(R.styleable.TokTvChatPicture_toktvMaxHeight)) {
                maxHeight = Math.round(a.getDimension(R.styleable.TokTvChatPicture_toktvMaxHeight, 0.0f));
            }
            a.recycle();
        }

        // The placeholder is added first, so pictureView, added second, draws over it when both
        // are visible.
        placeholderView = new ImageView(context);
        placeholderView.setImageResource(R.drawable.toktv_chat_attachment_picture);
        placeholderView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(placeholderView);

        pictureView = new ImageView(context);
        pictureView.setScaleType(ImageView.ScaleType.FIT_XY);
        pictureView.setVisibility(View.INVISIBLE);
        addView(pictureView);
    }

    /**
     * uri is copied into loadingUri before the thread starts, so onLayout sees a load under way
     * and later checks can tell whether setImageData or clear replaced it.
     */
    private void startLoading() {
        loadingUri = uri;
        loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                loadBitmap();
            }
        });
        loadThread.start();
    }

    private void loadBitmap() {
        final Context context = getContext();
        // width and height are read once here on the worker, so a remeasure during the decode does
        // not change its bounds.
        final Bitmap bitmap = decodeBitmap(context, loadingUri, width, height);

        // read once: clear() may reset the field from the UI thread meanwhile
        Uri loading;
        if (Thread.interrupted() || (loading = loadingUri) == null || !loading.equals(uri)) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            return;
        }

        // The UI-thread Runnable can run after another setImageData or clear, so the URI is
        // checked again before any view is touched.
        post(new Runnable() {
            @Override
            public void run() {
                if (loadingUri == null || !loadingUri.equals(uri)) {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    return;
                }

                if (bitmap != null) {
                    // rotateBitmap returns the same object for 0 and 180 and a new one otherwise,
                    // so the decoded bitmap is recycled only when a rotated copy replaced it.
                    displayBitmap = rotateBitmap(bitmap, orientation);
                    if (displayBitmap != bitmap) {
                        bitmap.recycle();
                    }

                    placeholderView.setVisibility(INVISIBLE);
                    pictureView.setImageDrawable(RoundedDrawables.create(displayBitmap).withRadius(cornerRadius));
                    pictureView.setVisibility(VISIBLE);

                    if (ChatPictureView.this.listener != null) {
                        ChatPictureView.this.listener.onLoaded();
                    }
                } else {
                    if (ChatPictureView.this.listener != null) {
                        ChatPictureView.this.listener.onFailed();
                    }
                }

                postInvalidate();
            }
        });
    }

    /**
     * When neither bound is positive the stream is decoded at full size; otherwise BitmapLoader
     * loads it within the bounds. Any Throwable, an OutOfMemoryError included, becomes null, which
     * loadBitmap reports as onFailed.
     */
    private Bitmap decodeBitmap(Context context, Uri uri, int maxWidth, int maxHeight) {
        if (maxWidth <= 0 && maxHeight <= 0) {
            InputStream is = null;
            try {
                try {
                    is = context.getContentResolver().openInputStream(uri);
                    return (is != null ? BitmapFactory.decodeStream(is) : null);
                } finally {
                    IoUtils.closeQuietly(is);
                }
            } catch (Throwable ignore) {
                return null;
            }
        } else {
            try {
                return BitmapLoader.load(context, uri, maxWidth, maxHeight);
            } catch (Throwable ignore) {
                return null;
            }
        }
    }

    private Bitmap rotateBitmap(Bitmap bitmap, int angle) {
        // Only a remainder of 90 rotates: 90 and 270 give a new bitmap with width and height
        // exchanged, while 0 and 180 return the input itself.
        if (angle % 180 == 90) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } else {
            return bitmap;
        }
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    /**
     * Width starts at the picture width, is raised to minWidth, then capped by the spec and
     * maxWidth; height follows from the ratio and is bounded the same way, then the width is
     * refitted. Example: 800x600 in an AT_MOST 400 spec with maxHeight 200 gives width 400, height
     * 300 capped to 200, then width round(200 * 1.333) = 267.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        width = 0;
        height = 0;

        if (originalWidth > 0 && originalHeight > 0) {
            float targetRatio = ((float) originalWidth / (float) originalHeight);

            width = originalWidth;
            if (width < minWidth) {
                width = minWidth;
            }
            if (widthSpecMode == MeasureSpec.AT_MOST || widthSpecMode == MeasureSpec.EXACTLY) {
                width = Math.min(width, widthSpecSize);
            }
            if (maxWidth > 0) {
                width = Math.min(width, maxWidth);
            }

            height = Math.round(width / targetRatio);
            if (height < minHeight) {
                height = minHeight;
            }
            if (heightSpecMode == MeasureSpec.AT_MOST || heightSpecMode == MeasureSpec.EXACTLY) {
                height = Math.min(height, heightSpecSize);
            }
            if (maxHeight > 0) {
                height = Math.min(height, maxHeight);
            }

            // restore the aspect ratio after the height constraints were applied
            if (height < Math.round(width / targetRatio)) {
                width = Math.round(height * targetRatio);
            } else if (height > Math.round(width / targetRatio)) {
                int adjustedWidth = Math.round(height * targetRatio);
                if ((maxWidth <= 0 || adjustedWidth <= maxWidth) && (widthSpecMode == MeasureSpec.UNSPECIFIED || adjustedWidth <= widthSpecSize)) {
                    width = adjustedWidth;
                }
            }
        }

        // In EXACTLY mode the view keeps the parent's size and onLayout centers the smaller
        // content in it; in the other modes the view wraps the content.
        if (widthSpecMode != MeasureSpec.EXACTLY) {
            widthSpecSize = width;
        }
        if (heightSpecMode != MeasureSpec.EXACTLY) {
            heightSpecSize = height;
        }

        // Both children get exactly the content size, so placeholder and picture cover the same
        // area.
        placeholderView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
        pictureView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );

        setMeasuredDimension(widthSpecSize, heightSpecSize);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Example: a view measured EXACTLY at 500 wide with 267 of content gives l = 116 and r =
        // 383.
        int l = (right - left - width) / 2;
        int t = (bottom - top - height) / 2;
        int r = l + width;
        int b = t + height;

        placeholderView.layout(l, t, r, b);
        pictureView.layout(l, t, r, b);

        // Loading starts here, not in setImageData, because the decode bounds come from
        // measurement. The conditions keep it from restarting once a picture is shown or a load
        // for this URI has begun.
        if (displayBitmap == null && uri != null && !uri.equals(loadingUri) && width > 0 && height > 0) {
            startLoading();
        }
    }

    public void setImage(Uri uri, int width, int height, int orientation) {
        setImageData(uri, width, height, orientation, null);
    }

    /**
     * The same URI returns at once, keeping the current state and any running load even if size,
     * orientation or preview differ; a different URI clears first. A preview that fails to decode
     * leaves the placeholder showing.
     */
    public void setImageData(Uri uri, int width, int height, int orientation, byte[] previewData) {
        if (this.uri != null) {
            if (this.uri.equals(uri)) {
                return;
            } else {
                clear();
            }
        }

        if (previewData != null && previewData.length > 0) {
            Bitmap previewBitmap = BitmapFactory.decodeByteArray(previewData, 0, previewData.length);
            if (previewBitmap != null) {
                sourceBitmap = previewBitmap;

                pictureView.setImageDrawable(RoundedDrawables.create(sourceBitmap).withRadius(cornerRadius));
                pictureView.setVisibility(VISIBLE);
            } else {
                placeholderView.setVisibility(VISIBLE);
            }
        }

        // rotated by 90 or 270 degrees: swap the dimensions
        if (orientation % 180 == 90) {
            int temp = height;
            height = width;
            width = temp;
        }

        this.uri = uri;
        this.originalWidth = width;
        this.originalHeight = height;
        this.orientation = orientation;

        // requestLayout leads to onMeasure with the new size and then onLayout, which starts the
        // load.
        requestLayout();
        invalidate();
    }

    /**
     * The interrupt only acts at the worker's check after decoding: the decode runs to the end and
     * its result is then recycled. loadingUri is reset only when a thread exists.
     */
    public void clear() {
        uri = null;
        originalWidth = 0;
        originalHeight = 0;
        orientation = 0;

        if (loadThread != null) {
            loadThread.interrupt();
            loadThread = null;
            loadingUri = null;
        }

        pictureView.setImageDrawable(null);
        pictureView.setVisibility(INVISIBLE);

        // Back to the state init leaves: the placeholder shows until a picture replaces it.
        placeholderView.setVisibility(VISIBLE);

        // Recycling comes after setImageDrawable(null) above, so pictureView no longer holds a
        // drawable wrapping these bitmaps.
        if (displayBitmap != null) {
            displayBitmap.recycle();
            displayBitmap = null;
        }
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }

        requestLayout();
        invalidate();
    }

    /**
     * Both methods are called on the UI thread from the Runnable that loadBitmap posts, at most
     * once per load.
     */
    public interface Callback {
        void onLoaded();
        void onFailed();
    }
}
