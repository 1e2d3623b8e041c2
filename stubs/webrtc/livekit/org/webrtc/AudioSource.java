// Stand-in for the WebRTC library: the microphone source behind an audio track.
package livekit.org.webrtc;

public class AudioSource extends MediaSource {
  AudioSource() {}
}
