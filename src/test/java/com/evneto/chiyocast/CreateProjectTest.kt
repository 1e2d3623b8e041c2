/*
 * Drives project creation through the UI as carol. Submitting with a blank name keeps the dialog
 * open, and a named project appears in the personal list. After carol is removed from an
 * organization on the service, creating a project there shows the forbidden error, and cancel
 * dismisses it.
 */
package com.evneto.chiyocast

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CreateProjectTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun createsForTheOwnerIgnoresBlankNameAndShowsRefusal() {
        val organization = backend.addOrganization("Makers", "carol")
        storedSession("carol", "carol-pass")
        launchApp()
        compose.waitForText(text(R.string.projects))
        compose.clickText(text(R.string.projects))
        compose.waitForText(text(R.string.projects_empty))

        compose.clickText(text(R.string.create_project))
        compose.clickText(text(R.string.create))
        compose.waitForIdle()
        // Exactly one Create text still on screen shows that the blank submit left the dialog
        // open.
        assertEquals(1, compose.onAllNodesWithText(text(R.string.create)).fetchSemanticsNodes().size)

        compose.type(text(R.string.project_name), "Carol's Show")
        compose.clickText(text(R.string.create))
        // The dialog closes once the service accepts the project.
        compose.waitForNoText(text(R.string.create))
        compose.waitForText("Carol's Show")

        // Tapping the current owner opens the owner choices, and the next tap switches to the
        // organization.
        compose.clickText(text(R.string.owner_personal, "Carol"))
        compose.clickText(text(R.string.owner_organization, "Makers"))
        compose.waitForText(text(R.string.projects_empty))
        // Membership is removed only on the service, so the app still offers Makers and the create
        // request is refused.
        backend.removeMember(organization, "carol")
        compose.clickText(text(R.string.create_project))
        compose.type(text(R.string.project_name), "Too Late")
        compose.clickText(text(R.string.create))
        compose.waitForText(text(R.string.error_forbidden))
        compose.clickText(text(R.string.cancel))
        compose.waitForNoText(text(R.string.error_forbidden))
    }
}
