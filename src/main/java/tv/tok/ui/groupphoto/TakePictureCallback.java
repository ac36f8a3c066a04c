package tv.tok.ui.groupphoto;

import android.hardware.Camera;
import android.media.MediaActionSound;

/**
 * Plays the shutter click at the moment of capture when the camera's own shutter sound was turned
 * off.
 */
class TakePictureCallback implements Camera.ShutterCallback {

    final PictureTakerListener listener;

    TakePictureCallback(PictureTakerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onShutter() {
        if (listener.activity.shutterSoundDisabled) {
            new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);
        }
    }
}
