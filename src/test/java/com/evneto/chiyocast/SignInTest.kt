/*
 * Signs in with a wrong password and expects the credentials error. It then retypes only the
 * password, which shows the username field kept its value, and expects the profile to show alice's
 * email and name.
 */
package com.evneto.chiyocast

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SignInTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun wrongPasswordShowsCredentialsErrorThenSignsIn() {
        launchApp()
        compose.signIn("alice", "wrong")
        compose.waitForText(text(R.string.error_credentials))

        // Only the password is replaced, and the username stays from the first attempt.
        compose.type(text(R.string.password), "alice-pass")
        compose.clickText(text(R.string.login))
        compose.waitForText(text(R.string.profile))
        compose.clickText(text(R.string.profile))
        compose.waitForText("alice@example.com")
        compose.waitForText("Alice")
    }
}
