package com.evneto.chiyocast

import android.content.Intent
import com.evneto.chiyocast.data.BackendApi
import com.evneto.chiyocast.data.ProjectConnection
import com.evneto.chiyocast.data.ProjectVisit

/**
 * Interface that decouples UI and business logic from platform-specific implementations.
 *
 * Implemented by [AndroidAppServices].
 */
interface AppServices {
    /** Device identifier */
    val deviceId: String

    /** Human-readable device name */
    val deviceName: String

    /** Backend REST API client */
    val api: BackendApi

    /** Real-time project connection */
    val connection: ProjectConnection

    /** Clears stored session credentials */
    fun clearSession()

    /**
     * Starts screen sharing.
     *
     * @param visit Project visit containing the project details
     * @param resultCode Result code of the screen capture permission request
     * @param data Data returned by the screen capture permission request
     * @param stream Stream identifier
     */
    fun startScreenShare(visit: ProjectVisit, resultCode: Int, data: Intent, stream: String)

    /**
     * Starts camera sharing.
     *
     * @param visit Project visit containing the project details
     * @param stream Stream identifier
     */
    fun startCameraShare(visit: ProjectVisit, stream: String)

    /** Stops all active screen and camera sharing */
    fun stopSharing()
}
