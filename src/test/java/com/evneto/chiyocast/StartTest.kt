/*
 * At start, a stored refresh token signs bob in without the login screen. A token the service
 * refuses instead returns the app to login and is removed from the store.
 */
package com.evneto.chiyocast

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evneto.chiyocast.data.SecureSessionStore
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun storedRefreshTokenSignsInStraightAway() {
        storedSession("bob", "bob-pass")
        launchApp()
        compose.waitForText(text(R.string.profile))
        compose.clickText(text(R.string.profile))
        compose.waitForText("bob@example.com")
    }

    @Test
    fun refusedRefreshTokenReturnsToLogin() {
        // Reads backend first so its setup is done before the app starts with the tokens saved by
        // hand below.
        backend
        SecureSessionStore(app).saveTokens("stale-access", "refused-refresh", 0)
        launchApp()
        compose.waitForText(text(R.string.login_intro))
        // The refused token is cleared, so the next start does not try it again.
        assertNull(SecureSessionStore(app).refreshToken)
    }
}
