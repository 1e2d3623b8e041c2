// Stand-in for the WebRTC library: the audio device module a PeerConnectionFactory records with.
package livekit.org.webrtc.audio;

public interface AudioDeviceModule {
  void release();

  /**
   * Stand-in only: the peer connection starts recording once it is connected with an audio track
   * and stops it on close; the real engine does this from native code.
   */
  void setRecording(boolean recording);
}
