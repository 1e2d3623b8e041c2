/*
 * Checks the profile screen with bob's email and unverified state. Picking Japanese stores the
 * choice, and after the activity is recreated the UI is in Japanese. The finally block resets the
 * language to System so later tests start in the default. Logout asks for confirmation first:
 * cancelling keeps the refresh token, while confirming clears it and returns to the login screen.
 */
package com.evneto.chiyocast

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evneto.chiyocast.data.SecureSessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProfileTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun showsTheUserAndKeepsTheChosenLanguage() {
        storedSession("bob", "bob-pass")
        val scenario = launchApp()
        compose.clickText(text(R.string.profile))
        compose.waitForText("bob@example.com")
        compose.waitForText(text(R.string.email_unverified))
        try {
            compose.clickText(text(R.string.language))
            compose.clickText("日本語")
            // The choice is stored right away, before any recreation.
            assertEquals(AppLanguage.Japanese, AppLanguages.selected(app))
            // The system applies a per-app language by recreating the activity.
            scenario.recreate()
            compose.waitForText("プロフィール")
        } finally {
            AppLanguages.select(AppLanguage.System)
        }
    }

    @Test
    fun logoutAsksFirstThenClearsTheSession() {
        storedSession("carol", "carol-pass")
        launchApp()
        compose.clickText(text(R.string.profile))
        compose.clickText(text(R.string.logout))
        // Cancelling must leave both the screen and the stored token as they were.
        compose.clickText(text(R.string.cancel))
        compose.waitForText("carol@example.com")
        assertNotNull(SecureSessionStore(app).refreshToken)

        // The first tap opens the confirmation, and the second is that dialog's own Logout button.
        compose.clickText(text(R.string.logout))
        compose.clickText(text(R.string.logout))
        compose.waitForText(text(R.string.login_intro))
        assertNull(SecureSessionStore(app).refreshToken)
    }
}
