/*
 * Runs a foreground service that captures the screen and the device's playback audio and publishes
 * them over WebRTC with a WHIP offer/answer exchange. Start and stop requests arrive as intents,
 * and the real work is queued on one worker thread, so setup and teardown never overlap.
 * startSharing builds the native objects, saves them in a Session, completes the SDP exchange and
 * reports the status to the application controller. Any stop request, a projection ended by the
 * system, a start failure or destruction closes that Session on the worker and removes the
 * notification.
 */
package com.evneto.chiyocast.stream

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjection
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.evneto.chiyocast.AppLanguages
import com.evneto.chiyocast.ChiyoCastApplication
import com.evneto.chiyocast.R
import com.evneto.chiyocast.UiText
import com.evneto.chiyocast.uiText
import com.evneto.chiyocast.userMessage
import io.livekit.android.audio.AudioBufferCallback
import io.livekit.android.audio.ScreenAudioCapturer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import livekit.org.webrtc.AudioSource
import livekit.org.webrtc.AudioTrack
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.DefaultVideoDecoderFactory
import livekit.org.webrtc.DefaultVideoEncoderFactory
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.MediaStream
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.RtpReceiver
import livekit.org.webrtc.ScreenCapturerAndroid
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription
import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.VideoSource
import livekit.org.webrtc.VideoTrack
import livekit.org.webrtc.audio.JavaAudioDeviceModule

class ScreenShareService : Service() {

    /**
     * Every read and write of session happens inside a task on this single thread, so a stop
     * queued during a start runs only after that start finishes or fails.
     */
    private val worker = Executors.newSingleThreadExecutor()

    /**
     * Holds every native object of one share plus the WHIP resource URL, so teardown can release
     * them all from one place.
     */
    private data class Session(
        val peer: PeerConnection,
        val factory: PeerConnectionFactory,
        val capturer: ScreenCapturerAndroid,
        val textureHelper: SurfaceTextureHelper,
        val videoSource: VideoSource,
        val videoTrack: VideoTrack,
        val audioSource: AudioSource,
        val audioTrack: AudioTrack,
        val audioModule: JavaAudioDeviceModule,
        val eglBase: EglBase,
        val screenAudio: ScreenAudioCapturer,
        val resourceUrl: String?,
    ) {
        // Releases objects in dependency order: tracks before their sources, the peer before the
        // factory that made it, and the EGL context last because the texture helper and codecs
        // were built on it.
        fun close() {
            // Failures here must not prevent the native cleanup below.
            runCatching { WhipClient.delete(resourceUrl) }
            runCatching { screenAudio.releaseAudioResources() }
            runCatching { capturer.stopCapture() }
            capturer.dispose()
            textureHelper.dispose()
            videoTrack.dispose()
            audioTrack.dispose()
            videoSource.dispose()
            audioSource.dispose()
            peer.close()
            peer.dispose()
            factory.dispose()
            audioModule.release()
            eglBase.release()
        }
    }

    /**
     * A non-null value means native resources are live and must be closed before a new share
     * starts or the service ends.
     */
    private var session: Session? = null
    /**
     * Volatile because the language callback may read it on another thread while the main and
     * worker threads write it.
     */
    @Volatile
    private var foregroundActive = false
    /**
     * On a language change, recreates the channel so its name is localized again, and reposts the
     * notification only while the service is in the foreground.
     */
    private val notificationLanguage = ShareNotificationLanguage(this) {
        createNotificationChannel()
        if (foregroundActive) startAsForeground()
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        notificationLanguage.register()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // Enters the foreground before validating the extras, so even a rejected start has met
            // the foreground requirement before stopSharing removes it.
            ACTION_START -> {
                startAsForeground()
                val data = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(EXTRA_PROJECTION_DATA, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(EXTRA_PROJECTION_DATA)
                }
                // A missing extra reads as 0, and a value of 0 or less leads to stopSharing.
                val projectId = intent.getLongExtra(EXTRA_PROJECT_ID, 0L)
                val stream = intent.getStringExtra(EXTRA_STREAM).orEmpty()
                if (data == null || projectId <= 0 || stream.isBlank()) {
                    stopSharing()
                } else {
                    worker.execute {
                        runCatching {
                            // Runs off the main thread because startSharing blocks for up to about
                            // 30 seconds on SDP and ICE waits.
                            startSharing(data, projectId, stream)
                        }.onFailure { error ->
                            Log.e(TAG, "Unable to start screen share", error)
                            reportStatus(uiText(R.string.screen_publish_failed, error.userMessage()))
                            // Skips the "stopped" status so the failure message reported just
                            // above stays visible.
                            stopSharing(reportStopped = false)
                        }
                    }
                }
            }
            ACTION_STOP -> stopSharing()
        }
        // The system will not recreate the service after killing it, so a share is never restarted
        // without fresh projection data.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        notificationLanguage.close()
        // Queued before shutdown so the worker still runs this cleanup; shutdown lets queued tasks
        // finish.
        worker.execute {
            session?.close()
            session = null
        }
        worker.shutdown()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun notification() =
        run {
            // Strings come from the app's chosen language context, not the service's own
            // resources.
            val displayContext = AppLanguages.localizedContext(this)
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle(displayContext.getString(R.string.screen_notification_title))
                .setContentText(displayContext.getString(R.string.screen_notification_body))
                .setOngoing(true)
                .build()
        }

