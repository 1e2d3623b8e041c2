package com.evneto.chiyocast

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Cached instances */
internal object `ComposableSingletons$MainActivityKt` {
    /**
     * Each lambda is held once in this object, so the same instance is reused on every
     * recomposition. The string is looked up by stringResource when the lambda composes, not
     * cached here, so it follows the current locale and configuration.
     */
    internal val `lambda$524656574`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.update_later))
    }
    internal val `lambda$2024268617`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.update_download)
        )
    }
    internal val `lambda$1398741712`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.email))
    }
    /**
     * This shows the same text as the email lambda above but is a separate instance; edit both to
     * keep them matching.
     */
    internal val `lambda$1913744613`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.email))
    }
    internal val `lambda$_396294727`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.username))
    }
    internal val `lambda$600254094`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.username))
    }
    /**
     * Unlike the RowScope lambdas, this takes no receiver, so it fits plain composable slots
     * rather than row-scoped content such as material3 Button content.
     */
    internal val `lambda$_1208745170`: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.password))
    }
    internal val `lambda$_1167323342`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.create_project))
    }
    internal val `lambda$1339664822`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.refresh))
    }
    internal val `lambda$321889706`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.cancel))
    }
    /**
     * This shows the same text as the RowScope create_project lambda but takes no receiver, so the
     * two are not interchangeable.
     */
    internal val `lambda$_131365947`: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.create_project))
    }
    internal val `lambda$1551008084`: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.project_name))
    }
    internal val `lambda$1055449917`: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.project_description)
        )
    }
    internal val `lambda$175441652`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.logout))
    }
    internal val `lambda$_1767665900`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.cancel))
    }
    internal val `lambda$346990171`: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.language))
    }
    internal val `lambda$_1251353370`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.back))
    }
    internal val `lambda$_1320460185`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.retry_connection)
        )
    }
    internal val `lambda$_1950786076`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.stop_screen)
        )
    }
    internal val `lambda$_1010369592`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.switch_camera)
        )
    }
    internal val `lambda$713128063`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.stop_camera))
    }
    internal val `lambda$884488040`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.refresh))
    }
    internal val `lambda$_721143960`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.close))
    }
}
