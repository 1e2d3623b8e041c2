// Stand-in for the WebRTC library: the Java audio device module. While recording it reads one
// 10 ms chunk of microphone audio (silence: no device is opened) every 10 ms on its own thread and
// hands it to the AudioBufferCallback; release stops it for good.
package livekit.org.webrtc.audio;

import android.content.Context;
import android.media.AudioFormat;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class JavaAudioDeviceModule implements AudioDeviceModule {
  public interface AudioBufferCallback {
    /** Returns the capture time to use for the buffer. */
    long onBuffer(ByteBuffer buffer, int audioFormat, int channelCount, int sampleRate, int bytesRead, long captureTimeNs);
  }

  public static class Builder {
    private AudioBufferCallback audioBufferCallback;

    private Builder() {}

    // No hardware effects are applied to silence, so these flags are not kept.
    public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
      return this;
    }

    public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
      return this;
    }

    public Builder setAudioBufferCallback(AudioBufferCallback audioBufferCallback) {
      this.audioBufferCallback = audioBufferCallback;
      return this;
    }

    public JavaAudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule(audioBufferCallback);
    }
  }

  private static final int SAMPLE_RATE = 48_000;
  private static final int CHANNELS = 1;
  private static final int CHUNK_BYTES = SAMPLE_RATE / 100 * CHANNELS * 2;

  private final AudioBufferCallback audioBufferCallback;
  private ScheduledExecutorService recordThread;
  private boolean released;

  private JavaAudioDeviceModule(AudioBufferCallback audioBufferCallback) {
    this.audioBufferCallback = audioBufferCallback;
  }

  public static Builder builder(Context context) {
    return new Builder();
  }

  @Override
  public synchronized void setRecording(boolean recording) {
    if (recording && released) throw new IllegalStateException("JavaAudioDeviceModule has been released.");
    if (recording && recordThread == null) {
      ByteBuffer buffer = ByteBuffer.allocateDirect(CHUNK_BYTES);
      byte[] silence = new byte[CHUNK_BYTES];
      recordThread = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AudioRecordJavaThread");
        thread.setDaemon(true);
        return thread;
      });
      recordThread.scheduleAtFixedRate(
          () -> {
            buffer.clear();
            buffer.put(silence).clear();
            if (audioBufferCallback != null) {
              audioBufferCallback.onBuffer(buffer, AudioFormat.ENCODING_PCM_16BIT, CHANNELS, SAMPLE_RATE, CHUNK_BYTES, System.nanoTime());
            }
          },
          0, 10, TimeUnit.MILLISECONDS);
    } else if (!recording && recordThread != null) {
      recordThread.shutdownNow();
      try {
        recordThread.awaitTermination(1, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      recordThread = null;
    }
  }

  @Override
  public synchronized void release() {
    setRecording(false);
    released = true;
  }
}
