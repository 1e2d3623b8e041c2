// Stand-in for the WebRTC library: the type PeerConnectionFactory.Builder takes for encoders.
package livekit.org.webrtc;

public interface VideoEncoderFactory {}
