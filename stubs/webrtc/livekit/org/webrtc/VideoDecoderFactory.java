// Stand-in for the WebRTC library: the type PeerConnectionFactory.Builder takes for decoders.
package livekit.org.webrtc;

public interface VideoDecoderFactory {}
