/*
 * Starts a camera share for the visit's widget stream, shows the outcome as the camera status, and
 * then clears the preparing flag.
 */
package com.evneto.chiyocast

import androidx.compose.runtime.MutableState

import com.evneto.chiyocast.data.CameraWidget
import com.evneto.chiyocast.data.ProjectVisit

internal suspend fun startCameraShareStatus(
    controller: AppController,
    visit: ProjectVisit,
    widget: CameraWidget,
    cameraPreparing: MutableState<Boolean>
) {
    runCatching {
        controller.startCameraShare(visit, widget.streamName)
    }.onSuccess { started ->
        controller.setCameraStatus(uiText(
            if (started) R.string.share_connecting else R.string.camera_access_failed
        ))
    }.onFailure { throwable ->
        controller.setCameraStatus(uiText(R.string.camera_start_failed, throwable.userMessage()))
    }
    // This is reached after success and after a caught failure alike, so the preparing state is
    // always cleared.
    cameraPreparing.value = false
}
