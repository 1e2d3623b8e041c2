/*
 * Contract for a live project connection: connect or disconnect, join or leave projects by id,
 * observe connectivity changes, and create screen or camera widgets in a scene.
 */
package com.evneto.chiyocast.data

import org.json.JSONException

interface ProjectConnection {
    fun connect()
    fun disconnect()

    @Throws(JSONException::class)
    fun joinProject(projectId: Long)
    fun leaveProject(projectId: Long)

    var onConnectionChanged: (Boolean) -> Unit

    suspend fun createScreenWidget(projectId: Long, sceneId: Long, deviceName: String): ScreenWidget
    suspend fun createCameraWidget(projectId: Long, sceneId: Long, deviceName: String): CameraWidget
}
