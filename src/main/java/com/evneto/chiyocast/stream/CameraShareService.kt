/*
 * Publishes the device camera and microphone as one WebRTC stream from a foreground service,
 * driven by start, stop and switch intents. Each action posts its work to a single worker thread,
 * so the shared Session is created, replaced, switched and closed only on that thread. Start
 * promotes the service to foreground, then on the worker builds the native objects, waits for the
 * offer and ICE gathering, sends the offer through WhipClient.publish, and applies the returned
 * answer. Progress and errors go to the application controller as status text. Stop and destroy
 * close the Session, which deletes the remote resource and releases the native objects.
 */
package com.evneto.chiyocast.stream

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.evneto.chiyocast.AppLanguages
import com.evneto.chiyocast.ChiyoCastApplication
import com.evneto.chiyocast.LocalizedException
import com.evneto.chiyocast.R
import com.evneto.chiyocast.UiText
import com.evneto.chiyocast.uiText
import com.evneto.chiyocast.userMessage
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import livekit.org.webrtc.AudioSource
import livekit.org.webrtc.AudioTrack
import livekit.org.webrtc.Camera1Enumerator
import livekit.org.webrtc.Camera2Enumerator
import livekit.org.webrtc.CameraVideoCapturer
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
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription
import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.VideoSource
import livekit.org.webrtc.VideoTrack
import livekit.org.webrtc.audio.JavaAudioDeviceModule

class CameraShareService : Service() {
    /**
     * Written on the main thread by startAsForeground and on the worker by stopCamera, so it is
     * volatile; the language callback reads it to decide whether to post the notification again.
     */
    @Volatile private var foregroundActive = false
    /**
     * One thread runs start, switch, stop and destroy work in the order they arrive, so a stop
     * waits until a running start finishes or times out.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private var session: Session? = null
    /**
     * Rebuilds the channel so its name follows the current language, and posts the notification
     * again only while the service is in the foreground.
     */
    private val notificationLanguage = ShareNotificationLanguage(this) {
        createChannel()
        if (foregroundActive) startAsForeground()
    }

