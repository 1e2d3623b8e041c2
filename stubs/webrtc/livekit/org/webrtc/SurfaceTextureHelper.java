// Stand-in for the WebRTC library: owns the capture thread (a HandlerThread with the given name)
// on which capturers get their camera and projection callbacks; dispose ends the thread.
package livekit.org.webrtc;

import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
  private final HandlerThread thread;
  private final Handler handler;
  private volatile boolean disposed;

  private SurfaceTextureHelper(String threadName) {
    thread = new HandlerThread(threadName);
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper(threadName);
  }

  public void dispose() {
    if (disposed) return;
    disposed = true;
    thread.quitSafely();
  }

  Handler handler() {
    if (disposed) throw new IllegalStateException("SurfaceTextureHelper has been disposed.");
    return handler;
  }
}
