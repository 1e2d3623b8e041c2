/*
 * Holds user-facing text as a string resource id plus format arguments and resolves it against a
 * Context only when it is shown, either directly or through the composable localized helper.
 * userMessage maps any thrown error onto such a text.
 */
package com.evneto.chiyocast

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.evneto.chiyocast.data.HttpError
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.TimeoutCancellationException

data class UiText(val resource: Int, val arguments: List<Any> = emptyList()) {
    fun resolve(context: Context): String {
        // Nested UiText arguments are resolved first, so a message can embed another localized
        // string as a format argument.
        val resolvedArguments = arguments.map { argument ->
            if (argument is UiText) argument.resolve(context) else argument
        }
        return context.getString(resource, *resolvedArguments.toTypedArray())
    }
}

internal fun uiText(resource: Int, vararg arguments: Any): UiText = UiText(resource, arguments.toList())

@Composable
internal fun localized(text: UiText): String = text.resolve(LocalContext.current)

internal fun Throwable.userMessage(): UiText = when (this) {
    is LocalizedException -> text
    is HttpError -> when {
        // The errorKey test runs before the status codes, so an invalid_grant error reports bad
        // credentials whatever its code.
        errorKey == "invalid_grant" -> uiText(R.string.error_credentials)
        code == 401 -> uiText(R.string.error_session)
        code == 403 -> uiText(R.string.error_forbidden)
        code == 404 -> uiText(R.string.error_not_found)
        code == 429 -> uiText(R.string.error_rate_limit)
        code >= 500 -> uiText(R.string.error_server)
        else -> uiText(R.string.error_http, code)
    }

    is SocketTimeoutException, is TimeoutCancellationException -> uiText(R.string.error_timeout)
    is IOException -> uiText(R.string.error_network)
    is SecurityException -> uiText(R.string.error_permission)
    else -> uiText(R.string.error_request)
}
