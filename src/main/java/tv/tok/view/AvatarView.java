/*
 * Shows a user's avatar. render is the callback handed to UserBinding, which tracks the user and
 * is attached and detached with the window. render resets the view to initials, then decodes the
 * local picture file synchronously, or else starts an ImageLoader request for the picture or
 * avatar URL. loadingUrl lets an async result apply only if it belongs to the latest render.
 * onDraw paints the disc and initials only while a user is set and no picture drawable is present.
 */
package tv.tok.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;

import java.io.File;
import java.io.IOException;

import tv.tok.net.ImageLoader;
import tv.tok.user.User;
import tv.tok.util.BitmapLoader;

/**
 * A user's picture in a circle: the local picture file, else the picture URL, else the user's
 * initials on a grey disc. Follows changes to the user while attached.
 */
public class AvatarView extends android.widget.ImageView {

    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String initials = "";
    /**
     * Set when a URL request starts and cleared at each render, so results from an earlier request
     * are ignored.
     */
    private String loadingUrl;

    private final UserBinding binding = new UserBinding(new Runnable() {
        @Override
        public void run() {
            render();
        }
    });

    public AvatarView(Context context) {
        super(context);
        init();
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // FIT_XY is enough because every picture is cropped square before it is shown.
        setScaleType(ScaleType.FIT_XY);
        discPaint.setColor(0xff90a4ae);
        textPaint.setColor(0xffffffff);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setUser(User user) {
        binding.setUser(user);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        binding.attach();
    }

    @Override
    protected void onDetachedFromWindow() {
        binding.detach();
        super.onDetachedFromWindow();
    }

    private void render() {
        User user = binding.user;
        // Clearing first means the previous user's picture never stays up while the new one loads.
        loadingUrl = null;
        setImageDrawable(null);
        initials = user != null ? InitialsView.initialsOf(user.getDisplayName()) : "";
        invalidate();
        if (user == null)
            return;
        // Before layout the size is 0, so a 120 dp fallback is used: 240 px at density 2.
        int size = Math.max(getWidth(), getHeight());
        if (size <= 0)
            size = Math.round(120 * getResources().getDisplayMetrics().density);
        String path = user.getPicturePath();
        // The local file wins; if decoding it fails, the URL path below is tried.
        if (path != null && new File(path).isFile()) {
            try {
                showPicture(BitmapLoader.load(getContext(), Uri.fromFile(new File(path)), size, size));
                return;
            } catch (IOException ignored) {
            }
        }
        // The picture URL takes precedence over the avatar URL.
        final String url = user.getPictureUrl() != null ? user.getPictureUrl() : user.getAvatarUrl();
        if (url == null || url.length() == 0)
            return;
        loadingUrl = url;
        ImageLoader.load(getContext(), url, size, size, new ImageLoader.Callback() {
            @Override
            public void onBitmapLoaded(String loadedUrl, final Bitmap bitmap) {
                // The bitmap is handed over through UserBinding.mainHandler before it touches the
                // view.
                UserBinding.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the bitmap if a later render has changed or cleared the URL.
                        if (url.equals(loadingUrl))
                            showPicture(bitmap);
                    }
                });
            }

            @Override
            public void onError(String failedUrl) {
            }
        });
    }

    private void showPicture(Bitmap bitmap) {
        // Centre crop to the shorter side: a 300x200 bitmap gives side 200 starting at x 50, y 0.
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
                (bitmap.getHeight() - side) / 2, side, side);
        setImageDrawable(RoundedDrawables.create(square).withRadius(side));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With a picture, or with no user, normal ImageView drawing applies.
        if (getDrawable() != null || binding.user == null) {
            super.onDraw(canvas);
            return;
        }
        float cx = getWidth() / 2.0f;
        float cy = getHeight() / 2.0f;
        // The radius is half the shorter side, and the text size is 0.8 times the radius.
        float r = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, r, discPaint);
        textPaint.setTextSize(r * 0.8f);
        // ascent is negative, so subtracting half of ascent plus descent centres the glyphs
        // vertically on cy.
        canvas.drawText(initials, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2.0f, textPaint);
    }
}
