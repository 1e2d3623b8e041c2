/*
 * Checks that news served by the service shows once the app starts, and that an item added on the
 * service afterwards appears after tapping refresh.
 */
package com.evneto.chiyocast

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NewsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun showsServedNewsAndRefreshShowsANewItem() {
        storedSession("carol", "carol-pass")
        launchApp()
        compose.waitForText("Maintenance window")
        backend.addNews("Fresh from the studio", "Just published")
        compose.clickText(text(R.string.refresh))
        compose.waitForText("Fresh from the studio")
    }
}
