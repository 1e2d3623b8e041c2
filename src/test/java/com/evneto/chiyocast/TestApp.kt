package com.evneto.chiyocast

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evneto.chiyocast.data.SecureSessionStore
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.OkHttpClient
import okhttp3.Request
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import standin.backend.StandInBackend

/** The stand-in service, started once per JVM; the app's URLs point at it. */
internal val backend: StandInBackend get() = StandInBackend.shared()

internal val app: ChiyoCastApplication get() = ApplicationProvider.getApplicationContext()

internal fun text(id: Int, vararg arguments: Any): String = app.getString(id, *arguments)

/** Starts the app as the launcher does, after the stand-in is up. */
internal fun launchApp(): ActivityScenario<MainActivity> {
    backend
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Signs in on the service and stores the tokens, as an earlier run of the app would have. */
internal fun storedSession(username: String, password: String) {
    val tokens = tokens(username, password)
    val session = SecureSessionStore(app)
    session.saveTokens(tokens.getString("access_token"), tokens.getString("refresh_token"), session.generation)
}

private fun tokens(username: String, password: String): JSONObject {
    backend
    val form = FormBody.Builder().add("grant_type", "password").add("login_type", "username")
        .add("username", username).add("password", password).build()
    val request = Request.Builder().url("${System.getProperty("chiyocast.oauth_base_url")}/token").post(form).build()
    return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
}

/** Creates a project on the service as the given user, as another device of theirs would. */
internal fun createdProject(username: String, password: String, path: String, name: String): Long {
    backend
    val body = JSONObject().put("name", name).put("description", "$name description").toString()
    val request = Request.Builder().url("${System.getProperty("chiyocast.api_base_url")}$path")
        .header("Authorization", "Bearer ${tokens(username, password).getString("access_token")}")
        .post(body.toRequestBody("application/json".toMediaType())).build()
    return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()).getLong("id") }
}

/** Waits for the condition while time passes on the main thread, so delayed work there runs too. */
internal fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(10_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    condition()
}

internal fun ComposeTestRule.waitForText(text: String, substring: Boolean = true) =
    waitFor { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeTestRule.waitForNoText(text: String) = waitFor { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

/** Clicks the text once shown; of several, the topmost (a menu or dialog over the screen). */
internal fun ComposeTestRule.clickText(text: String) {
    waitForText(text, substring = false)
    onAllNodesWithText(text).onLast().apply { runCatching { performScrollTo() } }.performClick()
}

/** Types into the text field with the given label. */
internal fun ComposeTestRule.type(label: String, value: String) =
    onNode(hasSetTextAction() and hasText(label)).apply { performTextClearance() }.performTextInput(value)

/** Signs in through the login screen. */
internal fun ComposeTestRule.signIn(username: String, password: String) {
    waitForText(text(R.string.login_intro))
    clickText(text(R.string.username))
    type(text(R.string.username), username)
    type(text(R.string.password), password)
    clickText(text(R.string.login))
}