    private fun startAsForeground() {
        foregroundActive = true
        // Microphone is added from Android R onward because audio is recorded through the audio
        // device module.
        var type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
        startForeground(NOTIFICATION_ID, notification(), type)
    }

    /**
     * Must run on the worker thread; it throws on any failure, and whatever it stored in session
     * is then closed by the caller's stopSharing.
     */
    private fun startSharing(projectionData: Intent, projectId: Long, stream: String) {
        if (
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            error("RECORD_AUDIO permission was revoked")
        }

        // Closes a previous share so a repeated start replaces it rather than leaking native
        // objects.
        session?.close()
        session = null
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(applicationContext)
                .setNativeLibraryName("lkjingle_peerconnection_so")
                .createInitializationOptions(),
        )

        // Empty until the projection exists; the audio thread may call the buffer callback before
        // it is set, so it is shared through an atomic reference.
        val screenAudioCapturer = AtomicReference<AudioBufferCallback?>()
        val audioModule = JavaAudioDeviceModule.builder(applicationContext)
            .setUseHardwareAcousticEchoCanceler(false)
            .setUseHardwareNoiseSuppressor(false)
            .setAudioBufferCallback { buffer, audioFormat, channelCount, sampleRate, bytesRead, captureTimeNs ->
                // Silence the recorded bytes before the screen audio is mixed in.
                for (index in 0 until bytesRead) {
                    buffer.put(index, 0)
                }
                screenAudioCapturer.get()?.onBuffer(
                    buffer,
                    audioFormat,
                    channelCount,
                    sampleRate,
                    bytesRead,
                    captureTimeNs,
                ) ?: captureTimeNs
            }
            .createAudioDeviceModule()
        // One EGL context is shared by the encoder, decoder and capture texture helper.
        val eglBase = EglBase.create()
        val factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioModule)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, false))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()

        // No ICE servers are configured.
        val configuration = PeerConnection.RTCConfiguration(emptyList())

        val peer = requireNotNull(
            factory.createPeerConnection(configuration, PeerObserver()),
        ) { "Failed to create PeerConnection" }
        // Fires when the projection ends outside this code, such as when the user revokes it, and
        // tears the share down.
        val mediaProjectionCallback = object : MediaProjection.Callback() {
            override fun onStop() {
                stopSharing()
            }
        }
        val capturer = ScreenCapturerAndroid(projectionData, mediaProjectionCallback)
        val textureHelper = SurfaceTextureHelper.create("ScreenCapture", eglBase.eglBaseContext)
        val videoSource = factory.createVideoSource(true)
        capturer.initialize(textureHelper, applicationContext, videoSource.capturerObserver)
        // Captures at 1280 by 720 and 30 frames per second.
        capturer.startCapture(1_280, 720, 30)

        val screenAudio = ScreenAudioCapturer(
            requireNotNull(capturer.mediaProjection),
        )
        screenAudioCapturer.set(screenAudio)

        val videoTrack = factory.createVideoTrack("screen-video", videoSource)
        val audioSource = factory.createAudioSource(MediaConstraints())
        val audioTrack = factory.createAudioTrack("screen-audio", audioSource)
        // Both tracks share the stream id, so project 42 gives "project_42" for video and audio
        // alike.
        peer.addTrack(videoTrack, listOf("project_$projectId"))
        peer.addTrack(audioTrack, listOf("project_$projectId"))

        // Stored before the SDP steps and the publish, so a failure there still stops the capture
        // and releases the native objects and the screen audio.
        session = Session(
            peer,
            factory,
            capturer,
            textureHelper,
            videoSource,
            videoTrack,
            audioSource,
            audioTrack,
            audioModule,
            eglBase,
            screenAudio,
            null,
        )
        // Order matters: the offer must be set locally before ICE gathering starts, and gathering
        // must end before the offer is read, so the single offer sent by WHIP already carries its
        // candidates.
        val offer = createOffer(peer)
        val localDescription = AwaitSdpObserver()
        peer.setLocalDescription(localDescription, offer)
        localDescription.awaitCompletion()
        waitForIceGathering(peer)
        // Reads the description back from the peer rather than using offer, because only the
        // peer's copy has the gathered candidates.
        val localOffer = requireNotNull(peer.localDescription).description
        val whipResponse = WhipClient.publish(stream, projectId, localOffer)
        // Keeps the resource URL so close can delete the WHIP resource; before this it stays null.
        session = session?.copy(resourceUrl = whipResponse.resourceUrl)
        // Failures here also propagate to the onFailure handler in onStartCommand.
        setRemoteAnswer(peer, whipResponse.sdp)

        Log.i(TAG, "WHIP screen share connected: stream=$stream project=$projectId")
        reportStatus(uiText(R.string.screen_connected, stream))
    }

    /**
     * Blocks until the observer receives the offer, throwing on failure or after 10 seconds.
     */
    private fun createOffer(peer: PeerConnection): SessionDescription {
        val observer = AwaitSdpObserver()
        peer.createOffer(observer, MediaConstraints())
        return observer.awaitDescription()
    }

    private fun setRemoteAnswer(peer: PeerConnection, sdp: String) {
        val observer = AwaitSdpObserver()
        peer.setRemoteDescription(
            observer,
            SessionDescription(SessionDescription.Type.ANSWER, sdp),
        )
        observer.awaitCompletion()
    }

    /**
     * Polls every 50 ms for up to 10 seconds; on timeout it returns without error and the offer
     * carries whatever candidates were gathered so far.
     */
    private fun waitForIceGathering(peer: PeerConnection) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (
            peer.iceGatheringState() != PeerConnection.IceGatheringState.COMPLETE &&
            System.nanoTime() < deadline
        ) {
            Thread.sleep(50)
        }
    }

    private fun stopSharing(reportStopped: Boolean = true) {
        // Calling execute after shutdown would throw, so stop requests that arrive after onDestroy
        // are dropped.
        if (worker.isShutdown) return
        worker.execute {
            session?.close()
            session = null
            // Cleared before the notification is removed so a later language change does not post
            // it again.
            foregroundActive = false
            if (reportStopped) reportStatus(uiText(R.string.share_stopped))
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * Assumes the application object is a ChiyoCastApplication; otherwise the cast throws.
     */
    private fun reportStatus(status: UiText) {
        (application as ChiyoCastApplication).controller.setScreenStatus(status)
    }

    /**
     * Ignores all peer events; ICE gathering is tracked by polling in waitForIceGathering instead.
     */
    private class PeerObserver : PeerConnection.Observer {
        override fun onSignalingChange(state: PeerConnection.SignalingState?) = Unit
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) = Unit
        override fun onIceCandidate(candidate: IceCandidate?) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit
        @Suppress("DEPRECATION")
        override fun onAddStream(stream: MediaStream?) = Unit
        @Suppress("DEPRECATION")
        override fun onRemoveStream(stream: MediaStream?) = Unit
        override fun onDataChannel(channel: DataChannel?) = Unit
        override fun onRenegotiationNeeded() = Unit
        override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) = Unit
    }

    /**
     * Turns one asynchronous create or set call into a blocking wait; each instance serves exactly
     * one call because its latch counts down only once.
     */
    private class AwaitSdpObserver : SdpObserver {
        private val completed = CountDownLatch(1)
        /**
         * Written on the WebRTC callback thread and read after the latch await, which makes the
         * write visible to the waiting thread.
         */
        private var createdDescription: SessionDescription? = null
        private var error: String? = null

        override fun onCreateSuccess(description: SessionDescription?) {
            createdDescription = description
            completed.countDown()
        }

        override fun onSetSuccess() {
            completed.countDown()
        }

        override fun onCreateFailure(value: String?) {
            error = value
            completed.countDown()
        }

        override fun onSetFailure(value: String?) {
            error = value
            completed.countDown()
        }

        /**
         * Only meaningful after a create call; after a set call createdDescription stays null and
         * this throws.
         */
        fun awaitDescription(): SessionDescription {
            awaitCompletion()
            return requireNotNull(createdDescription)
        }

        fun awaitCompletion() {
            // Throws IllegalStateException on timeout or when a failure callback stored a message.
            check(completed.await(10, TimeUnit.SECONDS)) { "Timed out waiting for SDP" }
            error?.let { error(it) }
        }
    }

    private fun createNotificationChannel() {
        // Creating a channel with an existing id updates its name, which lets the language
        // callback relocalize it; low importance posts it without sound.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                AppLanguages.localizedContext(this)
                    .getString(R.string.screen_channel),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
    }

    companion object {
        private const val ACTION_START = "com.evneto.chiyocast.START_SCREEN_SHARE"
        private const val ACTION_STOP = "com.evneto.chiyocast.STOP_SCREEN_SHARE"
        private const val EXTRA_PROJECTION_DATA = "projection_data"
        private const val EXTRA_PROJECT_ID = "project_id"
        private const val EXTRA_STREAM = "stream"
        private const val CHANNEL_ID = "screen_share"
        private const val NOTIFICATION_ID = 1001
        private const val TAG = "ScreenShareService"

        /**
         * Builds the start request; data is the projection permission result, and projectId must
         * be positive and stream non-blank or the service stops at once.
         */
        fun startIntent(
            context: Context,
            resultCode: Int,
            data: Intent,
            projectId: Long,
            stream: String,
        ): Intent = Intent(context, ScreenShareService::class.java)
            .setAction(ACTION_START)
            .putExtra(EXTRA_PROJECTION_DATA, data)
            .putExtra(EXTRA_PROJECT_ID, projectId)
            .putExtra(EXTRA_STREAM, stream)
            .putExtra("projection_result_code", resultCode)

        /**
         * Queues the same teardown as a projection stop, including the "stopped" status.
         */
        fun stopIntent(context: Context): Intent = Intent(context, ScreenShareService::class.java)
            .setAction(ACTION_STOP)
    }
}
