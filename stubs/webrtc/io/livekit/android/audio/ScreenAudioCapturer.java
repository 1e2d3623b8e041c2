// Stand-in for the LiveKit Android SDK's device capture of other apps' audio through a
// MediaProjection. No playback audio is captured, so there is nothing to mix: buffers pass through
// unchanged with their capture time. releaseAudioResources lets go of the projection.
package io.livekit.android.audio;

import android.media.projection.MediaProjection;
import java.nio.ByteBuffer;
import java.util.Objects;

public final class ScreenAudioCapturer implements AudioBufferCallback {
  private volatile MediaProjection mediaProjection;

  public ScreenAudioCapturer(MediaProjection mediaProjection) {
    this.mediaProjection = Objects.requireNonNull(mediaProjection, "mediaProjection");
  }

  @Override
  public long onBuffer(ByteBuffer buffer, int audioFormat, int channelCount, int sampleRate, int bytesRead, long captureTimeNs) {
    // Like the real one, a released capturer keeps passing buffers through: the audio thread may
    // still call it while the session is closed.
    return captureTimeNs;
  }

  public void releaseAudioResources() {
    mediaProjection = null;
  }
}
