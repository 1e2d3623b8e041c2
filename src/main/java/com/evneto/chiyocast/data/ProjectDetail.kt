/*
 * Bundles a project summary with its current scene and its widget lists.
 */
package com.evneto.chiyocast.data

data class ProjectDetail(
    val project: ProjectSummary,
    val currentSceneId: Long,
    val screenWidgets: List<ScreenWidget>,
    val cameraWidgets: List<CameraWidget>,
)
