package com.evneto.chiyocast.data

/**
 * One entry of ProjectDetail.cameraWidgets; the camera and its audio are separate sources.
 */
data class CameraWidget(
    val id: Long,
    val createdBy: String,
    val webcamSourceId: String,
    val audioSourceId: String,
    val streamName: String,
)