    override fun onCreate() {
        super.onCreate()
        createChannel()
        notificationLanguage.register()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // Runs on the calling thread before the slow setup is queued, so the service is in
                // the foreground while the camera and network work runs.
                startAsForeground()
                val stream = intent.getStringExtra(EXTRA_STREAM).orEmpty()
                // Missing extras become an empty stream and project 0, which startCamera rejects
                // with error_camera_parameters.
                val project = intent.getLongExtra(EXTRA_PROJECT_ID, 0)
                worker.execute {
                    try {
                        startCamera(stream, project)
                    } catch (error: Throwable) {
                        Log.e(TAG, "Camera publish failed", error)
                        report(uiText(R.string.camera_publish_failed, error.userMessage()))
                        // Passes false so the failure message is not replaced by share_stopped;
                        // the teardown is queued behind this task on the same worker.
                        stopCamera(reportStopped = false)
                    }
                }
            }
            ACTION_STOP -> stopCamera()
            // Does nothing when no share is running.
            ACTION_SWITCH -> worker.execute { session?.capturer?.switchCamera(null) }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        notificationLanguage.close()
        worker.execute {
            session?.close()
            session = null
        }
        // The close task is queued before shutdown, so it still runs after any queued work;
        // shutdown does not interrupt a task that is already running.
        worker.shutdown()
        super.onDestroy()
    }

    private fun startCamera(stream: String, projectId: Long) {
        // For example, project 0 or a blank stream fails here, before any native object exists.
        if (stream.isBlank() || projectId <= 0) throw LocalizedException(uiText(R.string.error_camera_parameters))
        // A second start closes the previous share, including its remote resource, before it
        // builds a new one.
        session?.close()
        session = null
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(this)
                .setNativeLibraryName("lkjingle_peerconnection_so")
                .createInitializationOptions(),
        )
        val egl = EglBase.create()
        val audioModule = JavaAudioDeviceModule.builder(this).createAudioDeviceModule()
        val factory = PeerConnectionFactory.builder().setAudioDeviceModule(audioModule)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, false))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
        // With an empty ICE server list only local host candidates are gathered.
        val peer = requireNotNull(factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), Observer()))
        val capturer = cameraCapturer()
        val helper = SurfaceTextureHelper.create("CameraCapture", egl.eglBaseContext)
        val videoSource = factory.createVideoSource(false)
        capturer.initialize(helper, this, videoSource.capturerObserver)
        // Requests 1280x720 at 30 fps; the capturer picks the nearest format the camera supports.
        capturer.startCapture(1280, 720, 30)
        val videoTrack = factory.createVideoTrack("camera-video", videoSource)
        val audioSource = factory.createAudioSource(MediaConstraints())
        val audioTrack = factory.createAudioTrack("camera-audio", audioSource)
        // Both tracks use the same stream id, for example project 42 gives "project_42", so the
        // receiver groups them into one stream.
        val streamIds = listOf("project_$projectId")
        peer.addTrack(videoTrack, streamIds)
        peer.addTrack(audioTrack, streamIds)
        // Stored before the SDP steps and the publish, so a failure there still closes the camera
        // and the native objects.
        session = Session(peer, factory, capturer, helper, videoSource, videoTrack, audioSource, audioTrack, audioModule, egl, null)
        // Blocks this worker until the offer is created, failing after 10 seconds or on an SDP
        // error.
        val offer = AwaitSdp().also { observer -> peer.createOffer(observer, MediaConstraints()) }.description()
        AwaitSdp().also { observer -> peer.setLocalDescription(observer, offer); observer.complete() }
        // Give ICE gathering up to 10 seconds so the published offer carries the candidates.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        // Polls every 50 ms, about 200 times at most; on timeout it goes on without error and
        // publishes whatever candidates were gathered.
        while (peer.iceGatheringState() != PeerConnection.IceGatheringState.COMPLETE && System.nanoTime() < deadline) {
            Thread.sleep(50)
        }
        // Reads the peer's current local description and not offer, because the candidates
        // gathered above are added to it after it is set.
        val localOffer = requireNotNull(peer.localDescription).description
        val response = WhipClient.publish(stream, projectId, localOffer)
        // Records the resource URL from the publish response so close can delete it on the server.
        session = session?.copy(resource = response.resourceUrl)
        AwaitSdp().also { observer ->
            peer.setRemoteDescription(observer, SessionDescription(SessionDescription.Type.ANSWER, response.sdp))
            observer.complete()
        }
        report(uiText(R.string.camera_connected))
    }

    private fun cameraCapturer(): CameraVideoCapturer {
        // Camera2 is used where supported; otherwise Camera1 captures to a texture.
        val enumerator = if (Camera2Enumerator.isSupported(this)) Camera2Enumerator(this) else Camera1Enumerator(true)
        val names = enumerator.deviceNames
        // Prefers the first front-facing camera and falls back to the first listed one; an empty
        // list raises error_no_camera.
        val name = names.firstOrNull(enumerator::isFrontFacing) ?: names.firstOrNull() ?: throw LocalizedException(uiText(R.string.error_no_camera))
        return requireNotNull(enumerator.createCapturer(name, null))
    }

    private fun stopCamera(reportStopped: Boolean = true) {
        // After onDestroy has shut the worker down, execute would throw, so a late stop is
        // ignored.
        if (worker.isShutdown) return
        worker.execute {
            session?.close()
            session = null
            foregroundActive = false
            if (reportStopped) report(uiText(R.string.share_stopped))
            // Removes the notification as well as leaving the foreground.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun report(value: UiText) {
        (application as ChiyoCastApplication).controller.setCameraStatus(value)
    }

    private fun notification(): Notification {
        // Text comes from the app's chosen language context, not the system locale.
        val context = AppLanguages.localizedContext(this)
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle(context.getString(R.string.camera_notification_title))
            .setContentText(context.getString(R.string.camera_notification_body))
            .setOngoing(true)
            .build()
    }

    private fun startAsForeground() {
        foregroundActive = true
        val notification = notification()
        // From API 30 the foreground start declares camera and microphone use; older versions take
        // no type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(ID, notification)
        }
    }

    private fun createChannel() {
        // Creating a channel with an existing id updates its name, which is how a language change
        // reaches the channel.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, AppLanguages.localizedContext(this).getString(R.string.camera_channel), NotificationManager.IMPORTANCE_LOW),
        )
    }

    /**
     * All callbacks are ignored; ICE progress is checked by polling iceGatheringState instead.
     */
    private class Observer : PeerConnection.Observer {
        override fun onSignalingChange(state: PeerConnection.SignalingState?) = Unit
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) = Unit
        override fun onIceCandidate(candidate: IceCandidate?) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit
        override fun onAddStream(stream: MediaStream?) = Unit
        override fun onRemoveStream(stream: MediaStream?) = Unit
        override fun onDataChannel(channel: DataChannel?) = Unit
        override fun onRenegotiationNeeded() = Unit
        override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) = Unit
    }

    /**
     * Turns one asynchronous SDP call into a blocking wait: success or failure counts the latch
     * down once. complete throws IllegalStateException on timeout or on a reported error, and the
     * latch makes the callback's writes visible to the waiting thread.
     */
    private class AwaitSdp : SdpObserver {
        private val latch = CountDownLatch(1)
        private var sdp: SessionDescription? = null
        private var error: String? = null
        override fun onCreateSuccess(description: SessionDescription?) { sdp = description; latch.countDown() }
        override fun onSetSuccess() = latch.countDown()
        override fun onCreateFailure(error: String?) { this.error = error; latch.countDown() }
        override fun onSetFailure(error: String?) { this.error = error; latch.countDown() }
        fun complete() { check(latch.await(10, TimeUnit.SECONDS)); error?.let { error(it) } }
        /**
         * Used for create calls, where a result SDP is expected; set calls use complete alone.
         */
        fun description(): SessionDescription { complete(); return requireNotNull(sdp) }
    }

    /**
     * Holds every native object of one share so they can be released together.
     */
    private data class Session(
        val peer: PeerConnection,
        val factory: PeerConnectionFactory,
        val capturer: CameraVideoCapturer,
        val helper: SurfaceTextureHelper,
        val videoSource: VideoSource,
        val videoTrack: VideoTrack,
        val audioSource: AudioSource,
        val audioTrack: AudioTrack,
        val audioModule: JavaAudioDeviceModule,
        val egl: EglBase,
        val resource: String?,
    ) {
        fun close() {
            // Failures deleting the remote resource or stopping capture are ignored so the native
            // objects below are still released.
            runCatching { WhipClient.delete(resource) }
            runCatching { capturer.stopCapture() }
            capturer.dispose(); helper.dispose(); videoTrack.dispose(); audioTrack.dispose()
            videoSource.dispose(); audioSource.dispose(); peer.close(); peer.dispose()
            // The factory, audio module and EGL context are released last, after the tracks,
            // sources and peer that use them.
            factory.dispose(); audioModule.release(); egl.release()
        }
    }

    companion object {
        private const val ACTION_START = "com.evneto.chiyocast.START_CAMERA"
        private const val ACTION_STOP = "com.evneto.chiyocast.STOP_CAMERA"
        private const val ACTION_SWITCH = "com.evneto.chiyocast.SWITCH_CAMERA"
        private const val EXTRA_STREAM = "stream"
        private const val EXTRA_PROJECT_ID = "project_id"
        private const val CHANNEL = "camera_share"
        /**
         * Notification id used for the foreground notification; channel changes update it in
         * place.
         */
        private const val ID = 1002
        private const val TAG = "CameraShareService"
        /**
         * The stream and project extras must be a non-blank name and a positive id, or the start
         * fails with error_camera_parameters.
         */
        fun startIntent(context: Context, projectId: Long, stream: String): Intent =
            Intent(context, CameraShareService::class.java).setAction(ACTION_START)
                .putExtra(EXTRA_PROJECT_ID, projectId)
                .putExtra(EXTRA_STREAM, stream)
        fun stopIntent(context: Context): Intent = Intent(context, CameraShareService::class.java).setAction(ACTION_STOP)
        fun switchIntent(context: Context): Intent = Intent(context, CameraShareService::class.java).setAction(ACTION_SWITCH)
    }
}
