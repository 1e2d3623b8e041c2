// Stand-in for the WebRTC library: what PeerConnection.addTrack returns; it ties a track to its
// stream ids, from which the offer's m= sections are written.
package livekit.org.webrtc;

import java.util.List;

public class RtpSender {
  final MediaStreamTrack track;
  final List<String> streamIds;

  RtpSender(MediaStreamTrack track, List<String> streamIds) {
    this.track = track;
    this.streamIds = streamIds;
  }
}
