/*
 * Runs a full-screen camera preview with a square framing guide and a shutter button, then returns
 * the captured JPEG as a file path plus a rotation in the activity result. onStart obtains the
 * camera permission, then startCamera opens a camera, preferring a front-facing one, sets its
 * parameters and stacks the preview and overlay views over a black background. surfaceChanged
 * starts the preview, and onStop tears everything down, so each start rebuilds the views.
 * displayRotation is shared by the preview orientation, the orientation listener and the reported
 * result.
 */
package tv.tok.ui.me;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.util.IoUtils;
import tv.tok.permission.PermissionHelper;

public class ShootPhotoActivity extends BaseActivity
        implements SurfaceHolder.Callback, Camera.PictureCallback {

    private static final String TAG = AppConfig.logTag + ".ShootPhotoActivity";

    /**
     * Camera index passed to Camera.open and getCameraInfo; startCamera sets it to the first
     * front-facing camera, or to 0 if there is none.
     */
    private int cameraId;
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    /**
     * True only between a successful startPreview in surfaceChanged and the next stopPreview; the
     * shutter does nothing while it is false.
     */
    private boolean previewRunning;
    private PreviewLayout previewLayout;
    private ViewfinderOverlay viewfinderOverlay;
    private OrientationEventListener orientationListener;
    /**
     * Degrees last applied with setDisplayOrientation. It also decides whether the preview width
     * and height swap, and it is returned negated with the picture.
     */
    private int displayRotation;

    public ShootPhotoActivity() {
        super(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When BaseActivity's redirectIfNeeded returns true, nothing below runs; onStart and
        // onStop make the same check before touching orientationListener, which is created only
        // past this point.
        if (redirectIfNeeded())
            return;

        // Black background until the camera preview is added
        View v = new View(this);
        v.setBackgroundColor(0xFF000000);
        setContentView(v);

        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (camera != null) {
                    // Pushes a new display orientation to the camera only when the computed value
                    // differs from the last one, not on every sensor callback.
                    int newRotation = computeDisplayRotation(ShootPhotoActivity.this, cameraId);
                    if (newRotation != displayRotation) {
                        displayRotation = newRotation;
                        camera.setDisplayOrientation(newRotation);
                    }
                }
            }
        };
    }

    @SuppressLint("NewApi")
    @Override
    protected void onStart() {
        super.onStart();
        if (redirectIfNeeded())
            return;

        if (!PermissionHelper.hasPermission(this, Manifest.permission.CAMERA)) {
            // A denial finishes the activity. A grant starts the camera from the callback, because
            // this onStart has already returned by then.
            PermissionHelper.requestCameraPermission(this, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    startCamera();
                }

                @Override
                public void onDenied() {
                    finish();
                    Toast.makeText(ShootPhotoActivity.this, R.string.toktv_permission_camera_missing,
                            Toast.LENGTH_LONG).show();
                }
            });
            return;
        }

        startCamera();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (redirectIfNeeded())
            return;
        // Teardown goes in order: stop autofocus, stop the preview, detach the surface, release.
        // Each step's exception is swallowed, so the later steps, release included, still run.
        orientationListener.disable();
        if (this.camera != null) {
            try {
                this.camera.cancelAutoFocus();
            } catch (Throwable ignore) { }
            if (previewRunning) {
                try {
                    this.camera.stopPreview();
                } catch (Throwable ignore) { }
                previewRunning = false;
            }
            try {
                this.camera.setPreviewDisplay(null);
            } catch (Throwable ignore) { }
            try {
                this.camera.release();
            } catch (Throwable ignore) { }
            this.camera = null;
            // The preview and the shutter overlay go with the camera; startCamera adds new ones
            // over the black background view that onCreate set.
            ViewGroup content = findViewById(android.R.id.content);
            // With only the black view present, the count passed is 0 and nothing is removed.
            content.removeViews(1, content.getChildCount() - 1);
        }
    }

    private void startCamera() {
        // Skips all setup while a camera is still open, so only the orientation listener is
        // re-enabled.
        if (this.camera == null) {
            // CAMERA_FACING_BACK equals 0, so this selects camera index 0 unless the loop finds a
            // front-facing camera.
            this.cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            Camera newCam;
            try {
                int numCameras = Camera.getNumberOfCameras();
                for (int i = 0; i < numCameras; i++) {
                    Camera.CameraInfo ci = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, ci);
                    if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        this.cameraId = i;
                        break;
                    }
                }
                newCam = Camera.open(this.cameraId);
                this.camera = newCam;
                // A null result reaches the catch below, which clears the field, shows a toast and
                // finishes the activity before any view is added.
                if (newCam == null)
                    throw new Exception("camera is null");
            } catch (Exception e) {
                Log.e(TAG, "unable to open camera", e);
                this.camera = null;
                Toast.makeText(ShootPhotoActivity.this, "unable to open camera", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            Camera.Parameters params = newCam.getParameters();

            // Read from the parameters object before setParameters; the settings applied below do
            // not touch the preview size.
            Camera.Size previewSize = params.getPreviewSize();
            this.displayRotation = computeDisplayRotation(this, this.cameraId);

            // Each mode is set only if the device lists it; supportsValue treats a null list as
            // unsupported.
            if (supportsValue(params.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            if (supportsValue(params.getSupportedAntibanding(), Camera.Parameters.ANTIBANDING_AUTO))
                params.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
            if (supportsValue(params.getSupportedWhiteBalance(), Camera.Parameters.WHITE_BALANCE_AUTO))
                params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            this.camera.setParameters(params);

            this.camera.setDisplayOrientation(this.displayRotation);

            int width, height;
            // Preview sizes are in sensor orientation, and at 90 or 270 degrees the on-screen
            // preview is portrait, so the sides swap: for example, 1280x720 becomes width 720,
            // height 1280.
            if (this.displayRotation == 90 || this.displayRotation == 270) {
                width = previewSize.height;
                height = previewSize.width;
            } else {
                width = previewSize.width;
                height = previewSize.height;
            }
            int cropFrameSize;
            // The guide is a square at 90% of the shorter side; for 720x1280 that is
            // round(0.9*720) = 648.
            if (width < height)
                cropFrameSize = Math.round(0.90f *width);
            else
                cropFrameSize = Math.round(0.90f * height);

            SurfaceView sv = new SurfaceView(this);
            sv.setKeepScreenOn(true);
            this.surfaceHolder = sv.getHolder();
            // Registering here lets surfaceChanged start the preview once the surface exists.
            this.surfaceHolder.addCallback(this);

            this.viewfinderOverlay = new ViewfinderOverlay(this);
            this.viewfinderOverlay.setFrameSize(cropFrameSize, cropFrameSize);
            this.viewfinderOverlay.setSourceSize(width, height);
            this.previewLayout = new PreviewLayout(this);
            this.previewLayout.setPreviewSize(width, height);
            previewLayout.addView(sv);
            previewLayout.addView(viewfinderOverlay);
            // Added after the black view from onCreate, so it sits at index 1, where onStop starts
            // removing.
            addContentView(this.previewLayout,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // inflate with a non-null root attaches the layout to that FrameLayout and returns it,
            // so the FrameLayout itself becomes the content child that holds the shutter.
            View overlay = getLayoutInflater().inflate(R.layout.toktv_activity_profile_shoot_photo_overlay, new FrameLayout(this));
            ImageView shutterButton = overlay.findViewById(R.id.shutter);
            shutterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    // Ignored until the preview runs. No raw callback is given, and this activity
                    // is the JPEG callback, so the encoded image arrives in onPictureTaken.
                    if (camera != null && previewRunning) {
                        try {
                            camera.takePicture(new Camera.ShutterCallback() {
                                @Override
                                public void onShutter() {
                                }
                            }, null, ShootPhotoActivity.this);
                        } catch (Throwable e) {
                            Log.e(TAG, "unable to take picture", e);
                            Toast.makeText(ShootPhotoActivity.this, R.string.toktv_toast_general_error,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Runs on every start, including when the camera was already open; onStop disables it
        // again.
        orientationListener.enable();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // camera.startPreview() called in surfaceChanged()
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (this.camera != null) {
            try {
                // Runs on each surface change, re-attaching the holder and restarting the preview;
                // a failure leaves previewRunning unchanged.
                this.camera.setPreviewDisplay(this.surfaceHolder);
                this.camera.startPreview();
                this.previewRunning = true;
            } catch (Exception e) {
                // ignored: the preview stays stopped
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Mirrors the first part of onStop's teardown but keeps the camera open, so a later
        // surface can restart the preview.
        if (this.camera != null) {
            if (this.previewRunning) {
                try {
                    this.camera.stopPreview();
                } catch (Throwable ignore) { }
                this.previewRunning = false;
            }
            try {
                this.camera.setPreviewDisplay(null);
            } catch (Throwable ignore) { }
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // A fixed name in internal storage, overwritten by each capture; the caller gets its
        // absolute path in the result.
        File outputFile = new File(getFilesDir(), ".toktv_shootphotoactivity_result.bin");
        ByteArrayInputStream bais = null;
        FileOutputStream fos = null;
        try {
            bais = new ByteArrayInputStream(data);
            fos = new FileOutputStream(outputFile);

            IoUtils.copy(bais, fos);
        } catch (Exception e) {
            Log.e(TAG, "unable to save file " + outputFile.getAbsolutePath(), e);
            Toast.makeText(this, R.string.toktv_toast_general_error,
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        } finally {
            // Both streams are closed whether or not the copy succeeded; on failure the activity
            // finishes without setResult, so the caller sees RESULT_CANCELED.
            IoUtils.closeQuietly(fos);
            IoUtils.closeQuietly(bais);
        }

        Intent result = new Intent();
        result.putExtra("picture.path", outputFile.getAbsolutePath());
        // Passed negated, so a 90-degree display orientation is reported as -90.
        result.putExtra("picture.rotation", -displayRotation);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    private static int computeDisplayRotation(Activity activity, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = 0;
        // Maps the display's rotation constant to degrees; any other value leaves 0.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                rotation = 0;
                break;
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For a front camera, the sensor angle is added and the result complemented to account
            // for the mirrored preview; for example, orientation 270 at display 90 gives
            // (270+90)%360 = 0, then (360-0)%360 = 0.
            result = (info.orientation + rotation) % 360;
            result = (360 - result) % 360;
        } else {
            // For a back camera, the display angle is subtracted, and the +360 keeps the result
            // non-negative; for example, orientation 90 at display 0 gives 90.
            result = (info.orientation - rotation + 360) % 360;
        }
        return result;
    }

    private static boolean supportsValue(List<String> list, String value) {
        return (list != null) && (list.contains(value));
    }

    /**
     * Dims everything outside a centred rectangle and outlines it. Sizes are given in preview
     * pixels and scaled to the view size recorded in onLayout, so both setters must run before the
     * first draw.
     */
    private static class ViewfinderOverlay extends View {
        private int sourceWidth, sourceHeight;
        private int frameWidth, frameHeight;
        private int viewWidth, viewHeight;
        private Paint dimPaint;

        public ViewfinderOverlay(Context context) {
            super(context);

            this.dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        public void setSourceSize(int width, int height) {
            sourceWidth = width;
            sourceHeight = height;
        }

        public void setFrameSize(int frameWidth, int frameHeight) {
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            if (changed) {
                this.viewWidth = r - l;
                this.viewHeight = b - t;
            }
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Example: source 720x1280 in a 1080x1920 view scales by 1.5, so a 648 frame becomes
            // 972, with left (1080-972)/2 = 54 and top (1920-972)/2 = 474.
            float scaleX = (float) this.viewWidth / this.sourceWidth;
            float scaleY = (float) this.viewHeight / this.sourceHeight;
            int rectWidth = Math.round(this.frameWidth * scaleX);
            int rectHeight = Math.round(this.frameHeight * scaleY);
            int rectLeft = (this.viewWidth - rectWidth) / 2;
            int rectTop = (this.viewHeight - rectHeight) / 2;
            int rectRight = rectLeft + rectWidth;
            int rectBottom = rectTop + rectHeight;

            dimPaint.setColor(0x60000000);
            // Four bands tile the area outside the rectangle without overlapping: full-height
            // strips on the left and right, then top and bottom pieces between them.
            canvas.drawRect(0, 0, rectLeft, this.viewHeight, dimPaint);
            canvas.drawRect(rectRight, 0, this.viewWidth, this.viewHeight, dimPaint);
            canvas.drawRect(rectLeft, 0, rectRight, rectTop, dimPaint);
            canvas.drawRect(rectLeft, rectBottom, rectRight, this.viewHeight, dimPaint);
            dimPaint.setColor(0x88FFFFFF);
            // A translucent white border about 2 pixels wide, drawn as four thin rectangles along
            // the edges.
            canvas.drawRect(rectLeft, rectTop, rectRight + 1, rectTop + 2, dimPaint);
            canvas.drawRect(rectLeft, rectTop + 2, rectLeft + 2, rectBottom - 1, dimPaint);
            canvas.drawRect(rectRight - 1, rectTop, rectRight + 1, rectBottom - 1, dimPaint);
            canvas.drawRect(rectLeft, rectBottom - 1, rectRight + 1, rectBottom + 1, dimPaint);
        }
    }

    /**
     * Fits each child into the largest rectangle with the preview's aspect ratio, centred, leaving
     * bars along the other axis; setPreviewSize must be called before layout.
     */
    private static class PreviewLayout extends ViewGroup {
        private int previewWidth, previewHeight;

        public PreviewLayout(Context context) {
            super(context);
        }

        public void setPreviewSize(int width, int height) {
            this.previewWidth = width;
            this.previewHeight = height;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Lays out children again only when the bounds change; every child gets the same
            // rectangle, so the overlay lines up with the preview.
            if (changed && getChildCount() > 0) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    int width = right - left;
                    int height = bottom - top;
                    float scaleX = width /((float) this.previewWidth);
                    float scaleY = height / ((float) this.previewHeight);
                    // Example: a 1080x2200 layout and a 720x1280 preview give scales 1.5 and
                    // 1.71875; the smaller one, 1.5, yields 1080x1920 with childTop 140.
                    float scale = Math.min(scaleX, scaleY);
                    int childWidth = (int) Math.floor(this.previewWidth * scale);
                    int childHeight = (int) Math.floor(this.previewHeight * scale);
                    int childLeft = (width - childWidth) / 2;
                    int childTop = (height - childHeight) / 2;
                    child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
                }
            }
        }
    }

}
