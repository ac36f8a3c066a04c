package org.webrtc;

/**
 * Stand-in for a WebRTC peer connection: no network and no media. It writes the SDP for one
 * medium, sending ("sendonly" offer) or receiving ("recvonly" answer to a remote offer), and keeps
 * both descriptions and the track it sends.
 */
public class PeerConnection {

    private static long nextSession = System.currentTimeMillis();

    private final String medium;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean closed;
    private AudioTrack track;

    public PeerConnection(String medium) {
        this.medium = medium;
    }

    public void addTrack(AudioTrack track) {
        this.track = track;
    }

    public AudioTrack getTrack() {
        return track;
    }

    /**
     * The SDP is returned at once; WebRTC's createOffer and createAnswer take an SdpObserver and
     * constraints and answer asynchronously.
     */
    public SessionDescription createOffer() {
        return sdp(SessionDescription.Type.OFFER, "sendonly");
    }

    /**
     * Without a remote offer this throws, where WebRTC reports the failure to the observer.
     */
    public SessionDescription createAnswer() {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            throw new IllegalStateException("no remote offer to answer");
        }
        return sdp(SessionDescription.Type.ANSWER, "recvonly");
    }

    public void setLocalDescription(SessionDescription description) {
        localDescription = description;
    }

    public void setRemoteDescription(SessionDescription description) {
        remoteDescription = description;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }

    private SessionDescription sdp(SessionDescription.Type type, String direction) {
        long session;
        synchronized (PeerConnection.class) {
            session = nextSession++;
        }
        String codec = "video".equals(medium) ? "96 VP8/90000" : "111 opus/48000/2";
        String description = "v=0\r\n"
                + "o=- " + session + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "m=" + medium + " 9 UDP/TLS/RTP/SAVPF " + codec.substring(0, codec.indexOf(' ')) + "\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=" + direction + "\r\n"
                + "a=rtpmap:" + codec + "\r\n";
        return new SessionDescription(type, description);
    }
}
