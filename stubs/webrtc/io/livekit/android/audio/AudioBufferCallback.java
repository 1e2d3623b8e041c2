// Stand-in for the LiveKit Android SDK: a callback that may change a recorded audio buffer and
// returns the capture time to use for it.
package io.livekit.android.audio;

import java.nio.ByteBuffer;

public interface AudioBufferCallback {
  long onBuffer(ByteBuffer buffer, int audioFormat, int channelCount, int sampleRate, int bytesRead, long captureTimeNs);
}
