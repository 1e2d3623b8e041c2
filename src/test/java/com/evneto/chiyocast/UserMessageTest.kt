/*
 * Checks how userMessage turns failures into texts, resolved against the app's resources so they
 * compare with text(...). For HttpError the error key decides before the status: the two 401s
 * differ only in "invalid_grant" versus "invalid_token". Other statuses map by code, and an
 * unmapped 418 falls back to a text naming the code. Other throwables map by kind:
 * SocketTimeoutException, though an IOException, expects the timeout text. A LocalizedException
 * resolves its own text together with its nested argument.
 */
package com.evneto.chiyocast

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evneto.chiyocast.data.HttpError
import java.io.IOException
import java.net.SocketTimeoutException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class UserMessageTest {
    /**
     * resolve(app) formats the result with the application context, the same context text(...)
     * uses, so both sides come from one set of resources.
     */
    private fun message(error: Throwable) = error.userMessage().resolve(app)

    @Test
    fun httpErrorsMapByErrorKeyBeforeStatus() {
        assertEquals(text(R.string.error_credentials), message(HttpError(401, "bad", "invalid_grant")))
        assertEquals(text(R.string.error_session), message(HttpError(401, "expired", "invalid_token")))
        assertEquals(text(R.string.error_forbidden), message(HttpError(403, "", null)))
        assertEquals(text(R.string.error_not_found), message(HttpError(404, "", null)))
        assertEquals(text(R.string.error_rate_limit), message(HttpError(429, "", null)))
        assertEquals(text(R.string.error_server), message(HttpError(503, "", null)))
        assertEquals("The service answered with error 418", message(HttpError(418, "", null)))
    }

    @Test
    fun otherFailuresMapByKind() {
        assertEquals(text(R.string.error_timeout), message(SocketTimeoutException()))
        assertEquals(text(R.string.error_network), message(IOException()))
        assertEquals(text(R.string.error_permission), message(SecurityException()))
        assertEquals(
            text(R.string.access_check_failed, text(R.string.error_no_camera)),
            message(LocalizedException(uiText(R.string.access_check_failed, uiText(R.string.error_no_camera)))),
        )
        // An exception of a kind no rule names falls back to the general request error.
        assertEquals(text(R.string.error_request), message(IllegalStateException()))
    }
}
