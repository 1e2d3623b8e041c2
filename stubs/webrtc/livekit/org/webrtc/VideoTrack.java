// Stand-in for the WebRTC library: a local video track (sends no frames).
package livekit.org.webrtc;

public class VideoTrack extends MediaStreamTrack {
  VideoTrack(String id) {
    super(id, "video");
  }
}
