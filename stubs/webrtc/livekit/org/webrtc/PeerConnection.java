// Stand-in for the WebRTC library: a peer connection that writes its offer SDP from the tracks
// added, gathers one loopback host candidate after the offer is applied, and checks that the
// answer matches the offer before it reports the connection as connected. It sends no media.
package livekit.org.webrtc;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class PeerConnection {
  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public static class IceServer {}

  public static class RTCConfiguration {
    public List<IceServer> iceServers;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);
    void onIceConnectionChange(IceConnectionState newState);
    void onIceConnectionReceivingChange(boolean receiving);
    void onIceGatheringChange(IceGatheringState newState);
    void onIceCandidate(IceCandidate candidate);
    void onIceCandidatesRemoved(IceCandidate[] candidates);
    void onAddStream(MediaStream stream);
    void onRemoveStream(MediaStream stream);
    void onDataChannel(DataChannel dataChannel);
    void onRenegotiationNeeded();
    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
  }

  private static final SecureRandom RANDOM = new SecureRandom();

  private final PeerConnectionFactory factory;
  private final Observer observer;
  private final List<RtpSender> senders = new CopyOnWriteArrayList<>();
  private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
  private final String iceUfrag = hex(random(4), "");
  private final String icePwd = hex(random(12), "");
  private final String fingerprint = hex(sha256(random(32)), ":"); // no DTLS certificate is made
  private volatile SignalingState signalingState = SignalingState.STABLE;
  private volatile IceGatheringState iceGatheringState = IceGatheringState.NEW;
  private volatile SessionDescription localDescription;
  private volatile boolean closed;
  private volatile boolean disposed;
  // Guarded by this: the port behind the host candidate, and whether the audio module records.
  private DatagramSocket hostSocket;
  private boolean recording;

  PeerConnection(PeerConnectionFactory factory, Observer observer) {
    this.factory = factory;
    this.observer = observer;
  }

  public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    checkNotDisposed();
    track.checkNotDisposed();
    if (closed || senders.stream().anyMatch(sender -> sender.track == track)) throw new IllegalStateException("C++ addTrack failed.");
    RtpSender sender = new RtpSender(track, new ArrayList<>(streamIds));
    senders.add(sender);
    return sender;
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    checkNotDisposed();
    post(() -> {
      // With no track added, the library still creates an offer, one with no m= sections; this
      // stub reports a failure instead.
      if (closed) sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
      else if (senders.isEmpty()) sdpObserver.onCreateFailure("CreateOffer failed: no track has been added.");
      else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, writeOffer()));
    });
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    checkNotDisposed();
    post(() -> {
      // This stub accepts only an offer, and only in STABLE; the library also applies local
      // answers and pranswers, and a new offer while one is pending.
      String error = closed ? "PeerConnection is closed."
          : sdp.type != SessionDescription.Type.OFFER ? "Only an offer can be set locally here."
          : signalingState != SignalingState.STABLE ? "Called in wrong state: " + signalingState
          : sdp.description == null || !sdp.description.startsWith("v=0") ? "The SDP does not start with v=0."
          : null;
      if (error != null) {
        sdpObserver.onSetFailure("Failed to set local " + typeName(sdp) + " sdp: " + error);
        return;
      }
      localDescription = sdp;
      setSignalingState(SignalingState.HAVE_LOCAL_OFFER);
      sdpObserver.onSetSuccess();
      if (iceGatheringState == IceGatheringState.NEW) {
        setIceGatheringState(IceGatheringState.GATHERING);
        // The library gathers candidates from the device's network interfaces and the configured
        // ICE servers; this stub makes one loopback host candidate about 20 ms after the offer is
        // set.
        factory.signalingThread.schedule(this::gatherHostCandidate, 20, TimeUnit.MILLISECONDS);
      }
    });
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    checkNotDisposed();
    post(() -> {
      synchronized (this) {
        String error = checkAnswer(sdp);
        if (error != null) {
          sdpObserver.onSetFailure("Failed to set remote " + typeName(sdp) + " sdp: " + error);
          return;
        }
        setSignalingState(SignalingState.STABLE);
        sdpObserver.onSetSuccess();
        // No connectivity check or DTLS handshake takes place: both states are reported at once,
        // while the library reports CONNECTED only after an ICE check succeeds.
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        boolean sendsAudio = senders.stream().anyMatch(sender -> sender.track.kind.equals("audio"));
        if (sendsAudio && factory.audioDeviceModule != null && !recording) {
          factory.audioDeviceModule.setRecording(true);
          recording = true;
        }
      }
    });
  }

  public SessionDescription getLocalDescription() {
    checkNotDisposed();
    return localDescription;
  }

  public IceGatheringState iceGatheringState() {
    checkNotDisposed();
    return iceGatheringState;
  }

  public void close() {
    checkNotDisposed();
    synchronized (this) {
      if (closed) return;
      closed = true;
      if (hostSocket != null) hostSocket.close();
      if (recording) factory.audioDeviceModule.setRecording(false);
      recording = false;
    }
    post(() -> {
      setSignalingState(SignalingState.CLOSED);
      observer.onIceConnectionChange(IceConnectionState.CLOSED);
    });
  }

  public void dispose() {
    close();
    disposed = true;
  }

  private void gatherHostCandidate() {
    String candidate = null;
    synchronized (this) {
      if (closed) return;
      try {
        hostSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        candidate = "candidate:1 1 udp 2122260223 127.0.0.1 " + hostSocket.getLocalPort() + " typ host generation 0";
      } catch (SocketException e) {
        // No local port, no candidate: gathering still completes, as on a device without network.
      }
    }
    if (candidate != null) {
      List<String> sections = sections(localDescription.description);
      StringBuilder sdp = new StringBuilder(sections.get(0));
      for (int i = 1; i < sections.size(); i++) {
        sdp.append(sections.get(i)).append("a=").append(candidate).append("\r\na=end-of-candidates\r\n");
      }
      localDescription = new SessionDescription(SessionDescription.Type.OFFER, sdp.toString());
      for (int i = 1; i < sections.size(); i++) {
        observer.onIceCandidate(new IceCandidate(attribute(sections.get(i), "a=mid:"), i - 1, candidate));
      }
    }
    setIceGatheringState(IceGatheringState.COMPLETE);
  }

  private String writeOffer() {
    StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
    for (int mid = 0; mid < senders.size(); mid++) sdp.append(' ').append(mid);
    for (int mid = 0; mid < senders.size(); mid++) {
      RtpSender sender = senders.get(mid);
      boolean video = sender.track.kind.equals("video");
      // Each section names one codec, VP8 for video or Opus for audio; the library lists every
      // codec its encoder factory and audio engine support, along with RTCP feedback and header
      // extensions.
      sdp.append("\r\nm=").append(sender.track.kind).append(video ? " 9 UDP/TLS/RTP/SAVPF 96" : " 9 UDP/TLS/RTP/SAVPF 111")
          .append("\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(iceUfrag).append("\r\na=ice-pwd:").append(icePwd)
          .append("\r\na=fingerprint:sha-256 ").append(fingerprint).append("\r\na=setup:actpass\r\na=mid:").append(mid)
          .append("\r\na=sendonly\r\na=msid:").append(sender.streamIds.isEmpty() ? "-" : sender.streamIds.get(0))
          .append(' ').append(sender.track.id).append("\r\na=rtcp-mux\r\na=rtpmap:")
          .append(video ? "96 VP8/90000" : "111 opus/48000/2");
    }
    return sdp.append("\r\n").toString();
  }

  /** Returns why the answer cannot be applied to the pending local offer, or null if it can. */
  private String checkAnswer(SessionDescription sdp) {
    if (closed) return "PeerConnection is closed.";
    // The library also applies remote offers and pranswers; this stub only takes an answer to its
    // own pending offer.
    if (sdp.type != SessionDescription.Type.ANSWER) return "Expected an answer.";
    if (signalingState != SignalingState.HAVE_LOCAL_OFFER) return "Called in wrong state: " + signalingState;
    if (sdp.description == null || !sdp.description.startsWith("v=0")) return "The SDP does not start with v=0.";
    List<String> offer = sections(localDescription.description);
    List<String> answer = sections(sdp.description);
    if (answer.size() != offer.size()) return "The answer has " + (answer.size() - 1) + " media sections, the offer " + (offer.size() - 1) + ".";
    String session = answer.get(0);
    for (int i = 1; i < offer.size(); i++) {
      String ours = offer.get(i);
      String theirs = answer.get(i);
      String mid = attribute(ours, "a=mid:");
      String where = "Media section " + mid;
      if (!kind(theirs).equals(kind(ours))) return where + " is " + kind(theirs) + " in the answer, " + kind(ours) + " in the offer.";
      if (!mid.equals(attribute(theirs, "a=mid:"))) return where + " has mid " + attribute(theirs, "a=mid:") + " in the answer.";
      for (String needed : new String[] {"a=ice-ufrag:", "a=ice-pwd:", "a=fingerprint:"}) {
        if (attribute(theirs, needed) == null && attribute(session, needed) == null) return where + " has no " + needed;
      }
      String direction = direction(theirs, session);
      if (!direction.equals("recvonly") && !direction.equals("inactive")) return where + " answers sendonly with " + direction + ".";
      String setup = attribute(theirs, "a=setup:") != null ? attribute(theirs, "a=setup:") : attribute(session, "a=setup:");
      if (setup != null && !setup.equals("active") && !setup.equals("passive")) return where + " answers with setup:" + setup + ".";
    }
    return null;
  }

  /** Splits an SDP into its session part and one part per m= section, each line ending in CRLF. */
  private static List<String> sections(String sdp) {
    List<String> sections = new ArrayList<>();
    StringBuilder section = new StringBuilder();
    for (String line : sdp.split("\r?\n")) {
      if (line.startsWith("m=")) {
        sections.add(section.toString());
        section.setLength(0);
      }
      if (!line.isEmpty()) section.append(line).append("\r\n");
    }
    sections.add(section.toString());
    return sections;
  }

  /** The rest of the first line of the section that starts with prefix, or null. */
  private static String attribute(String section, String prefix) {
    for (String line : section.split("\r\n")) {
      if (line.startsWith(prefix)) return line.substring(prefix.length());
    }
    return null;
  }

  private static String kind(String section) {
    return section.substring(2).split(" ", 2)[0];
  }

  private static String direction(String section, String session) {
    for (String part : new String[] {section, session}) {
      for (String direction : new String[] {"sendrecv", "sendonly", "recvonly", "inactive"}) {
        if (("\r\n" + part).contains("\r\na=" + direction + "\r\n")) return direction;
      }
    }
    return "sendrecv";
  }

  private static String typeName(SessionDescription sdp) {
    return String.valueOf(sdp.type).toLowerCase(Locale.ROOT);
  }

  private static byte[] random(int length) {
    byte[] bytes = new byte[length];
    RANDOM.nextBytes(bytes);
    return bytes;
  }

  private static byte[] sha256(byte[] bytes) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(bytes);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String hex(byte[] bytes, String separator) {
    StringBuilder text = new StringBuilder();
    for (byte b : bytes) text.append(text.length() == 0 ? "" : separator).append(String.format("%02X", b));
    return text.toString();
  }

  private void setSignalingState(SignalingState state) {
    signalingState = state;
    observer.onSignalingChange(state);
  }

  private void setIceGatheringState(IceGatheringState state) {
    iceGatheringState = state;
    observer.onIceGatheringChange(state);
  }

  private void post(Runnable callback) {
    factory.signalingThread.execute(callback);
  }

  private void checkNotDisposed() {
    if (disposed) throw new IllegalStateException("PeerConnection has been disposed.");
  }
}
