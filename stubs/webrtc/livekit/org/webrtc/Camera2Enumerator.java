// Stand-in for the WebRTC library: enumerates cameras from the device's camera2 CameraManager
// (camera ids as names, LENS_FACING for the facing).
package livekit.org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;

public class Camera2Enumerator implements CameraEnumerator {
  private final CameraManager cameraManager;

  public Camera2Enumerator(Context context) {
    cameraManager = context.getSystemService(CameraManager.class);
  }

  /**
   * This stub only checks that a CameraManager exists; the library also returns false when any
   * camera reports the LEGACY hardware level.
   */
  public static boolean isSupported(Context context) {
    return context.getSystemService(CameraManager.class) != null;
  }

  @Override
  public String[] getDeviceNames() {
    try {
      return cameraManager.getCameraIdList();
    } catch (CameraAccessException e) {
      return new String[0];
    }
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    try {
      Integer facing = cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
      return facing != null && facing == CameraMetadata.LENS_FACING_FRONT;
    } catch (CameraAccessException e) {
      return false;
    }
  }

  @Override
  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new CameraCapturer(this, cameraManager, deviceName);
  }
}
