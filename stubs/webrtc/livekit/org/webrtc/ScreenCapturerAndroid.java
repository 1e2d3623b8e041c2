// Stand-in for the WebRTC library's screen capture. startCapture turns the user's consent Intent
// into a MediaProjection through MediaProjectionManager, as on a device, and registers the app's
// callback so a revoked projection reaches it; stopCapture stops the projection. No frames are
// produced.
package livekit.org.webrtc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;

public class ScreenCapturerAndroid implements VideoCapturer {
  private final Intent mediaProjectionPermissionResultData;
  private final MediaProjection.Callback mediaProjectionCallback;
  private MediaProjectionManager mediaProjectionManager;
  private Handler handler;
  private CapturerObserver capturerObserver;
  private MediaProjection mediaProjection;
  private boolean disposed;

  public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
    this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
    this.mediaProjectionCallback = mediaProjectionCallback;
  }

  public synchronized MediaProjection getMediaProjection() {
    return mediaProjection;
  }

  @Override
  public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
    checkNotDisposed();
    handler = surfaceTextureHelper.handler();
    this.capturerObserver = capturerObserver;
    mediaProjectionManager = applicationContext.getSystemService(MediaProjectionManager.class);
  }

  @Override
  public synchronized void startCapture(int width, int height, int framerate) {
    checkNotDisposed();
    if (capturerObserver == null) throw new IllegalStateException("ScreenCapturerAndroid was not initialized.");
    if (mediaProjection != null) return;
    mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, mediaProjectionPermissionResultData);
    if (mediaProjection == null) throw new IllegalStateException("The consent Intent holds no media projection.");
    mediaProjection.registerCallback(mediaProjectionCallback, handler);
    capturerObserver.onCapturerStarted(true);
  }

  @Override
  public synchronized void stopCapture() {
    checkNotDisposed();
    if (mediaProjection == null) return;
    capturerObserver.onCapturerStopped();
    // Unregistered first, so stopping on purpose is not reported to the app as a revocation.
    mediaProjection.unregisterCallback(mediaProjectionCallback);
    mediaProjection.stop();
    mediaProjection = null;
  }

  @Override
  public synchronized void dispose() {
    if (disposed) return;
    stopCapture();
    disposed = true;
  }

  private void checkNotDisposed() {
    if (disposed) throw new IllegalStateException("ScreenCapturerAndroid has been disposed.");
  }
}
