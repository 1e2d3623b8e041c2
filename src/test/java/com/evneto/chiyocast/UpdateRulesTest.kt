/*
 * Checks the update rules at two levels: the updatePrompt function on hand-built releases, and an
 * UpdateController that fetches the latest release from the service over HTTP. The controller
 * reads a local clock, `{ now }`, that the test moves by hand, which makes its 1,000 ms check
 * interval deterministic. Results still arrive asynchronously, so the test either polls the prompt
 * state or sleeps 300 ms before asserting. Each test ends by setting the shared release back to
 * code 1.
 */
package com.evneto.chiyocast

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evneto.chiyocast.data.AndroidRelease
import com.evneto.chiyocast.data.HttpReleaseSource
import kotlinx.coroutines.Dispatchers
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class UpdateRulesTest {
    /**
     * Builds a release whose name is "v" plus its code, with minimum 1 and an https URL by
     * default, so each case changes only the field it tests.
     */
    private fun release(code: Long, minimum: Long = 1, url: String = "https://example.com/app.apk") =
        AndroidRelease(code, "v$code", minimum, url)

    @After
    fun currentReleaseAgain() = backend.setRelease(1, "1.0", 1, "https://downloads.example.com/chiyocast-1.0.apk")

    @Test
    fun promptOnlyForNewerHttpsReleasesAndRequiredBelowTheMinimum() {
        assertNull(updatePrompt(5, "5", release(5), null))
        // A newer release served over plain http must give no prompt at all, just like an equal
        // version code.
        assertNull(updatePrompt(5, "5", release(6, url = "http://example.com/app.apk"), null))
        assertEquals(false, updatePrompt(5, "5", release(6), null)?.required)
        assertNull(updatePrompt(5, "5", release(6), dismissedVersionCode = 6))
        // Minimum 7 is above the installed code 5, so the prompt is required and shows even though
        // version 7 was dismissed.
        assertEquals(true, updatePrompt(5, "5", release(7, minimum = 7), dismissedVersionCode = 7)?.required)
    }

    @Test
    fun checksOncePerIntervalAndKeepsADismissedVersionHidden() {
        backend.setRelease(2, "2.0", 1, "https://downloads.example.com/chiyocast-2.0.apk")
        var now = 0L
        val updates = UpdateController(HttpReleaseSource(OkHttpClient()), 1, "1.0", { now }, Dispatchers.Unconfined, interval = 1_000)
        // Calls check and then polls the prompt every 10 ms for at most 10 seconds of wall time;
        // on timeout it returns quietly and leaves the asserts that follow to fail.
        fun checkAndWait() {
            updates.check()
            val deadline = System.currentTimeMillis() + 10_000
            while (updates.prompt.value == null && System.currentTimeMillis() < deadline) Thread.sleep(10)
        }
        checkAndWait()
        assertEquals("2.0", updates.prompt.value?.release?.versionName)
        updates.dismiss()
        // 2,000 is past the 1,000 ms interval after the first check at 0, so this check runs, and
        // the prompt must stay empty only because version 2 was dismissed.
        now = 2_000
        updates.check()
        Thread.sleep(300)
        assertNull("a dismissed version stays hidden", updates.prompt.value)

        backend.setRelease(3, "3.0", 2, "https://downloads.example.com/chiyocast-3.0.apk")
        // 2,500 is only 500 ms after the check at 2,000, so the new release 3 must not be picked
        // up yet.
        now = 2_500
        updates.check()
        Thread.sleep(300)
        assertNull("a check within the interval is skipped", updates.prompt.value)
        // 4,000 is well past the interval, so release 3 is fetched; its minimum 2 is above the
        // controller's code 1, which makes it required.
        now = 4_000
        checkAndWait()
        val prompt = updates.prompt.value!!
        assertTrue(prompt.required)
        // Dismissing a required prompt must leave the same prompt in place.
        updates.dismiss()
        assertEquals(prompt, updates.prompt.value)
    }
}
