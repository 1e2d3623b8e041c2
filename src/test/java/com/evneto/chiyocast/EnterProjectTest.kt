/*
 * Opens a project from the list and checks its details, its share status and that the reconnecting
 * notice clears, then goes back to the list. The second test deletes an open project on the
 * service. Bringing the activity back to the front makes the app find it gone, so it shows the
 * revoked-access error and returns to the list once the error is closed.
 */
package com.evneto.chiyocast

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class EnterProjectTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun showsDetailsAndCollaborationThenBackLeaves() {
        storedSession("alice", "alice-pass")
        launchApp()
        compose.clickText(text(R.string.projects))
        compose.clickText("Alice's Channel")
        compose.waitForText("Weekly game streams")
        compose.waitForText(text(R.string.share_status, text(R.string.share_idle)))
        // Once the project connection is up, the reconnecting notice goes away.
        compose.waitForNoText(text(R.string.collaboration_reconnecting))
        compose.clickText(text(R.string.back))
        // The create-project action is on the list screen, so seeing it shows the list is back.
        compose.waitForText(text(R.string.create_project))
    }

    @Test
    fun revokedAccessReturnsToTheListWithAClosableError() {
        // The project is made on the service before the app starts, so it appears in Bob's list.
        val project = createdProject("bob", "bob-pass", "/me/projects", "Bob's Rehearsal")
        storedSession("bob", "bob-pass")
        val scenario = launchApp()
        compose.clickText(text(R.string.projects))
        compose.clickText("Bob's Rehearsal")
        compose.waitForText("Bob's Rehearsal description")

        backend.deleteProject(project)
        // Returning to the front re-checks the open project.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForText(text(R.string.project_access_revoked))
        compose.clickText(text(R.string.close))
        compose.waitForNoText(text(R.string.project_access_revoked))
        // Closing the error also leaves the project and shows the list.
        compose.waitForText(text(R.string.create_project))
    }
}
