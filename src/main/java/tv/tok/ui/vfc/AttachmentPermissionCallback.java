/*
 * Opens the attachment panel of a VFCActivity once the attachment permissions are granted, writing
 * straight into the activity's package-visible fields. On grant it marks the panel open, hides the
 * keyboard, builds an AttachmentPanel wired to the activity's AttachmentListener, and adds it to
 * bottomArea. It then fades in the dimmer and slides the bottom area up. The activity's
 * closeAttachments undoes this state, and a denial does nothing.
 */
package tv.tok.ui.vfc;

import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import tv.tok.TokTvAnalyticsHelper;
import tv.tok.permission.PermissionHelper;
import tv.tok.util.KeyboardUtils;
import tv.tok.view.anim.FadeIn;
import tv.tok.view.anim.SlideDirection;
import tv.tok.view.anim.SlideIn;

class AttachmentPermissionCallback implements PermissionHelper.PermissionCallback {

    final VFCActivity activity;

    AttachmentPermissionCallback(final VFCActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGranted() {
        // The attachmentsOpen guard stops a second grant from adding another panel to bottomArea
        // while one is already shown.
        if (!activity.attachmentsOpen) {
            activity.attachmentsOpen = true;

            KeyboardUtils.hideKeyboard(activity.messageEdit);

            activity.attachmentView = new AttachmentPanel(activity);
            activity.attachmentView.setListener(activity.new AttachmentListener());
            activity.bottomArea.addView(activity.attachmentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

            activity.dimmer.setOnClickListener(new DimmerClickListener(this));

            FadeIn.create(activity.dimmer, 300L, new DecelerateInterpolator(), null, null).start();
            SlideIn.create(
                    activity.bottomArea,
                    SlideDirection.BOTTOM,
                    300L,
                    new DecelerateInterpolator(),
                    null,
                    null
            ).start();

            TokTvAnalyticsHelper.trackScreenView(activity, "VFC - Chat Attachments");
        }
    }

    @Override
    public void onDenied() {
    }
}
