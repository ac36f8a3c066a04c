/*
 * Runs a timed group photo with the front camera. onCreate reads its parameters from saved state
 * or intent extras and crops a background picture to the screen's aspect ratio. onStart asks for
 * camera permission; once it is granted, openCamera configures the camera, adds a preview surface
 * and an overlay, and schedules a three-two-one countdown. At the end of the countdown
 * PictureTakerListener takes a picture, with this activity as the JPEG callback. onPictureTaken
 * then crops the picture to 480x640, may offer to save it as the user's avatar, and uploads it
 * before opening SummaryActivity. The camera field and the previewStarted and stopped flags are
 * shared with the inner classes and the listener, and onStop releases the camera and finishes the
 * activity.
 */
package tv.tok.ui.groupphoto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.util.Clock;
import tv.tok.util.IntentLauncher;
import tv.tok.util.IoUtils;
import tv.tok.util.PictureUploader;
import tv.tok.util.RandomStrings;
import tv.tok.util.StringUtils;
import tv.tok.session.UserSession;
import tv.tok.util.BitmapLoader;
import tv.tok.permission.PermissionHelper;
import tv.tok.sound.SoundPlayer;
import tv.tok.user.User;
import tv.tok.user.UserManager;

public class GroupPhotoActivity extends BaseActivity implements Camera.PictureCallback {
    /**
     * Package-visible so that PictureTakerListener logs under the same tag.
     */
    final static String LOG_TAG = AppConfig.packageName + ".GroupPhotoActivity";

    /**
     * Holds one SurfaceView that is scaled to cover the whole container while keeping the
     * preview's aspect ratio. The view is centred, so any overflow is cut off equally on both
     * sides. Its SurfaceHolder callbacks start and stop the preview through the activity's camera
     * and previewStarted fields.
     */
    public class PreviewSurface extends ViewGroup implements SurfaceHolder.Callback {
        private SurfaceView surfaceView;
        private SurfaceHolder holder;

        private int surfaceWidth, surfaceHeight;

        final GroupPhotoActivity activity = GroupPhotoActivity.this;

        public PreviewSurface(Context context) {
            super(context);
            setupSurface(context);
        }

        private void setupSurface(Context context) {
            surfaceView = new SurfaceView(context);
            holder = surfaceView.getHolder();
            holder.addCallback(this);

            addView(surfaceView);
            // Until surfaceCreated computes the real size, the surface is laid out as a 100x100
            // square in the centre.
            surfaceWidth = 100;
            surfaceHeight = 100;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            final int w = r - l;
            final int h = b - t;

            // Offsets go negative when the surface is larger than the container. For example, a
            // container 1080 wide holding a surface 1440 wide gives surfaceX = -180, which hides
            // 180 px on each side.
            final int surfaceX = (w - surfaceWidth) / 2;
            final int surfaceY = (h - surfaceHeight) / 2;
            surfaceView.layout(surfaceX, surfaceY, surfaceX + surfaceWidth, surfaceY + surfaceHeight);
        }

        public void surfaceCreated(SurfaceHolder holder) {
            final int width = getWidth();
            final int height = getHeight();

            // Taking the larger of the two scales gives a centre-crop fit. With a 1080x1920 view
            // and a 480x640 preview, the scales are 2.25 and 3.0, so the surface becomes
            // 1440x1920. previewWidth and previewHeight were already swapped by openCamera for 90
            // and 270 degree rotations.
            final float scale = Math.max((float) width / previewWidth, (float) height / previewHeight);

            surfaceWidth = Math.round(previewWidth * scale);
            surfaceHeight = Math.round(previewHeight * scale);

            // requestLayout makes onLayout run again, so the surface is re-centred with its new
            // size.
            invalidate();
            requestLayout();
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // The preview starts at most once per surface. If it fails, the error is logged and the
            // preview stays off, while previewStarted remains false.
            if (camera != null && !previewStarted) {
                try {
                    activity.camera.setPreviewDisplay(this.holder);
                    activity.camera.startPreview();
                    previewStarted = true;
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "unable to start the camera preview", ex);
                }
            }
        }

