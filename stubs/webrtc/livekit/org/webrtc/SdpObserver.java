// Stand-in for the WebRTC library: receives the outcome of create/set description calls, on the
// peer connection's signaling thread.
package livekit.org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription sdp);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}
