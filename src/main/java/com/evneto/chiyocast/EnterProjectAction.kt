/*
 * A click callback that asks the controller to enter the held project by its id.
 */
package com.evneto.chiyocast

import com.evneto.chiyocast.data.ProjectSummary

internal class EnterProjectAction(
    private val controller: AppController,
    private val project: ProjectSummary
) : () -> Unit {
    override fun invoke() {
        controller.enterProject(project.id)
    }
}
