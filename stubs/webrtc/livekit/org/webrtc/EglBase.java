// Stand-in for the WebRTC library: an EGL context holder; the stand-in draws nothing, so it only
// hands out a context object until released.
package livekit.org.webrtc;

public interface EglBase {
  interface Context {}

  static EglBase create() {
    return new EglBase() {
      private Context context = new Context() {};

      @Override
      public synchronized Context getEglBaseContext() {
        if (context == null) throw new IllegalStateException("This object has been released");
        return context;
      }

      @Override
      public synchronized void release() {
        getEglBaseContext();
        context = null;
      }
    };
  }

  Context getEglBaseContext();

  void release();
}
