/*
 * Loads a photo from a file path or content URI given in the launching intent. The photo is
 * downsampled to about the display's longer side, rotated, and shown on a SurfaceView under an
 * overlay that dims everything but a centred square crop box. Drag and pinch gestures update pan
 * and pinch matrices, which are composed after a fit-to-width scale and a centring translation on
 * every redraw. On accept, the same composed matrix, shifted so the crop box starts at the origin,
 * renders the crop to a bitmap. That bitmap is scaled to a configured square side and returned as
 * JPEG bytes in the activity result. surfaceChanged sets the sizes and fit matrices that redraw
 * and saveResult rely on.
 */
package tv.tok.ui.me;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import tv.tok.R;
import tv.tok.BaseActivity;
import tv.tok.util.IoUtils;

public class EditPhotoActivity extends BaseActivity implements SurfaceHolder.Callback {

    /**
     * Decoded, sampled and rotated source image; null until onCreate decodes it, and set back to
     * null after onDestroy recycles it.
     */
    private Bitmap photo;

    private SurfaceHolder holder;
    private Paint paint;

    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * Side of the square crop box in surface pixels; surfaceChanged always sets width and height
     * to the same value.
     */
    private int cropWidth;
    private int cropHeight;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    /**
     * The four matrices are concatenated in declaration order for both drawing and saving.
     * fitMatrix and translateMatrix are rebuilt on each surface change, while pinchMatrix and
     * panMatrix accumulate gestures in screen coordinates and are kept across surface changes.
     */
    private Matrix fitMatrix;
    private Matrix translateMatrix;
    private Matrix pinchMatrix;
    private Matrix panMatrix;

    private OverlayView overlay;

    public EditPhotoActivity() {
        super(0);
    }

    /**
     * Picks a power-of-two inSampleSize by halving the bounds until both sides fit maxSize; for a
     * 4000x3000 image and maxSize 1920 the loop gives 2 (2000x1500) and then 4 (1000x750). Returns
     * null when the bounds can't be read. After an OutOfMemoryError it retries with maxSize cut to
     * 75% (1920 becomes 1440), making at most ten attempts before rethrowing.
     */
    private Bitmap decodeSampledFile(String filePath, int rotation, int maxSize) {
        int retryCount = 0;
        while (true) {
            try {
                Point size = readFileSize(filePath);
                if (size == null) {
                    return null;
                }
                int inSampleSize = 1;
                while (size.x > maxSize || size.y > maxSize) {
                    inSampleSize = inSampleSize * 2;
                    size.x = size.x / 2;
                    size.y = size.y / 2;
                }
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inScaled = true;
                opt.inSampleSize = inSampleSize;
                Bitmap b = BitmapFactory.decodeFile(filePath, opt);
                // The unrotated decode is recycled only when rotation produced a new bitmap,
                // because createBitmap can hand back the same instance.
                if (b != null && rotation != 0) {
                    Bitmap r = rotateBitmap(b, rotation);
                    if (r != b) {
                        b.recycle();
                        b = r;
                    }
                }
                return b;
            } catch (OutOfMemoryError e) {
                // Retry with a smaller target size after running out of memory
                System.gc();
                if (++retryCount < 10) {
                    maxSize = Math.round(maxSize * 0.75f);
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Uses the same sampling as decodeSampledFile, but reads through a read-only file descriptor
     * from the content resolver; any Throwable, OutOfMemoryError included, is logged instead of
     * retried, and the method then returns null.
     */
    private Bitmap decodeSampledUri(Uri uri, int rotation, int maxSize) {
        Point size = readUriSize(uri);
        if (size == null) {
            return null;
        }
        int inSampleSize = 1;
        while (size.x > maxSize || size.y > maxSize) {
            inSampleSize = inSampleSize * 2;
            size.x = size.x / 2;
            size.y = size.y / 2;
        }
        Bitmap b = null;
        InputStream in = null;
        ParcelFileDescriptor pfd = null;
        try {
            ContentResolver resolver = getContentResolver();
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inScaled = true;
            opt.inSampleSize = inSampleSize;
            pfd = resolver.openFileDescriptor(uri, "r");
            b = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, opt);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(pfd);
        }
        if (b != null && rotation != 0) {
            b = rotateBitmap(b, rotation);
        }
        return b;
    }

    /**
     * Rotates about the bitmap's centre; createBitmap sizes the output to the rotated bounds, so
     * 90 or 270 degrees swaps width and height.
     */
    private Bitmap rotateBitmap(Bitmap b, int rotDeg) {
        int width = b.getWidth();
        int height = b.getHeight();
        Matrix mtx = new Matrix();
        mtx.postRotate(rotDeg, width / 2f, height / 2f);
        Bitmap newBmp = Bitmap.createBitmap(b, 0, 0, width, height, mtx, true);
        return newBmp;
    }

    /**
     * Reads only the image bounds without allocating pixels; BitmapFactory reports -1 for a
     * dimension it can't decode, which turns into null here.
     */
    private Point readFileSize(String filePath) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opt);
        if (opt.outWidth == -1 || opt.outHeight == -1) {
            return null;
        }
        return new Point(opt.outWidth, opt.outHeight);
    }

    /**
     * Reads the bounds only, through the content resolver; an exception while opening or decoding
     * is logged rather than thrown.
     */
    private Point readUriSize(Uri uri) {
        InputStream in = null;
        ParcelFileDescriptor pfd = null;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        try {
            ContentResolver resolver = getContentResolver();
            pfd = resolver.openFileDescriptor(uri, "r");
            BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, opt);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(pfd);
        }
        if (opt.outWidth == -1 || opt.outHeight == -1) {
            return null;
        }
        return new Point(opt.outWidth, opt.outHeight);
    }

