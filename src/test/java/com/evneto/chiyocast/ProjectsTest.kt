/*
 * Walks the owner picker from alice's personal projects to two organizations. When her membership
 * of the selected organization is removed on the service, refresh shows the removed notice and
 * falls back to her personal projects.
 */
package com.evneto.chiyocast

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProjectsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun listsEachOwnersProjectsAndFallsBackWhenAnOrganizationIsRemoved() {
        val removed = backend.addOrganization("Short Lived", "alice")
        storedSession("alice", "alice-pass")
        launchApp()
        compose.waitForText(text(R.string.projects))
        compose.clickText(text(R.string.projects))
        compose.waitForText("Alice's Channel")

        // The picker's button shows the current owner, and tapping it lists the other owners.
        compose.clickText(text(R.string.owner_personal, "Alice"))
        compose.clickText(text(R.string.owner_organization, "Evening Show"))
        compose.waitForText("Evening Show Main")

        compose.clickText(text(R.string.owner_organization, "Evening Show"))
        compose.clickText(text(R.string.owner_organization, "Short Lived"))
        compose.waitForText(text(R.string.projects_empty))

        // The app still has Short Lived selected when the service drops alice from it.
        backend.removeMember(removed, "alice")
        compose.clickText(text(R.string.refresh))
        compose.waitForText(text(R.string.organization_removed))
        compose.waitForText("Alice's Channel")
    }
}
