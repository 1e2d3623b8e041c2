// Stand-in for the WebRTC library: base of audio and video sources; disposing it is final.
package livekit.org.webrtc;

public class MediaSource {
  private volatile boolean disposed;

  MediaSource() {}

  public void dispose() {
    checkNotDisposed();
    disposed = true;
  }

  void checkNotDisposed() {
    if (disposed) throw new IllegalStateException("MediaSource has been disposed.");
  }
}
