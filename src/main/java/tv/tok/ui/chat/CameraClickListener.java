/*
 * Forwards a click on its view to the attachment panel's launchCamera.
 */
package tv.tok.ui.chat;

import android.view.View;

class CameraClickListener implements View.OnClickListener {
    final AttachmentPanel panel;

    CameraClickListener(AttachmentPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View view) {
        panel.launchCamera();
    }
}
