/*
 * Cleanup for a Compose effect: on disposal it tells the controller that projects are no longer
 * visible.
 */
package com.evneto.chiyocast

import androidx.compose.runtime.DisposableEffectResult

internal class ProjectsVisibilityEffect(
    private val controller: AppController
) : DisposableEffectResult {
    override fun dispose() {
        controller.setProjectsVisible(false)
    }
}
