/*
 * Runs NtpClient against a one-shot UDP server on the loopback address to check that it adopts the
 * server's clock, and that it keeps the device clock when nothing answers. Each test opens its own
 * socket and points AppConfig's NTP host and port at it before NtpClient.init starts the client.
 * AppConfig's fields are static and shared by all tests, so tearDown closes the socket and puts
 * back the host and port read when the test instance was made.
 */
package tv.tok.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import tv.tok.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class NtpClientTest {
    private static final long HOUR = 3600 * 1000L;
    private static final long NTP_EPOCH_OFFSET = 2208988800L;

    /**
     * Read when the instance is created, so that tearDown can restore the static values after
     * startClient has overwritten them.
     */
    private final String host = AppConfig.ntpHost;
    private final int port = AppConfig.ntpPort;
    private DatagramSocket server;

    @After
    public void tearDown() {
        if (server != null) {
            server.close();
        }
        AppConfig.ntpHost = host;
        AppConfig.ntpPort = port;
    }

    /** Answers one SNTP request with a clock one hour ahead of this machine's. */
    private int serverAnHourAhead() throws Exception {
        // Port 0 lets the system choose a free port, and the method returns it to the caller for
        // the client.
        server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        final DatagramSocket socket = server;
        Thread t = new Thread(() -> {
            try {
                DatagramPacket request = new DatagramPacket(new byte[48], 48);
                socket.receive(request);
                byte[] answer = new byte[48];
                // The reply copies the request's transmit timestamp (bytes 40-47) into bytes
                // 24-31, where an SNTP reply echoes the client's time back to it.
                answer[0] = 0x24;
                System.arraycopy(request.getData(), 40, answer, 24, 8);
                long now = System.currentTimeMillis() + HOUR;
                long seconds = now / 1000 + NTP_EPOCH_OFFSET;
                // The millisecond remainder becomes a 32-bit binary fraction of a second. For
                // example, 500 ms gives 500 * 2^32 / 1000 = 0x80000000.
                long fraction = (now % 1000) * 0x100000000L / 1000;
                // Writes the same instant into the receive (32) and transmit (40) timestamps, most
                // significant byte first: i = 0 takes bits 24-31 and i = 3 takes the low byte.
                for (int offset : new int[]{32, 40}) {
                    for (int i = 3; i >= 0; i--) {
                        answer[offset + i] = (byte) (seconds >> (8 * (3 - i)));
                        answer[offset + 4 + i] = (byte) (fraction >> (8 * (3 - i)));
                    }
                }
                socket.send(new DatagramPacket(answer, 48, request.getSocketAddress()));
            } catch (Exception ignored) {
            }
        });
        // A daemon thread cannot keep the JVM alive if no request ever comes. Closing the socket
        // in tearDown ends a blocked receive with an exception, which is swallowed.
        t.setDaemon(true);
        t.start();
        return socket.getLocalPort();
    }

    private static void startClient(int port) {
        AppConfig.ntpEnabled = true;
        AppConfig.ntpHost = "127.0.0.1";
        AppConfig.ntpPort = port;
        NtpClient.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void takesTheServersTime() throws Exception {
        startClient(serverAnHourAhead());
        long end = System.currentTimeMillis() + 10000;
        while (!NtpClient.isSynchronized() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(NtpClient.isSynchronized());
        // The client should report the server's clock, an hour ahead. The 2 s tolerance covers the
        // round trip and the polling gap.
        assertEquals(System.currentTimeMillis() + HOUR, NtpClient.currentTimeMillis(), 2000);
    }

    @Test
    public void keepsTheDeviceClockWhenNoServerAnswers() throws Exception {
        DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        server = silent;
        startClient(silent.getLocalPort());
        // The socket never replies, so after four seconds the client is expected to be still
        // unsynchronized and to report the local clock within 1 s.
        Thread.sleep(4000);
        assertFalse(NtpClient.isSynchronized());
        assertEquals(System.currentTimeMillis(), NtpClient.currentTimeMillis(), 1000);
    }
}
