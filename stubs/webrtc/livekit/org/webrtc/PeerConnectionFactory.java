// Stand-in for the WebRTC library: makes peer connections, sources and tracks. Each factory has
// one "signaling_thread" on which its peer connections deliver every callback, like the real one.
package livekit.org.webrtc;

import android.content.Context;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import livekit.org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
  private static volatile InitializationOptions initializationOptions;

  /** The stand-in loads no native library, so the options hold nothing. */
  public static class InitializationOptions {
    private InitializationOptions() {}

    public static Builder builder(Context applicationContext) {
      return new Builder();
    }

    public static class Builder {
      private Builder() {}

      public Builder setNativeLibraryName(String nativeLibraryName) {
        return this;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  public static class Builder {
    private AudioDeviceModule audioDeviceModule;

    private Builder() {}

    public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
      this.audioDeviceModule = audioDeviceModule;
      return this;
    }

    // No media is encoded or decoded, so the codec factories are not kept.
    public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
      return this;
    }

    public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (initializationOptions == null) {
        throw new IllegalStateException(
            "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
      }
      return new PeerConnectionFactory(audioDeviceModule);
    }
  }

  final AudioDeviceModule audioDeviceModule;
  final ScheduledExecutorService signalingThread =
      Executors.newSingleThreadScheduledExecutor(
          runnable -> {
            Thread thread = new Thread(runnable, "signaling_thread");
            thread.setDaemon(true);
            return thread;
          });
  private volatile boolean disposed;

  private PeerConnectionFactory(AudioDeviceModule audioDeviceModule) {
    this.audioDeviceModule = audioDeviceModule;
  }

  /**
   * The library loads and initializes its native code here; this stub only stores the options,
   * which createPeerConnectionFactory then checks for.
   */
  public static void initialize(InitializationOptions options) {
    initializationOptions = options;
  }

  public static Builder builder() {
    return new Builder();
  }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    checkNotDisposed();
    // The configuration, ICE servers included, is ignored; the library uses it to gather
    // candidates and to set the connection's policies.
    return new PeerConnection(this, observer);
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    checkNotDisposed();
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    checkNotDisposed();
    source.checkNotDisposed();
    return new VideoTrack(id);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    checkNotDisposed();
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    checkNotDisposed();
    source.checkNotDisposed();
    return new AudioTrack(id);
  }

  public void dispose() {
    checkNotDisposed();
    disposed = true;
    // Callbacks already queued still run; nothing new is accepted.
    signalingThread.shutdown();
  }

  private void checkNotDisposed() {
    if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
  }
}
