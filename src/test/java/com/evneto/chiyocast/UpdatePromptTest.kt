/*
 * Runs the launched app against releases set on the shared service and checks the update dialog it
 * shows. The first test expects a newer optional release to show a body formatted with "2.0" and
 * "1.0", a download button that opens the release URL through an ACTION_VIEW intent, and a later
 * button that removes the dialog. The second expects a release with a raised minimum supported
 * code to show the required title with no later button.
 */
package com.evneto.chiyocast

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UpdatePromptTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Sets the release back to code 1 after every test, because the service is one instance per
     * JVM and keeps its state, so a release set here would otherwise reach later tests.
     */
    @After
    fun currentReleaseAgain() = backend.setRelease(1, "1.0", 1, "https://downloads.example.com/chiyocast-1.0.apk")

    @Test
    fun newerReleaseOffersDownloadAndLaterHidesIt() {
        backend.setRelease(2, "2.0", 1, "https://downloads.example.com/chiyocast-2.0.apk")
        launchApp()
        compose.waitForText(text(R.string.update_available_body, "2.0", "1.0"))
        compose.clickText(text(R.string.update_download))
        // Robolectric records each activity the application starts, and nextStartedActivity takes
        // the oldest one not yet read, which here is the intent the download click fired.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://downloads.example.com/chiyocast-2.0.apk", opened.dataString)

        compose.clickText(text(R.string.update_later))
        compose.waitForNoText(text(R.string.update_available_title))
    }

    @Test
    fun releaseBelowTheMinimumCannotBeDismissed() {
        // The minimum supported code is 2, so the test expects the running app to treat this
        // release as required rather than optional.
        backend.setRelease(3, "3.0", 2, "https://downloads.example.com/chiyocast-3.0.apk")
        launchApp()
        compose.waitForText(text(R.string.update_required_title))
        // A required prompt must offer no way to put it off, so no node may carry the later text
        // at all.
        assertTrue(compose.onAllNodesWithText(text(R.string.update_later)).fetchSemanticsNodes().isEmpty())
    }
}
