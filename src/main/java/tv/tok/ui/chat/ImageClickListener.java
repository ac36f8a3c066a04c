/*
 * Handles a tap on a loaded picture. Without a link, it opens the image uri in an external viewer.
 * With a link, it logs a bot click event for bot images and lets BotManager handle the link,
 * opening the in-app page only when BotManager does not handle it.
 */
package tv.tok.ui.chat;

import android.view.View;

import java.util.Map;

import tv.tok.analytics.Analytics;
import tv.tok.bot.BotManager;
import tv.tok.xmpp.logadvertising.LogAdvertisingEvent;

class ImageClickListener implements View.OnClickListener {

    final ImageListener listener;
    final boolean isBot;
    final Map<String, Object> eventParams;

    ImageClickListener(ImageListener listener, boolean isBot, Map<String, Object> eventParams) {
        this.listener = listener;
        this.isBot = isBot;
        this.eventParams = eventParams;
    }

    @Override
    public void onClick(View v) {
        if (listener.link == null) {
            listener.picture.openImageWithChooser(listener.uri);
        } else {
            if (isBot) {
                Analytics.logEvent(listener.picture.activity, LogAdvertisingEvent.BOT_IMAGE_CLICK, eventParams);
            }
            if (!BotManager.getInstance().handleLink(listener.picture.activity, listener.link)) {
                listener.picture.openLinkPage(listener.link);
            }
        }
    }
}
