// Stand-in for the WebRTC library: only named by PeerConnection.Observer; the stand-in engine
// receives nothing, so it never creates one.
package livekit.org.webrtc;

public class DataChannel {
  DataChannel() {}
}
