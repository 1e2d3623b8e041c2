// Stand-in for the WebRTC library: told by a capturer when capture starts and stops.
package livekit.org.webrtc;

public interface CapturerObserver {
  void onCapturerStarted(boolean success);

  void onCapturerStopped();
}
