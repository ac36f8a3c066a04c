package tv.tok.ui.vfc;

import android.view.View;

import java.util.Map;

import tv.tok.analytics.Analytics;
import tv.tok.bot.BotManager;
import tv.tok.xmpp.logadvertising.LogAdvertisingEvent;

/**
 * Without a link, the local picture opens in a viewer. With a link, a bot may handle the click
 * first; otherwise the link is opened as a web page.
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
        if (callback.link == null) {
            callback.picture.openImage(callback.uri);
        }
        else {
            // Click analytics are logged only for bot pictures, which are the only ones given
            // params.
            if (isBot == true) {
                Analytics.logEvent(callback.picture.context, LogAdvertisingEvent.BOT_IMAGE_CLICK, analyticsParams);
            }

            if (BotManager.getInstance().handleLink(callback.picture.context, callback.link) == false) {
                callback.picture.openLink(callback.link);
            }
        }
    }

}
