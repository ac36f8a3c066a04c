package tv.tok.ui.vfc;

import android.view.View;

import java.util.Map;

import tv.tok.analytics.Analytics;
import tv.tok.bot.BotManager;
import tv.tok.xmpp.logadvertising.LogAdvertisingEvent;

/**
 * Without a message id, the local picture opens in a viewer. With an id, a bot may handle the
 * click first; otherwise the id is opened as a web link.
 */
class PictureClickListener implements View.OnClickListener {

    final PictureBindCallback callback;
    final boolean isBot;
    final Map analyticsParams;

    PictureClickListener(PictureBindCallback callback, boolean isBot, Map analyticsParams) {
        this.callback = callback;
        this.isBot = isBot;
        this.analyticsParams = analyticsParams;
    }

    @Override
    public void onClick(View v) {
        if (callback.messageId == null) {
            callback.picture.openImage(callback.uri);
        }
        else {
            // Click analytics are logged only for bot pictures, which are the only ones given
            // params.
            if (isBot == true) {
                Analytics.logEvent(callback.picture.context, LogAdvertisingEvent.BOT_IMAGE_CLICK, analyticsParams);
            }

            if (BotManager.getInstance().handleLink(callback.picture.context, callback.messageId) == false) {
                callback.picture.openLink(callback.messageId);
            }
        }
    }

}