    /**
     * lockCanvas returns null while the surface isn't ready, and then nothing is drawn.
     */
    private void redraw() {
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        // Clears the whole surface to black so areas the moved photo no longer covers don't keep
        // stale pixels.
        canvas.drawRect(0, 0, surfaceWidth, surfaceHeight, paint);
        if (photo != null) {
            // postConcat applies each matrix after the previous one: fit scale, centring, pinch
            // about the touch focus, then pan. Because pan comes last, its distances stay in
            // screen pixels and aren't scaled by the pinch.
            Matrix matrix = new Matrix();
            matrix.postConcat(fitMatrix);
            matrix.postConcat(translateMatrix);
            matrix.postConcat(pinchMatrix);
            matrix.postConcat(panMatrix);
            canvas.drawBitmap(photo, matrix, null);
        }
        holder.unlockCanvasAndPost(canvas);
    }

    /**
     * Renders the crop box by reusing the on-screen transform, scales the result to the configured
     * square side, and returns JPEG bytes at quality 100 under picture.data with RESULT_OK before
     * finishing.
     */
    private void saveResult() {
        int side = getResources().getInteger(R.integer.toktv_profile_picture_side);

        Matrix matrix = new Matrix();
        matrix.postConcat(fitMatrix);
        matrix.postConcat(translateMatrix);
        matrix.postConcat(pinchMatrix);
        matrix.postConcat(panMatrix);
        // Shifts everything so the crop box's top-left lands at the origin; on a 1080x1920 surface
        // with a 972 crop the shift is -54 and -474.
        matrix.postTranslate(-(surfaceWidth - cropWidth) / 2f, -(surfaceHeight - cropHeight) / 2f);
        Bitmap cropped = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cropped);
        // Fills the crop with black first, so parts the photo doesn't cover come out black as they
        // do on screen.
        canvas.drawRect(0, 0, surfaceWidth, surfaceHeight, paint);
        canvas.drawBitmap(photo, matrix, null);

        Bitmap b = Bitmap.createScaledBitmap(cropped, side, side, true);
        cropped.recycle();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        IoUtils.closeQuietly(baos);
        b.recycle();
        // ByteArrayOutputStream keeps its buffer after close, so the bytes can still be read here.
        byte[] data = baos.toByteArray();

