package tv.tok.ui.vfc;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import tv.tok.analytics.Analytics;
import tv.tok.ui.chat.ChatPictureView;
import tv.tok.user.User;
import tv.tok.xmpp.logadvertising.LogAdvertisingEvent;

/**
 * The click handler is installed only after the picture loads, so a failed load gets no click
 * listener from this binding.
 */
class PictureBindCallback implements ChatPictureView.Callback {

    final VFCChatCell_Picture picture;
    final String imageUrl;
    final String link;
    final Uri uri;

    PictureBindCallback(VFCChatCell_Picture picture, String imageUrl, String link, Uri uri) {
        this.picture = picture;
        this.imageUrl = imageUrl;
        this.link = link;
        this.uri = uri;
    }

    @Override
    public void onLoaded() {
        final User user = picture.message.getSender();
        // A view counts as a bot view only when the sender is a bot and both the image URL and the
        // link exist. The sender is read whatever the direction.
        final boolean isBot = (user != null && user.isBot() == true && imageUrl != null && link != null);
        final Map analyticsParams;

        if (isBot == true) {
            analyticsParams = new HashMap();
            analyticsParams.put("id", link);
            analyticsParams.put("img", imageUrl);
            analyticsParams.put("bot", user.getId());

            Analytics.logEvent(picture.context, LogAdvertisingEvent.BOT_IMAGE_VIEW, analyticsParams);
        }
        else {
            analyticsParams = null;
        }

        picture.pictureView.setOnClickListener(new PictureClickListener(this, isBot, analyticsParams));
    }

    @Override
    public void onFailed() {
        // Do nothing
    }

}
