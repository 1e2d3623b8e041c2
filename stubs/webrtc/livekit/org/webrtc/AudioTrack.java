// Stand-in for the WebRTC library: a local audio track (sends no samples).
package livekit.org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) {
    super(id, "audio");
  }
}
