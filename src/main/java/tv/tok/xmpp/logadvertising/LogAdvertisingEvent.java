/*
 * Names the advertising events that can be logged; getId lowercases each name with a fixed locale,
 * so BANNER_CLICK gives banner_click.
 */
package tv.tok.xmpp.logadvertising;

import java.util.Locale;

public enum LogAdvertisingEvent {
    BANNER_IMPRESSION,
    BANNER_CLICK,
    BOT_IMAGE_VIEW,
    BOT_IMAGE_CLICK,
    BOT_LINK_VIEW,
    BOT_LINK_CLICK,
    SOUND_VIEW,
    SOUND_PLAY,
    VIDEO_CLOSE;

    public String getId() {
        return name().toLowerCase(Locale.US);
    }
}
