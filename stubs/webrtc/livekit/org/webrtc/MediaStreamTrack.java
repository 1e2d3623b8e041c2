// Stand-in for the WebRTC library: a local track with an id and a kind ("audio" or "video");
// disposing it is final.
package livekit.org.webrtc;

public class MediaStreamTrack {
  final String id;
  final String kind;
  private volatile boolean disposed;

  MediaStreamTrack(String id, String kind) {
    this.id = id;
    this.kind = kind;
  }

  public void dispose() {
    checkNotDisposed();
    disposed = true;
  }

  void checkNotDisposed() {
    if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
  }
}
