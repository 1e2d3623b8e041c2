/*
 * Renders one row of the lazy project list as a project card, which is disabled while a project is
 * being entered.
 */
package com.evneto.chiyocast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.evneto.chiyocast.data.ProjectSummary

internal class ProjectItemContent(
    private val items: List<*>,
    private val state: AppState,
    private val controller: AppController
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a ProjectSummary; any other type throws a ClassCastException here.
        val project = items[index] as ProjectSummary
        val enabled = !state.enteringProject
        // The callback is remembered per controller and project, so recomposition reuses it.
        val onClick: () -> Unit = remember(controller, project) {
            EnterProjectAction(controller, project)
        }
        ProjectCard(project, enabled, onClick)
    }
}
