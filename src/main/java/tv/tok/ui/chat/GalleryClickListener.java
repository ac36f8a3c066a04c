/*
 * Forwards a click on its view to the attachment panel's launchGallery.
 */
package tv.tok.ui.chat;

import android.view.View;

class GalleryClickListener implements View.OnClickListener {
    final AttachmentPanel panel;

    GalleryClickListener(AttachmentPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View view) {
        panel.launchGallery();
    }
}
