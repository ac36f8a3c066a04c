package tv.tok.conference;

import tv.tok.AppConfig;

/**
 * Broadcast the incoming-call screen sends for each thing it sees or the user does, with the
 * event name in the "event" extra.
 */
public class ConferenceActions {

    public static final String EVENT_ACTION = "toktv_conference_event:" + AppConfig.codename;

    public static final String EVENT_STARTED = "ringtone_activity_started";
    public static final String EVENT_STOPPED = "ringtone_activity_stopped";
    public static final String EVENT_ACCEPT = "accept";
    public static final String EVENT_REJECT = "reject";
    public static final String EVENT_REJECT_MESSAGE = "reject_message";
}
