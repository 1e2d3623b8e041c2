// Stand-in for the WebRTC library: the source a capturer feeds; its observer refuses a capturer
// starting once the source is disposed.
package livekit.org.webrtc;

public class VideoSource extends MediaSource {
  private final CapturerObserver capturerObserver =
      new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
          checkNotDisposed();
        }

        @Override
        public void onCapturerStopped() {}
      };

  VideoSource() {}

  public CapturerObserver getCapturerObserver() {
    checkNotDisposed();
    return capturerObserver;
  }
}
