package com.evneto.chiyocast

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (scripts/start.sh): Robolectric creates the manifest's application and launcher
 * activity, against the stand-in named by the -Dchiyocast.* settings (or one of its own). It prints
 * what each screen shows, signs in with a seeded account and saves a screenshot of each screen.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        if (System.getProperty("chiyocast.api_base_url") == null) backend
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        show(scenario, "login")
        val (username, password) = System.getProperty("chiyocast.account", "alice:alice-pass").split(":")
        compose.signIn(username, password)
        compose.waitForText(text(R.string.profile))
        for (tab in MainTab.entries) {
            compose.clickText(text(tab.label))
            show(scenario, tab.name.lowercase())
        }
    }

    private fun show(scenario: ActivityScenario<MainActivity>, screen: String) {
        // Lets the screen's calls to the service come back.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        compose.waitForIdle()
        val texts = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { nodes -> nodes.flatMap { it.children }.ifEmpty { null } }.flatten()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
        }
        println("== $screen\n" + texts.joinToString("\n") { "  $it" })
        val file = File("target/screen-$screen.png")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("   screenshot: $file")
    }
}