        Intent intent = new Intent();
        intent.putExtra("picture.data", data);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When redirectIfNeeded returns true, the rest of setup is skipped and the matrices and
        // detectors stay null.
        if (redirectIfNeeded()) {
            return;
        }

        fitMatrix = new Matrix();
        translateMatrix = new Matrix();
        pinchMatrix = new Matrix();
        panMatrix = new Matrix();

        Point displaySize = new Point();
        getWindowManager().getDefaultDisplay().getSize(displaySize);
        // The longer display side caps the decode size; a 1080x1920 display allows up to 1920
        // pixels on each side of the photo.
        int maxSize = Math.max(displaySize.x, displaySize.y);

        photo = null;
        Intent intent = getIntent();
        String source = intent.getStringExtra("picture.source");
        String currentPhotoPath = intent.getStringExtra("picture.path");
        Uri currentPhotoUri = intent.getParcelableExtra("picture.uri");
        int rotation = intent.getIntExtra("picture.rotation", 0);
        // A file path takes precedence over a URI; with neither, or with a failed decode, the
        // activity shows a toast and finishes.
        if (currentPhotoPath != null) {
            photo = decodeSampledFile(currentPhotoPath, rotation, maxSize);
        } else if (currentPhotoUri != null) {
            photo = decodeSampledUri(currentPhotoUri, rotation, maxSize);
        }
        if (photo == null) {
            Toast.makeText(this, "invalid image", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        paint = new Paint();
        paint.setColor(Color.BLACK);
        // Stacks three layers in this order: the surface holding the photo, the crop overlay, and
        // the button controls on top.
        SurfaceView surface = new SurfaceView(this);
        holder = surface.getHolder();
        holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
        holder.addCallback(this);
        setContentView(surface);
        overlay = new OverlayView(this);
        addContentView(overlay, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ViewGroup root = new FrameLayout(this);
        // Inflating with a root attaches the layout to that FrameLayout and returns the
        // FrameLayout itself, so controls is the wrapper that gets added as a content view below.
        View controls = getLayoutInflater().inflate(R.layout.toktv_activity_profile_edit_photo_overlay, root);

        View cancel = controls.findViewById(R.id.toktv_cancel);
        View retake = controls.findViewById(R.id.toktv_retake);
        View use = controls.findViewById(R.id.toktv_use);
        View choose = controls.findViewById(R.id.toktv_choose);
        // The shoot source offers retake and use; any other source offers cancel and choose. Both
        // pairs lead to the same two outcomes.
        if ("shoot".equals(source)) {
            cancel.setVisibility(View.GONE);
            choose.setVisibility(View.GONE);
        } else {
            retake.setVisibility(View.GONE);
            use.setVisibility(View.GONE);
        }
        // Cancel and retake both end with RESULT_CANCELED, carrying repeat and the original source
        // so the caller can tell what to restart.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("repeat", true);
                intent.putExtra("source", source);
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
        retake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("repeat", true);
                intent.putExtra("source", source);
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
        use.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveResult();
            }
        });
        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveResult();
            }
        });

        addContentView(controls, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        gestureDetector = new GestureDetector(this, new GestureListener());
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The null checks cover the case where onCreate returned before the detectors were
        // created. Both detectors see every event, so a pinch that also pans still scales.
        return (gestureDetector != null && gestureDetector.onTouchEvent(event)) |
            (scaleDetector != null && scaleDetector.onTouchEvent(event));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check on photo covers an onCreate that returned before anything was decoded.
        if (redirectIfNeeded()) {
            return;
        }
        if (photo != null) {
            photo.recycle();
            photo = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * Runs with the surface size before the first draw and after any resize. It rebuilds the crop
     * size and the fit and centring matrices but keeps earlier pinch and pan.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        // The crop box is a square of 90% of the shorter side; a 1080x1920 surface gives 972x972.
        if (width < height) {
            cropWidth = Math.round(width * 0.9f);
            cropHeight = cropWidth;
        } else {
            cropHeight = Math.round(height * 0.9f);
            cropWidth = cropHeight;
        }
        overlay.setImageSize(surfaceWidth, surfaceHeight);
        overlay.setCropSize(cropWidth, cropHeight);
        if (photo != null) {
            float imageWidth = photo.getWidth();
            float imageHeight = photo.getHeight();
            // Scales the photo to fill the surface width and centres it: a 1000x750 photo on a
            // 1080x1920 surface gets scale 1.08, becomes 1080x810 and sits at origin (0, 555).
            float scale = surfaceWidth / imageWidth;
            fitMatrix.setScale(scale, scale);
            float originX = (surfaceWidth - imageWidth * scale) / 2f;
            float originY = (surfaceHeight - imageHeight * scale) / 2f;
            translateMatrix.setTranslate(originX, originY);
        }
        redraw();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // getScaleFactor is relative to the previous scale event, so post-multiplying
            // accumulates the total zoom about each event's focus point.
            float scale = detector.getScaleFactor();
            pinchMatrix.postScale(scale, scale, detector.getFocusX(), detector.getFocusY());
            redraw();
            return true;
        }
    }

    private class GestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            // Scroll distances are previous minus current position, so negating them moves the
            // photo with the finger; a 10 pixel drag to the right gives distanceX -10 and a +10
            // translation.
            panMatrix.postTranslate(-distanceX, -distanceY);
            redraw();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

    }

    /**
     * Receives sizes in surface pixels from surfaceChanged and scales them to its own laid-out
     * size, then dims everything outside the crop box and outlines the box.
     */
    private static class OverlayView extends View {
        private Paint paint;
        private int imageWidth;
        private int imageHeight;
        private int cropWidth;
        private int cropHeight;
        private int viewWidth;
        private int viewHeight;

        public OverlayView(Context context) {
            super(context);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        public void setImageSize(int width, int height) {
            imageWidth = width;
            imageHeight = height;
        }

        public void setCropSize(int width, int height) {
            cropWidth = width;
            cropHeight = height;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (changed) {
                viewWidth = right - left;
                viewHeight = bottom - top;
            }
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Draws nothing until surfaceChanged has supplied sizes, which also keeps the
            // divisions below away from zero.
            if (imageWidth == 0 || imageHeight == 0 || cropWidth == 0 || cropHeight == 0) {
                return;
            }
            // Maps surface pixels to view pixels; when the overlay matches the surface both scales
            // are 1 and the box is drawn at its crop size.
            float scaleX = (float) viewWidth / imageWidth;
            float scaleY = (float) viewHeight / imageHeight;
            int scaledCropWidth = Math.round(cropWidth * scaleX);
            int scaledCropHeight = Math.round(cropHeight * scaleY);
            int cropLeft = (viewWidth - scaledCropWidth) / 2;
            int cropTop = (viewHeight - scaledCropHeight) / 2;
            int cropRight = cropLeft + scaledCropWidth;
            int cropBottom = cropTop + scaledCropHeight;

            // Four semi-transparent dark strips: full-height strips on the left and right, then
            // top and bottom strips between them, so no area is dimmed twice.
            paint.setColor(0x60000000);
            canvas.drawRect(0, 0, cropLeft, viewHeight, paint);
            canvas.drawRect(cropRight, 0, viewWidth, viewHeight, paint);
            canvas.drawRect(cropLeft, 0, cropRight, cropTop, paint);
            canvas.drawRect(cropLeft, cropBottom, cropRight, viewHeight, paint);

            // A light frame about two pixels thick along the box edges.
            paint.setColor(0x88ffffff);
            canvas.drawRect(cropLeft, cropTop, cropRight + 1, cropTop + 2, paint);
            canvas.drawRect(cropLeft, cropTop + 2, cropLeft + 2, cropBottom - 1, paint);
            canvas.drawRect(cropRight - 1, cropTop, cropRight + 1, cropBottom - 1, paint);
            canvas.drawRect(cropLeft, cropBottom - 1, cropRight + 1, cropBottom + 1, paint);
        }
    }
}
