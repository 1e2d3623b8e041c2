// Stand-in for the WebRTC library: enumerates cameras through the old android.hardware.Camera API
// (names like "Camera 1, Facing front, Orientation 270").
package livekit.org.webrtc;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public class Camera1Enumerator implements CameraEnumerator {
  public Camera1Enumerator(boolean captureToTexture) {}

  @Override
  public String[] getDeviceNames() {
    String[] names = new String[Camera.getNumberOfCameras()];
    for (int index = 0; index < names.length; index++) {
      Camera.CameraInfo info = cameraInfo(index);
      boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
      names[index] = "Camera " + index + ", Facing " + (front ? "front" : "back") + ", Orientation " + info.orientation;
    }
    return names;
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    return cameraInfo(cameraIndex(deviceName)).facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
  }

  @Override
  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    // The events handler is dropped in this stub; in the library the capturer it creates keeps the
    // handler and reports camera events to it.
    return new CameraCapturer(this, null, deviceName);
  }

  static int cameraIndex(String deviceName) {
    return Integer.parseInt(deviceName.split("[ ,]")[1]);
  }

  private static Camera.CameraInfo cameraInfo(int index) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(index, info);
    return info;
  }
}
