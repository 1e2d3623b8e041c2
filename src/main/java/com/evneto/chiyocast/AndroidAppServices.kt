package com.evneto.chiyocast

import android.app.Application
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import com.evneto.chiyocast.data.ApiClient
import com.evneto.chiyocast.data.AppWebSocket
import com.evneto.chiyocast.data.DeviceIdStore
import com.evneto.chiyocast.data.ProjectVisit
import com.evneto.chiyocast.data.SecureSessionStore
import com.evneto.chiyocast.stream.CameraShareService
import com.evneto.chiyocast.stream.ScreenShareService
import okhttp3.OkHttpClient

/**
 * Android implementation for AppServices.
 *
 * Wires up session storage, the shared HTTP client, the device identity and the
 * foreground services used for screen and camera sharing.
 */
class AndroidAppServices(private val application: Application) : AppServices {
    // Storage for session tokens
    private val session = SecureSessionStore(application)

    // Shared HTTP client instance for all API calls and WebSocket connections
    private val http = OkHttpClient.Builder().build()

    // Device identifier
    override val deviceId = DeviceIdStore(application).id

    // Human-readable device name
    override val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}"

    // REST API client
    override val api = ApiClient(http, session)

    // WebSocket connection; uses the API client to refresh the session token
    override val connection = AppWebSocket(http, session, deviceId, api::refresh)

    override fun clearSession() { session.clear() }

    /**
     * Starts a foreground service for screen sharing.
     *
     * @param visit Project visit containing the project details
     * @param resultCode Activity result code from the MediaProjection consent dialog
     * @param data Intent data from the MediaProjection consent dialog
     * @param stream Stream identifier passed to the service
     */
    override fun startScreenShare(visit: ProjectVisit, resultCode: Int, data: Intent, stream: String) {
        // ContextCompat uses startForegroundService on API 26 and later, so ScreenShareService
        // must call startForeground promptly or the system stops it. The consent result code and
        // intent pass through unchanged; only projectId and stream are taken from the visit.
        ContextCompat.startForegroundService(
            application,
            ScreenShareService.startIntent(application, resultCode, data, visit.projectId, stream)
        )
    }

    /**
     * Starts a foreground service for camera sharing.
     *
     * @param visit Project visit containing the project details
     * @param stream Stream identifier passed to the service
     */
    override fun startCameraShare(visit: ProjectVisit, stream: String) {
        // The same foreground rule applies here. No consent result is needed, and only projectId
        // is read from the visit.
        ContextCompat.startForegroundService(
            application,
            CameraShareService.startIntent(application, visit.projectId, stream)
        )
    }

    /**
     * Stops all active screen and camera share foreground services.
     */
    override fun stopSharing() {
        // Both services are stopped every time. stopService on a service that is not running does
        // nothing, so callers need not track which share is active.
        application.stopService(Intent(application, ScreenShareService::class.java))
        application.stopService(Intent(application, CameraShareService::class.java))
    }
}
