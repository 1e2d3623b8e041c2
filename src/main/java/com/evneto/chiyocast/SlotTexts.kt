/*
 * Holds composable lambdas that each draw one Material 3 Text with a localized string resource,
 * for passing as slot content. Because they are properties of an object, each lambda is built
 * once, when the object is first used, and callers get the same instance on every recomposition.
 * The string is still looked up by stringResource each time the lambda composes, so it follows the
 * current configuration. Lambdas with a RowScope receiver fit slots declared as RowScope content,
 * and those without fit plain () -> Unit slots.
 */
package com.evneto.chiyocast

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Cached instances */
internal object SlotTexts {
    internal val updateLater: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.update_later))
    }
    internal val updateDownload: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.update_download)
        )
    }
    /**
     * Draws the same text as emailUnselected; the two are separate instances, so a caller can pass
     * one or the other by selection state.
     */
    internal val emailSelected: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.email))
    }
    internal val emailUnselected: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.email))
    }
    /**
     * Draws the same text as usernameSelected, mirroring the email pair above.
     */
    internal val usernameUnselected: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.username))
    }
    internal val usernameSelected: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.username))
    }
    /**
     * Has no RowScope receiver, so it only fits slots typed as a plain composable lambda.
     */
    internal val passwordLabel: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.password))
    }
    internal val createProjectButton: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.create_project))
    }
    internal val refreshProjects: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.refresh))
    }
    internal val cancelCreateProject: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.cancel))
    }
    /**
     * Uses the same string as createProjectButton but has no receiver, so it fits slots where the
     * button version's type would not.
     */
    internal val createProjectTitle: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.create_project))
    }
    internal val projectNameLabel: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.project_name))
    }
    internal val projectDescriptionLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.project_description)
        )
    }
    internal val logout: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.logout))
    }
    internal val cancelLogout: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.cancel))
    }
    internal val languageHeadline: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.language))
    }
    internal val back: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.back))
    }
    internal val retryConnection: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.retry_connection)
        )
    }
    internal val stopScreen: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.stop_screen)
        )
    }
    internal val switchCamera: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.switch_camera)
        )
    }
    internal val stopCamera: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.stop_camera))
    }
    /**
     * Uses the same string resource as refreshProjects, and cancelLogout shares
     * cancelCreateProject's string.
     */
    internal val refreshNews: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.refresh))
    }
    internal val close: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.close))
    }
}
