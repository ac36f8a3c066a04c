/*
 * Loads a bitmap for a URL through ImageLoader and shows it. A result is ignored unless its URL is
 * still the current one, and the url field is that guard, shared by setImageUrl, setImageBitmap
 * and deliver. Results reach the image and the listener on the main thread.
 */
package tv.tok.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import tv.tok.net.ImageLoader;

/**
 * An ImageView that shows the image at a URL. Only the latest URL set is shown; setting a bitmap
 * directly forgets it.
 */
public class WebImageView extends ImageView {

    public interface ImageLoadListener {
        void onImageLoaded();

        void onImageFailed();
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private String url;
    private ImageLoadListener listener;

    public WebImageView(Context context) {
        super(context);
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(ImageLoadListener listener) {
        this.listener = listener;
    }

    public void setImageUrl(final String url) {
        this.url = url;
        // This calls the superclass so that the override below does not clear the URL just stored.
        // A null or empty URL leaves the image cleared and calls no listener.
        super.setImageBitmap(null);
        if (url == null || url.length() == 0)
            return;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Before layout the view has no size, so the full display size is requested instead.
        int w = getWidth() > 0 ? getWidth() : dm.widthPixels;
        int h = getHeight() > 0 ? getHeight() : dm.heightPixels;
        ImageLoader.load(getContext(), url, w, h, new ImageLoader.Callback() {
            @Override
            public void onBitmapLoaded(String loadedUrl, final Bitmap bitmap) {
                // The URL captured here is used rather than the loader's reported one, so the
                // stale check compares against what this call asked for.
                deliver(url, bitmap);
            }

            @Override
            public void onError(String failedUrl) {
                deliver(url, null);
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        url = null;
        super.setImageBitmap(bitmap);
    }

    private void deliver(final String forUrl, final Bitmap bitmap) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // For example, after setImageUrl("a") and then setImageUrl("b"), the result for a
                // arrives while url is b and is dropped. After setImageBitmap, url is null, so
                // every pending result is dropped.
                if (!forUrl.equals(url))
                    return;
                // On failure the image stays cleared and only the listener is told.
                if (bitmap != null)
                    WebImageView.super.setImageBitmap(bitmap);
                if (listener != null) {
                    if (bitmap != null)
                        listener.onImageLoaded();
                    else
                        listener.onImageFailed();
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            mainHandler.post(r);
    }
}
