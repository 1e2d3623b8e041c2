// Stand-in for the WebRTC library: the default decoders; the stand-in receives no video.
package livekit.org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
