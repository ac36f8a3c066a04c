/*
 * Ends the countdown by asking the activity's camera for a picture, unless the activity has
 * stopped or has no camera; if takePicture throws, it logs the error, shows a toast and finishes
 * the activity.
 */
package tv.tok.ui.groupphoto;

import android.hardware.Camera;
import android.util.Log;
import android.widget.Toast;

import tv.tok.R;

class PictureTakerListener implements GroupPhotoActivity.CountdownListener {
    final GroupPhotoActivity activity;

    PictureTakerListener(GroupPhotoActivity activity) {
        this.activity = activity;
    }

    public void onCountdownFinished() {
        if (activity.stopped) {
            return;
        }

        final Camera camera = activity.camera;

        if (camera != null) {
            try {
                // The arguments are a shutter callback, no raw callback, and the activity as the
                // JPEG callback that receives the bytes.
                camera.takePicture(new TakePictureCallback(this), null, activity);
            } catch (Throwable t) {
                Log.e(GroupPhotoActivity.LOG_TAG, "unable to take picture", t);
                Toast.makeText(activity, R.string.toktv_toast_general_error, Toast.LENGTH_SHORT).show();
                activity.finish();
            }
        }
    }
}
