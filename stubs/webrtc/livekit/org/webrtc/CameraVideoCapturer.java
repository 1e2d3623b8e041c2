// Stand-in for the WebRTC library: a camera capturer that can switch to the next camera.
package livekit.org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
  /** Camera events; the app passes none, so the stand-in reports none. */
  interface CameraEventsHandler {}

  interface CameraSwitchHandler {
    void onCameraSwitchDone(boolean isFrontCamera);

    void onCameraSwitchError(String errorDescription);
  }

  void switchCamera(CameraSwitchHandler switchEventsHandler);

  /**
   * Stand-in only, not in the real library: the name of the camera a capturer has open now (set
   * when it asks the system to open it), or null when none is. Robolectric keeps the camera2
   * device it opened private, so this is how a test sees startCapture and switchCamera act.
   */
  static String openCameraName() {
    return CameraCapturer.openCameraName;
  }
}
