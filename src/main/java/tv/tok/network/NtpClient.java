/*
 * Keeps the clock offset between an SNTP server and the device. init resets the offset to zero and
 * then, when AppConfig enables SNTP and names a host, queries the server once on a daemon thread.
 * currentTimeMillis adds whatever offset is current, so callers see device time until the answer
 * arrives, and isSynchronized tells them whether it has.
 */
package tv.tok.network;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import tv.tok.AppConfig;

/**
 * Server time over SNTP (AppConfig.ntpHost/ntpPort). Until an answer arrives, or when no server
 * answers, the device clock is used.
 */
public class NtpClient {
    private static final int TIMEOUT_MS = 3000;
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    /**
     * Volatile because the background thread writes these values and any thread may read them.
     */
    private static volatile long offsetMs;
    private static volatile boolean synchronizedWithServer;

    private NtpClient() {
    }

    public static void init(Context context) {
        offsetMs = 0;
        synchronizedWithServer = false;
        if (!AppConfig.ntpEnabled || AppConfig.ntpHost == null || AppConfig.ntpHost.isEmpty()) {
            return;
        }
        final String host = AppConfig.ntpHost;
        final int port = AppConfig.ntpPort;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    offsetMs = requestOffset(host, port);
                    synchronizedWithServer = true;
                } catch (Exception e) {
                    Log.w("NtpClient", "no answer from " + host + ":" + port + ", using the device clock", e);
                }
            }
        }, "ntp");
        thread.setDaemon(true);
        thread.start();
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis() + offsetMs;
    }

    public static boolean isSynchronized() {
        return synchronizedWithServer;
    }

    static long requestOffset(String host, int port) throws Exception {
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setSoTimeout(TIMEOUT_MS);
            byte[] buffer = new byte[48];
            // The first byte holds leap indicator 0, version 3 and mode 3 (client) in its bit
            // fields.
            buffer[0] = 0x1b;
            long requestTime = System.currentTimeMillis();
            // elapsedRealtime measures the round trip, so a change to the wall clock during the
            // wait does not skew responseTime.
            long requestTicks = SystemClock.elapsedRealtime();
            writeTimestamp(buffer, 40, requestTime);
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(host), port);
            socket.send(request);
            DatagramPacket response = new DatagramPacket(new byte[48], 48);
            socket.receive(response);
            long responseTime = requestTime + (SystemClock.elapsedRealtime() - requestTicks);
            byte[] data = response.getData();
            int mode = data[0] & 0x7;
            // Mode 4 is a server reply and mode 5 a broadcast; a packet shorter than the full 48
            // bytes is rejected too.
            if (response.getLength() < 48 || (mode != 4 && mode != 5)) {
                throw new IllegalStateException("not an NTP server answer");
            }
            long originate = readTimestamp(data, 24);
            long receive = readTimestamp(data, 32);
            long transmit = readTimestamp(data, 40);
            if (transmit == 0) {
                throw new IllegalStateException("empty transmit time");
            }
            // An empty originate field falls back to the time this request was sent.
            if (originate == 0) {
                originate = requestTime;
            }
            // This is the SNTP offset ((T2-T1)+(T3-T4))/2: with originate 1000, receive 1600,
            // transmit 1610 and response 1020 it is (600+590)/2 = 595 ms, with the server ahead.
            return ((receive - originate) + (transmit - responseTime)) / 2;
        } finally {
            socket.close();
        }
    }

    private static long readTimestamp(byte[] data, int offset) {
        long seconds = read32(data, offset);
        long fraction = read32(data, offset + 4);
        if (seconds == 0 && fraction == 0) {
            return 0;
        }
        // NTP counts seconds from 1900 plus a 32-bit binary fraction; a fraction of 0x80000000 is
        // 500 ms. An all-zero field means unset and returns 0.
        return (seconds - SECONDS_1900_TO_1970) * 1000 + (fraction * 1000L) / 0x100000000L;
    }

    private static long read32(byte[] data, int offset) {
        // The first byte is widened to long before shifting, so a value of 0x80 or more stays
        // positive.
        return ((long) (data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    private static void writeTimestamp(byte[] buffer, int offset, long time) {
        // This is the inverse of readTimestamp: 1500 ms becomes seconds 1 plus the 1900 offset and
        // fraction 500*2^32/1000 = 0x80000000, each written big-endian starting from the last byte
        // of its word.
        long seconds = time / 1000 + SECONDS_1900_TO_1970;
        long fraction = (time % 1000) * 0x100000000L / 1000;
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) (seconds & 0xff);
            seconds >>= 8;
            buffer[offset + 4 + i] = (byte) (fraction & 0xff);
            fraction >>= 8;
        }
    }
}
