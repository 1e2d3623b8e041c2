// Stand-in for the WebRTC library: the default encoders; the stand-in encodes nothing and always
// offers VP8.
package livekit.org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
  public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
