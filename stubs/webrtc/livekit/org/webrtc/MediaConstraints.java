// Stand-in for the WebRTC library: constraints for offers and sources; the app passes none.
package livekit.org.webrtc;

public class MediaConstraints {}
