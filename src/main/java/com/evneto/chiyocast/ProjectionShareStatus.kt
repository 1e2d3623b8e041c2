/*
 * Starts a screen share from an activity result for the visit's widget stream, shows the outcome
 * as the screen status, and then clears the preparing flag.
 */
package com.evneto.chiyocast

import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

import com.evneto.chiyocast.data.ProjectVisit
import com.evneto.chiyocast.data.ScreenWidget

internal suspend fun startScreenShareStatus(
    controller: AppController,
    visit: ProjectVisit,
    result: ActivityResult,
    widget: ScreenWidget,
    screenPreparing: MutableState<Boolean>
) {
    runCatching {
        // If the result has no data, the !! throws inside runCatching, so the status reports a
        // start failure.
        controller.startScreenShare(
            visit,
            result.resultCode,
            result.data!!,
            widget.streamName
        )
    }.onSuccess { started ->
        controller.setScreenStatus(uiText(
            if (started) R.string.share_connecting else R.string.screen_access_failed
        ))
    }.onFailure { throwable ->
        controller.setScreenStatus(uiText(R.string.screen_start_failed, throwable.userMessage()))
    }
    // This is reached after either outcome, so the preparing state never persists.
    screenPreparing.value = false
}
