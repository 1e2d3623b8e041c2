// Stand-in for the WebRTC library's camera capture: opens the chosen camera on startCapture
// (camera2 CameraManager.openCamera on the capture thread, or android.hardware.Camera.open),
// closes it on stopCapture, and switchCamera moves to the next camera name. No frames are read.
package livekit.org.webrtc;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import java.util.Arrays;

@SuppressWarnings("deprecation")
class CameraCapturer implements CameraVideoCapturer {
  static volatile String openCameraName;

  private final CameraEnumerator enumerator;
  private final CameraManager cameraManager; // null: the android.hardware.Camera API is used
  private String cameraName;
  private Handler handler;
  private CapturerObserver capturerObserver;
  private StateCallback openRequest; // the latest camera2 open request; older ones are stale
  private CameraDevice device;
  private Camera camera;
  private boolean capturing;
  private boolean disposed;

  CameraCapturer(CameraEnumerator enumerator, CameraManager cameraManager, String cameraName) {
    if (!Arrays.asList(enumerator.getDeviceNames()).contains(cameraName)) {
      throw new IllegalArgumentException("Camera name " + cameraName + " does not match any known camera device.");
    }
    this.enumerator = enumerator;
    this.cameraManager = cameraManager;
    this.cameraName = cameraName;
  }

  @Override
  public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
    checkNotDisposed();
    handler = surfaceTextureHelper.handler();
    this.capturerObserver = capturerObserver;
  }

  @Override
  public synchronized void startCapture(int width, int height, int framerate) {
    checkNotDisposed();
    if (capturerObserver == null) throw new IllegalStateException("CameraCapturer was not initialized.");
    if (capturing) return;
    openCamera();
    capturing = true;
    // Reported at once with true, before any camera2 device has opened; the library calls
    // onCapturerStarted only when the capture session opens, and with false if opening fails.
    capturerObserver.onCapturerStarted(true);
  }

  @Override
  public synchronized void stopCapture() {
    checkNotDisposed();
    if (!capturing) return;
    closeCamera();
    capturing = false;
    capturerObserver.onCapturerStopped();
  }

  @Override
  public synchronized void switchCamera(CameraSwitchHandler switchEventsHandler) {
    checkNotDisposed();
    String[] names = enumerator.getDeviceNames();
    String error = names.length < 2 ? "No camera to switch to." : !capturing ? "switchCamera: camera is not running." : null;
    if (error != null) {
      if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchError(error);
      return;
    }
    closeCamera();
    cameraName = names[(Arrays.asList(names).indexOf(cameraName) + 1) % names.length];
    openCamera();
    // Reported right after the new camera is asked to open; the library reports the switch as done
    // only once the new capture session has opened.
    if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
  }

  @Override
  public synchronized void dispose() {
    if (disposed) return;
    stopCapture();
    disposed = true;
  }

  private void openCamera() {
    if (cameraManager == null) {
      camera = Camera.open(Camera1Enumerator.cameraIndex(cameraName));
    } else {
      try {
        openRequest = new StateCallback();
        cameraManager.openCamera(cameraName, openRequest, handler);
      } catch (CameraAccessException e) {
        // The library does not throw here; a failed open ends in onCapturerStarted(false) and an
        // error sent to the events handler.
        throw new IllegalStateException("Failed to open camera " + cameraName, e);
      }
    }
    openCameraName = cameraName;
  }

  private void closeCamera() {
    if (device != null) device.close();
    if (camera != null) camera.release();
    openRequest = null;
    device = null;
    camera = null;
    openCameraName = null;
  }

  private void checkNotDisposed() {
    if (disposed) throw new IllegalStateException("CameraCapturer has been disposed.");
  }

  /** Keeps the opened device only if its request is still the latest one; else closes it at once. */
  private class StateCallback extends CameraDevice.StateCallback {
    @Override
    public void onOpened(CameraDevice opened) {
      synchronized (CameraCapturer.this) {
        if (openRequest == this && device == null) device = opened;
        else opened.close();
      }
    }

    @Override
    public void onDisconnected(CameraDevice lost) {
      onError(lost, 0);
    }

    @Override
    public void onError(CameraDevice lost, int error) {
      synchronized (CameraCapturer.this) {
        lost.close();
        if (device != lost) return;
        device = null;
        openCameraName = null;
      }
    }
  }
}