        /**
         * Stops the preview and detaches the display from the dying surface, ignoring any errors.
         * previewStarted is reset so that a later surface can start the preview again.
         */
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (camera != null) {
                if (previewStarted) {
                    try {
                        activity.camera.stopPreview();
                    } catch (Throwable t) {}

                    previewStarted = false;
                }

                try {
                    activity.camera.setPreviewDisplay(null);
                } catch (Throwable t) {}
            }
        }
    }

    /**
     * Animation listener for one countdown digit. It shows the digit when its animation starts and
     * hides it when the animation ends. It then either starts the next animation on the next digit
     * or, when it has no next step, notifies its CountdownListener.
     */
    private class CountdownStep implements Animation.AnimationListener {
        private Animation animation;
        private View view, nextView;
        private CountdownListener listener;

        private CountdownStep(View view, Animation animation, View nextView) {
            this.animation = animation;
            this.view = view;
            this.nextView = nextView;
        }

        private void setListener(CountdownListener l) {
            this.listener = l;
        }

        public void onAnimationEnd(Animation animation) {
            view.setVisibility(View.GONE);

            final Animation anim = this.animation;
            final View v = this.nextView;

            // The last step is built with a null animation and a null view, so it always reaches
            // the listener branch.
            if (anim != null && v != null) {
                v.startAnimation(anim);
            } else {
                CountdownListener listener = this.listener;

                if (listener != null) {
                    listener.onCountdownFinished();
                }
            }
        }

        public void onAnimationRepeat(Animation animation) {}

        public void onAnimationStart(Animation animation) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Package-private so that PictureTakerListener in the same package can implement it.
     */
    interface CountdownListener {
        void onCountdownFinished();
    }

    /**
     * Background picture shown behind the preview. It is created in onCreate and recycled in
     * onDestroy.
     */
    private Bitmap croppedBitmap;

    private String id;
    private String serverUrl;
    private String title;
    private String shareTextDefault, shareTextFacebook, shareTextTwitter, shareTextInstagram, shareTextWechat;
    /**
     * Generated once in onCreate and passed to every upload request from this activity.
     */
    private String requestNonce;

    private PreviewSurface previewSurface;
    private ImageView overlayImage;
    private ViewGroup previewContainer;

    /**
     * Package-visible because PictureTakerListener reads it. It is null until openCamera succeeds
     * and is set back to null when onStop releases the camera.
     */
    Camera camera;
    private int cameraId;
    private OrientationEventListener orientationListener;
    /**
     * Rotation in degrees (0, 90, 180 or 270) from getCameraDisplayRotation. It sets the preview
     * orientation, chooses the target size shape in chooseBestSize, and, negated, rotates the
     * decoded picture.
     */
    private int displayRotation;
    /**
     * Preview size in display orientation: width and height are swapped when displayRotation is 90
     * or 270.
     */
    private int previewWidth, previewHeight;

    private User user;

    /**
     * True from a successful startPreview until surfaceDestroyed or onStop stops the preview.
     */
    private boolean previewStarted;

    /**
     * Reset in onCreate and set by openCamera, so that repeated openCamera calls schedule only one
     * countdown.
     */
    private boolean countdownStarted;

    /**
     * Set false in onStart and true in onStop. Delayed work (the countdown and the picture
     * trigger) checks it and does nothing once the activity has stopped.
     */
    boolean stopped;

    private ProgressBar progressBar;
    boolean shutterSoundDisabled;

    public GroupPhotoActivity() {
        super(R.layout.toktv_activity_group_photo);
    }

    /**
     * Chains three fade animations. The end of three's animation starts two's, the end of two's
     * starts one's, and the end of one's fires PictureTakerListener. Each step needs its own
     * Animation object because every object carries one listener.
     */
    private void startCountdown() {
        // This runs from a Handler post 4 seconds after openCamera, so the activity may already
        // have stopped by then.
        if (stopped) {
            return;
        }

        final View three = findViewById(R.id.toktv_number_three);
        final View two = findViewById(R.id.toktv_number_two);
        final View one = findViewById(R.id.toktv_number_one);

        final Animation threeAnimEnd = AnimationUtils.loadAnimation(this, R.anim.toktv_group_photo_number_fade_out);
        final Animation twoAnimStart = AnimationUtils.loadAnimation(this, R.anim.toktv_group_photo_number_fade_out);
        final Animation twoAnimEnd = AnimationUtils.loadAnimation(this, R.anim.toktv_group_photo_number_fade_out);
        // oneAnimStart and twoAnimEnd are the same object. Its listener, oneStep, is set below and
        // ends the chain.
        final Animation oneAnimStart = twoAnimEnd;

        final CountdownStep threeStep = new CountdownStep(three, twoAnimStart, two);
        final CountdownStep twoStep = new CountdownStep(two, oneAnimStart, one);
        final CountdownStep oneStep = new CountdownStep(one, null, null);

        oneStep.setListener(new PictureTakerListener(this));

        threeAnimEnd.setAnimationListener(threeStep);
        twoAnimStart.setAnimationListener(twoStep);
        twoAnimEnd.setAnimationListener(oneStep);

        // onStop stops the countdown sound with the same id, 1, if the activity stops
        // mid-countdown.
        SoundPlayer.play(this, 1, R.raw.toktv_countdown);

        three.startAnimation(threeAnimEnd);
    }

    /**
     * Centre-crops the bitmap to a side x side square and sends it to UserManager.updateAvatar as
     * a quality-100 JPEG. If side were 200, a 480x640 picture would scale by max(0.4167, 0.3125) =
     * 0.4167 to 200x266.7, and crossedOffY = 33.3 trims about 33 px from the top and bottom. The
     * input bitmap is not recycled, because the upload uses it next. Any failure during conversion
     * is logged and no update is sent.
     */
    private void saveAsAvatar(User user, Bitmap bitmap) {
        final byte[] pictureBytes;
        try {
            final float origWidth = bitmap.getWidth();
            final float origHeight = bitmap.getHeight();

            final int side = getResources().getInteger(R.integer.toktv_profile_picture_side);
            final float scale = Math.max(side / origWidth, side / origHeight);

            final float crossedOffX = (origWidth * scale - side) / 2.0f;
            final float crossedOffY = (origHeight * scale - side) / 2.0f;

            final Matrix matrix = new Matrix();

            matrix.postScale(scale, scale);
            matrix.postTranslate(-crossedOffX, -crossedOffY);

            final Paint paint = new Paint();
            paint.setColor(Color.TRANSPARENT);

            final Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);

            final Canvas canvas = new Canvas(output);
            canvas.drawRect(0.0f, 0.0f, side, side, paint);
            canvas.drawBitmap(bitmap, matrix, null);

            final ByteArrayOutputStream o = new ByteArrayOutputStream();
            output.compress(Bitmap.CompressFormat.JPEG, 100, o);
            IoUtils.closeQuietly(o);
            output.recycle();

            // ByteArrayOutputStream keeps its bytes after close, so reading them here still works.
            pictureBytes = o.toByteArray();
        } catch (Throwable e) {
            Log.e(LOG_TAG, "unexpected error while converting picture to avatar", e);
            return;
        }

        UserManager.updateAvatar(this, user.getId(), user.getToken(), user.getSecret(), pictureBytes, null);
    }

    /**
     * Uploads the picture on a background thread, then opens SummaryActivity with the returned
     * URLs. The bitmap is owned by the task from here on: it is recycled in onCancelled or
     * onPostExecute, so callers must finish any other use of it before calling this method.
     */
    @SuppressLint("StaticFieldLeak")
    private void uploadGroupPhoto(final Bitmap bitmap, final String serverUrl,
                                         final String id, final User user,
                                         final String requestNonce, final String title) {

        final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            protected void onPreExecute() {
                super.onPreExecute();

                progressBar.setVisibility(View.VISIBLE);
            }

            protected String doInBackground(Void... args) {
                final ByteArrayOutputStream bo = new ByteArrayOutputStream();

                try {
                    // The upload uses JPEG quality 80; the avatar uses 100.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bo);
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "unable to compress picture in JPEG format", ex);
                    return null;
                } finally {
                    IoUtils.closeQuietly(bo);
                }

                final Properties p = new Properties();
                p.put("id", id);

                // The user field is left out when no one is logged in.
                if (user != null) {
                    p.put("user", user.getUsername());
                }

                p.put("version", "v2");
                p.put("upload", "Upload");

                final String contentType = "image/jpeg";
                final byte[] contents = bo.toByteArray();
                final String response;

                try {
                    response = PictureUploader.upload(serverUrl, p, requestNonce, contentType, contents);
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "unable to upload picture data", ex);
                    return null;
                }

                // A null result means that compression or the upload failed. onPostExecute shows a
                // toast for it and finishes.
                return response;
            }

            protected void onCancelled() {
                super.onCancelled();
                bitmap.recycle();
            }

            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                // The overlay may still show the picture; it lets go of it before it is recycled.
                if (overlayImage != null) {
                    overlayImage.setImageDrawable(null);
                }
                bitmap.recycle();

                progressBar.setVisibility(ProgressBar.INVISIBLE);

                if (s == null) {
                    Toast.makeText(GroupPhotoActivity.this, R.string.toktv_group_photo_server_unreachable, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                final String imageUrl, messageUrl;
                try {
                    final JSONObject r = new JSONObject(s);
                    // getString throws JSONException when groupPhotoURL is missing, which is
                    // handled like an unreachable server. messageURL is optional and becomes null
                    // when absent.
                    imageUrl = r.getString("groupPhotoURL");
                    messageUrl = r.optString("messageURL", null);

                } catch (JSONException e) {
                    Toast.makeText(GroupPhotoActivity.this,
                            R.string.toktv_group_photo_server_unreachable, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                final Intent intent = new Intent(GroupPhotoActivity.this, SummaryActivity.class);
                intent.putExtra("image_url", imageUrl);

                // An empty messageURL is treated the same as a missing one, so no extra is added.
                if (messageUrl != null && messageUrl.length() > 0) {
                    intent.putExtra("message_url", messageUrl);
                }

                intent.putExtra("title", title);
                intent.putExtra("shareText_default", shareTextDefault);
                intent.putExtra("shareText_facebook", shareTextFacebook);
                intent.putExtra("shareText_twitter", shareTextTwitter);
                intent.putExtra("shareText_instagram", shareTextInstagram);
                intent.putExtra("shareText_wechat", shareTextWechat);

                // The activity finishes right after launching the summary, so back navigation does
                // not return to the capture screen.
                IntentLauncher.launch(GroupPhotoActivity.this, intent);
                finish();
            }
        };

        task.execute();
    }

    /**
     * Picks the first front-facing camera, or camera 0 if there is none, then opens and configures
     * it. If opening fails, it shows a toast and finishes before adding any views. A new preview
     * surface and overlay are added on every call, even when the camera is already open; onStop
     * removes them and nulls the fields.
     */
    private void openCamera() {
        if (camera == null) {
            cameraId = 0;

            try {
                final int n = Camera.getNumberOfCameras();
                for (int i = 0; i < n; i++) {
                    final Camera.CameraInfo ci = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, ci);

                    if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        cameraId = i;
                        break;
                    }
                }

                camera = Camera.open(cameraId);
                if (camera == null) {
                    throw new Exception("camera is null");
                }

            } catch (Exception e) {
                Log.e(LOG_TAG, "unable to open camera", e);
                Toast.makeText(this, "unable to open camera", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // Shutter sound can only be turned off on API 17 and later, and only when the camera
            // reports it can; failures here are printed and ignored.
            shutterSoundDisabled = false;
            try {
                final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, cameraInfo);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && cameraInfo.canDisableShutterSound) {
                    camera.enableShutterSound(false);
                    shutterSoundDisabled = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The rotation is computed before the sizes are chosen because chooseBestSize uses it
            // to pick a portrait or landscape target.
            displayRotation = getCameraDisplayRotation(this, cameraId);
            final Camera.Parameters parameters = camera.getParameters();
            final Camera.Size previewSize = chooseBestSize(parameters.getSupportedPreviewSizes(),
                    parameters.getPreviewSize(), displayRotation);

            final Camera.Size pictureSize = chooseBestSize(parameters.getSupportedPictureSizes(),
                    parameters.getPictureSize(), displayRotation);

            parameters.setPreviewSize(previewSize.width, previewSize.height);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);

            // Each optional mode is set only if the device lists it as supported.
            if (listContains(parameters.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            if (listContains(parameters.getSupportedAntibanding(), Camera.Parameters.ANTIBANDING_AUTO)) {
                parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
            }

            if (listContains(parameters.getSupportedWhiteBalance(), Camera.Parameters.WHITE_BALANCE_AUTO)) {
                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            }

            // If the device rejects the parameters, the error is printed and the camera keeps its
            // previous settings.
            try {
                camera.setParameters(parameters);
            } catch (Throwable t) {
                t.printStackTrace();
            }

            camera.setDisplayOrientation(this.displayRotation);

            // Camera sizes are given in sensor orientation. At 90 or 270 degrees the preview
            // appears rotated, so width and height are swapped for layout.
            if (displayRotation == 90 || displayRotation == 270) {
                this.previewWidth = previewSize.height;
                this.previewHeight = previewSize.width;
            } else {
                this.previewWidth = previewSize.width;
                this.previewHeight = previewSize.height;
            }
        }

        this.previewSurface = new PreviewSurface(this);
        this.overlayImage = new ImageView(this);
        this.overlayImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.overlayImage.setVisibility(View.GONE);

        previewContainer.addView(this.previewSurface);
        previewContainer.addView(this.overlayImage);

        // The countdown starts 4 seconds after the camera opens.
        if (!countdownStarted) {
            countdownStarted = true;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    startCountdown();
                }
            }, 4000L);
        }
    }

    /**
     * Returns the clockwise display orientation for this camera given the current screen rotation.
     * Front camera with sensor orientation 270 and screen rotation 0: (360 - 270) % 360 = 90. Back
     * camera with orientation 90 and screen rotation 90: (90 - 90 + 360) % 360 = 0.
     */
    private static int getCameraDisplayRotation(Activity activity, int cameraId) {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        final int degrees;

        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: degrees = 0; break;
        }

        final int result;

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (360 - (info.orientation + degrees) % 360) % 360;  // compensate the mirror
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }

        return result;
    }

    /**
     * Chooses the supported size whose aspect ratio is closest to 480:640 (when rotation is 0 or
     * 180) or 640:480 (when it is 90 or 270). Ties are broken by area closest to 307200. With
     * fewer than two supported sizes, the default is kept. At rotation 90, given 1280x720 (ratio
     * 1.778) and 640x480 (ratio 1.333), 640x480 wins with a ratio difference of 0.
     */
    private static Camera.Size chooseBestSize(List<Camera.Size> supportedSizes, Camera.Size defaultSize, int displayRotation) {
        final Camera.Size result;

        if (supportedSizes == null || supportedSizes.size() < 2) {
            result = defaultSize;
        } else {
            boolean upright = (displayRotation % 180) == 0;
            int wantedRatioWidth = upright ? 480 : 640;
            int wantedRatioHeight = upright ? 640 : 480;

            float closestRatioDiff, cRatioDiff;
            int closestOptimalDiff, cOptimalDiff;
            Camera.Size closestSize, cSize;

            closestSize = supportedSizes.get(0);

            float wantedRatio = (float) wantedRatioWidth / wantedRatioHeight;
            float foundRatio = (float) closestSize.width / closestSize.height;

            closestRatioDiff = Math.abs(wantedRatio - foundRatio);
            closestOptimalDiff = Math.abs(wantedRatioWidth * wantedRatioHeight - (closestSize.width * closestSize.height));

            for (int i = 1; i < supportedSizes.size(); i++) {
                cSize = supportedSizes.get(i);

                foundRatio = (float) cSize.width / cSize.height;

                cRatioDiff = Math.abs(wantedRatio - foundRatio);
                cOptimalDiff = Math.abs(wantedRatioWidth * wantedRatioHeight - (cSize.width * cSize.height));

                // Only a strictly better ratio, or an equal ratio with a strictly closer area,
                // replaces the current pick, so the earliest candidate wins a full tie.
                if (cRatioDiff < closestRatioDiff ||
                        (cRatioDiff == closestRatioDiff && cOptimalDiff < closestOptimalDiff)) {

                    closestRatioDiff = cRatioDiff;
                    closestOptimalDiff = cOptimalDiff;
                    closestSize = cSize;
                }
            }

            result = closestSize;
        }

        return result;
    }

    /**
     * Camera.Parameters list getters can return null when a feature is unsupported, so null counts
     * as not containing the item.
     */
    private static boolean listContains(List<String> list, String item) {
        return (list != null) && list.contains(item);
    }

    /**
     * Decodes the JPEG bytes and rotates the result by the given number of degrees. On
     * OutOfMemoryError it runs a GC and tries again, and the second error is rethrown, so there
     * are at most two attempts. A null from the decoder is returned as is.
     */
    private Bitmap decodeRotated(byte[] bytes, int orientation) {
        int retries = 0;

        while (true) {
            try {
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                if (orientation != 0 && bitmap != null) {
                    Bitmap rotated = rotateBitmap(bitmap, orientation);
                    // createBitmap can return its source unchanged, so the source is recycled only
                    // when a new bitmap was made.
                    if (rotated != bitmap) {
                        bitmap.recycle();
                    }
                    bitmap = rotated;
                }

                return bitmap;
            } catch (OutOfMemoryError err) {
                System.gc();

                if (++retries >= 2) {
                    throw err;
                }
            }
        }
    }

    /**
     * Rotates around the centre. Because createBitmap sizes the output to the rotated bounds, a 90
     * degree turn swaps width and height.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        final Matrix matrix = new Matrix();
        matrix.postRotate(rotation, width / 2.0f, height / 2.0f);

        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Passing null to super means the framework restores none of its own saved state. Only the
     * fields below are read back from the bundle.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);

        // The keys here match the ones written by onSaveInstanceState. The intent extras use the
        // same names.
        if (savedInstanceState != null) {
            id = savedInstanceState.getString("id");
            serverUrl = savedInstanceState.getString("serverURL");
            title = savedInstanceState.getString("title");
            shareTextDefault = savedInstanceState.getString("shareText_default");
            shareTextFacebook = savedInstanceState.getString("shareText_facebook");
            shareTextTwitter = savedInstanceState.getString("shareText_twitter");
            shareTextInstagram = savedInstanceState.getString("shareText_instagram");
            shareTextWechat = savedInstanceState.getString("shareText_wechat");

        } else {
            id = getIntent().getStringExtra("id");
            serverUrl = getIntent().getStringExtra("serverURL");
            title = getIntent().getStringExtra("title");
            shareTextDefault = getIntent().getStringExtra("shareText_default");
            shareTextFacebook = getIntent().getStringExtra("shareText_facebook");
            shareTextTwitter = getIntent().getStringExtra("shareText_twitter");
            shareTextInstagram = getIntent().getStringExtra("shareText_instagram");
            shareTextWechat = getIntent().getStringExtra("shareText_wechat");
        }

        // When redirectIfNeeded returns true, setup stops here, leaving the views and
        // orientationListener unset. onStart and onStop also check it before touching them.
        if (redirectIfNeeded()) {
            return;
        }

        final Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);

        int width = size.x;
        int height = size.y;

        final int maxDimension = Math.max(width, height);
        // The background is loaded at half the screen's longer side.
        final Bitmap bitmap = BitmapLoader.loadGroupPhoto(this, maxDimension / 2);
        if (bitmap != null) {
            final int origWidth = bitmap.getWidth();
            final int origHeight = bitmap.getHeight();

            // The picture is used as is when its aspect ratio is within 0.2 of the screen's;
            // otherwise its centre is cropped. With a 1080x1920 screen (0.5625) and a 960x960
            // picture (1.0), newWidth = round(960 × 0.5625) = 540 and offX = 210, giving a 540x960
            // crop. The clamps below keep the rectangle inside the source.
            if (Math.abs((float) width / height - (float) origWidth / origHeight) < 0.2f) {
                croppedBitmap = bitmap;
            } else {
                /* crop to match the screen aspect ratio */

                final float wantedRatio = (float) width / height;
                final float currentRatio = (float) origWidth / origHeight;

                final int newWidth, newHeight;

                if (wantedRatio > currentRatio) {
                    newHeight = Math.round(origWidth / wantedRatio);
                    newWidth = origWidth;
                } else {
                    newWidth = Math.round(origHeight * wantedRatio);
                    newHeight = origHeight;
                }

                int offX = (origWidth - newWidth) / 2;
                int offY = (origHeight - newHeight) / 2;

                if (offX < 0) {
                    offX = 0;
                }

                if (offY < 0) {
                    offY = 0;
                }

                if (newWidth > origWidth - offX) {
                    width = origWidth - offX;
                } else {
                    width = newWidth;
                }

                if (newHeight > origHeight - offY) {
                    height = origHeight - offY;
                } else {
                    height = newHeight;
                }

                croppedBitmap = Bitmap.createBitmap(bitmap, offX, offY, width, height);

                // createBitmap can return the source itself when the rectangle covers all of it,
                // and recycling it then would break croppedBitmap.
                if (croppedBitmap != bitmap) {
                    bitmap.recycle();
                }
            }
        }

        requestNonce = RandomStrings.generate(10);
        user = UserSession.isLoggedIn() ? UserSession.getCurrentUser() : null;

        progressBar = findViewById(R.id.toktv_progressbar);

        final ImageView bgImage = findViewById(R.id.toktv_groupphoto_bg);

        if (croppedBitmap != null) {
            bgImage.setImageBitmap(croppedBitmap);
        }

        final TextView dateLabel = findViewById(R.id.toktv_date);
        final TextView timeLabel = findViewById(R.id.toktv_time);
        final TextView nameLabel = findViewById(R.id.toktv_name);

        final Date now = Clock.now();

        dateLabel.setText(DateFormat.format("EEEE d MMMM", now).toString().toLowerCase(Locale.getDefault()));

        if (DateFormat.is24HourFormat(this)) {
            timeLabel.setText(DateFormat.format("k:mm", now));
        } else {
            timeLabel.setText(DateFormat.format("h:mm a", now));
        }

        nameLabel.setText(StringUtils.nullToEmpty(user != null ? user.getName() : null));

        previewContainer = findViewById(R.id.toktv_preview_container);

        // On every orientation event, recomputes the rotation from the current display rotation
        // and updates the camera only when the value changes. The listener is enabled in onStart
        // and disabled in onStop.
        orientationListener = new OrientationEventListener(this) {
            public void onOrientationChanged(int orientation) {
                if (camera != null) {
                    final int newRotation = getCameraDisplayRotation(GroupPhotoActivity.this, cameraId);

                    if (newRotation != displayRotation) {
                        displayRotation = newRotation;
                        camera.setDisplayOrientation(newRotation);
                    }
                }
            }
        };

        countdownStarted = false;
    }

    /**
     * The background bitmap is recycled only here, after the views that show it are gone.
     */
    protected void onDestroy() {
        super.onDestroy();

        if (croppedBitmap != null) {
            croppedBitmap.recycle();
            croppedBitmap = null;
        }
    }

    /**
     * Receives the JPEG bytes from takePicture. Decoding rotates by the negated display rotation,
     * so a displayRotation of 90 turns the picture by -90 degrees. A null or empty bitmap shows an
     * error toast and finishes the activity.
     */
    public void onPictureTaken(byte[] bytes, Camera camera) {
        final Bitmap bitmap = decodeRotated(bytes, -displayRotation);

        if (bitmap == null) {
            Toast.makeText(GroupPhotoActivity.this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        if (width <= 0 || height <= 0) {
            Toast.makeText(GroupPhotoActivity.this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        final Bitmap picture;

        // Any other size is centre-cropped to 3:4 and drawn into a new 480x640 bitmap. For
        // 720x1280 (ratio 0.5625 < 0.75), newHeight = round(720 / 0.75) = 960 and offY = 160, so
        // rows 160 to 1120 are scaled down by 2/3. For 1280x960, newWidth = 720 and offX = 280.
        if (width == 480 && height == 640) {
            picture = bitmap;

        } else {
            /* crop to a 3:4 aspect ratio and scale to 480x640 */

            final float wantedRatio = 3.0f / 4.0f;
            final float currentRatio = (float) width / height;

            final int newWidth, newHeight;

            if (currentRatio < wantedRatio) {
                newHeight = Math.round(width / wantedRatio);
                newWidth = width;
            } else {
                newWidth = Math.round(height * wantedRatio);
                newHeight = height;
            }

            final int offX = (width - newWidth) / 2;
            final int offY = (height - newHeight) / 2;

            picture = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);

            final Canvas canvas = new Canvas(picture);
            final Rect src = new Rect(offX, offY, offX + newWidth, offY + newHeight);
            final Rect dst = new Rect(0, 0, 480, 640);

            canvas.drawBitmap(bitmap, src, dst, null);
            // Only the intermediate bitmap is recycled here; picture is a new bitmap that the
            // overlay and upload use.
            bitmap.recycle();
        }

        // Any failure while stopping the preview is printed and ignored, and the overlay below
        // still shows the picture.
        try {
            camera.stopPreview();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // The overlay shows the frozen picture in place of the preview. onPostExecute clears it
        // before recycling the bitmap.
        overlayImage.setImageBitmap(picture);
        overlayImage.setVisibility(View.VISIBLE);
        previewSurface.setVisibility(View.GONE);

        // The avatar offer appears only for a logged-in user with neither an avatar URL nor a
        // picture URL. It is skipped when the toktv_profile_avatar string equals either of the two
        // checked values, or when the don't-ask-again preference is set.
        if (user != null && user.getAvatarUrl() == null && user.getPictureUrl() == null) {
            final String language = getString(R.string.toktv_profile_avatar);

            if (!"ro".equals(language) && !"h".equals(language)) {
                final SharedPreferences p = AppConfig.getPreferences(this);

                if (!p.getBoolean("groupphoto.useasavatar.dontaskagain", false)) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.toktv_usegroupphotoasavatar_confirm);

                    builder.setPositiveButton(R.string.toktv_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // saveAsAvatar reads the picture synchronously here, before the upload
                            // task takes ownership of it and later recycles it.
                            saveAsAvatar(user, picture);
                            uploadGroupPhoto(picture, serverUrl, id, user, requestNonce, title);
                        }
                    });

                    builder.setNegativeButton(R.string.toktv_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            uploadGroupPhoto(picture, serverUrl, id, user, requestNonce, title);
                        }
                    });

                    builder.setNeutralButton(R.string.toktv_dontaskagain, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            final SharedPreferences.Editor editor = p.edit();
                            editor.putBoolean("groupphoto.useasavatar.dontaskagain", true);
                            editor.apply();

                            uploadGroupPhoto(picture, serverUrl, id, user, requestNonce, title);
                        }
                    });

                    // The dialog cannot be cancelled, so exactly one of the three buttons runs and
                    // each one uploads. The return skips the direct upload below, so the picture
                    // is uploaded only once.
                    builder.setCancelable(false);
                    builder.show();
                    return;
                }
            }
        }

        uploadGroupPhoto(picture, serverUrl, id, user, requestNonce, title);
    }

    /**
     * Nothing is saved when id is null, so a recreated activity then reads null for every field.
     */
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        if (id != null) {
            outState.putString("id", id);
            outState.putString("serverURL", serverUrl);
            outState.putString("title", title);
            outState.putString("shareText_default", shareTextDefault);
            outState.putString("shareText_facebook", shareTextFacebook);
            outState.putString("shareText_twitter", shareTextTwitter);
            outState.putString("shareText_instagram", shareTextInstagram);
            outState.putString("shareText_wechat", shareTextWechat);
        }
    }

    protected void onStart() {
        super.onStart();

        if (redirectIfNeeded()) {
            return;
        }

        stopped = false;

        // isFinishing is checked in both callbacks so that a result arriving after the activity
        // began finishing neither opens the camera nor shows a toast.
        PermissionHelper.requestCameraPermission(this, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                if (isFinishing()) {
                    return;
                }
                openCamera();
            }

            @Override
            public void onDenied() {
                if (isFinishing()) {
                    return;
                }
                Toast.makeText(GroupPhotoActivity.this, R.string.toktv_permission_camera_missing, Toast.LENGTH_LONG).show();
                finish();
            }
        });

        orientationListener.enable();
    }

    protected void onStop() {
        super.onStop();

        if (redirectIfNeeded()) {
            return;
        }

        // Set before teardown so that a pending countdown or picture trigger returns early instead
        // of using the released camera.
        stopped = true;

        SoundPlayer.stop(1);

        // Both views are removed and their fields nulled, so the next openCamera adds fresh ones.
        final PreviewSurface previewSurface = this.previewSurface;
        if (previewSurface != null) {
            previewContainer.removeView(previewSurface);
            this.previewSurface = null;
        }

        final ImageView overlayImage = this.overlayImage;
        if (overlayImage != null) {
            previewContainer.removeView(overlayImage);
            this.overlayImage = null;
        }

        orientationListener.disable();

        /* release camera */

        Camera camera = this.camera;

        // Teardown order: cancel autofocus, stop the preview if it was started, detach the
        // display, then release. Each step swallows its own errors so the remaining steps still
        // run.
        if (camera != null) {
            try {
                camera.cancelAutoFocus();
            } catch (Throwable t) {}

            if (previewStarted) {
                try {
                    camera.stopPreview();
                } catch (Throwable t) {}

                previewStarted = false;
            }

            try {
                camera.setPreviewDisplay(null);
            } catch (Throwable t) {}

            try {
                camera.release();
            } catch (Throwable t) {}

            this.camera = null;
        }

        // A stopped activity finishes itself, so it never resumes with its camera released.
        if (!isFinishing()) {
            finish();
        }
    }
}
