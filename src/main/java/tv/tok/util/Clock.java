package tv.tok.util;

import java.util.Date;

import tv.tok.network.NtpClient;

/**
 * The current time, by the NTP-corrected clock once NtpClient has heard from its server.
 */
public final class Clock {

    private Clock() {
    }

    public static Date now() {
        return new Date(NtpClient.currentTimeMillis());
    }
}
