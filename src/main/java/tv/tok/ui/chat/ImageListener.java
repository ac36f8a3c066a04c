/*
 * Load callback for a picture cell. Once the image loads, it logs a view event for bot images and
 * only then attaches an ImageClickListener to the picture. A failed load attaches nothing.
 */
package tv.tok.ui.chat;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import tv.tok.analytics.Analytics;
import tv.tok.user.User;
import tv.tok.xmpp.logadvertising.LogAdvertisingEvent;

class ImageListener implements ChatPictureView.Callback {

    final ChatCell_Picture picture;
    final String imageUrl;
    final String link;
    final Uri uri;

    ImageListener(ChatCell_Picture picture, String imageUrl, String link, Uri uri) {
        this.picture = picture;
        this.imageUrl = imageUrl;
        this.link = link;
        this.uri = uri;
    }

    @Override
    public void onLoaded() {
        User user = picture.message.getSender();
        // A bot image needs a bot sender plus both an image url and a link. The same params map,
        // or null, is passed on for the click event.
        boolean isBotImage = user != null && user.isBot() && imageUrl != null && link != null;

        Map<String, Object> params = null;

        if (isBotImage) {
            params = new HashMap<String, Object>();
            params.put("id", link);
            params.put("img", imageUrl);
            params.put("bot", user.getId());
            Analytics.logEvent(picture.activity, LogAdvertisingEvent.BOT_IMAGE_VIEW, params);
        }

        picture.pictureView.setOnClickListener(new ImageClickListener(this, isBotImage, params));
    }

    @Override
    public void onFailed() {
        // NOP
    }
}
