/*
 * Asks a ReleaseSource for the latest Android release and publishes the outcome as a nullable
 * UpdatePrompt through a StateFlow. check runs at most one fetch at a time and throttles by
 * interval from the last successful fetch. The updatePrompt function decides whether a release
 * deserves a prompt. dismiss hides an optional prompt and records its version code, which later
 * checks pass to updatePrompt so the same version stays hidden.
 */
package com.evneto.chiyocast

import com.evneto.chiyocast.data.AndroidRelease
import com.evneto.chiyocast.data.ReleaseSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class UpdateController(
    private val source: ReleaseSource,
    private val currentVersionCode: Long,
    private val currentVersionName: String,
    private val clock: () -> Long,
    dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val interval: Long = 6 * 60 * 60_000L
) {
    /**
     * SupervisorJob keeps one failed check from cancelling the scope for later checks.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val _prompt = MutableStateFlow<UpdatePrompt?>(null)
    val prompt: StateFlow<UpdatePrompt?> = _prompt.asStateFlow()
    private var lastCheck: Long? = null
    private var dismissedVersionCode: Long? = null
    private var job: Job? = null

    fun check() {
        val now = clock()
        // Skips the call while a fetch is running or too soon after a success; with the default
        // interval of 21,600,000 clock units, lastCheck 1,000 and now 5,000 return early.
        if (job?.isActive == true || lastCheck?.let { now - it < interval } == true) return
        job = scope.launch {
            try {
                val release = source.latest()
                // Reads the clock again after the fetch and is set only on success.
                lastCheck = clock()
                _prompt.value = updatePrompt(
                    currentVersionCode, currentVersionName, release, dismissedVersionCode
                )
            } catch (exception: CancellationException) {
                // Rethrown so cancellation propagates instead of being swallowed by the generic
                // catch below.
                throw exception
            } catch (exception: Exception) {
                // A failed check leaves lastCheck unset, so the next call retries.
            }
        }
    }

    fun dismiss() {
        val prompt = _prompt.value
        // Required prompts cannot be dismissed.
        if (prompt != null && !prompt.required) {
            dismissedVersionCode = prompt.release.versionCode
            _prompt.value = null
        }
    }
}

internal fun updatePrompt(
    currentVersionCode: Long,
    currentVersionName: String,
    release: AndroidRelease,
    dismissedVersionCode: Long?
): UpdatePrompt? {
    // Only a strictly newer release with an https URL can produce a prompt.
    if (
        release.versionCode <= currentVersionCode ||
            !release.url.startsWith("https://")
    ) return null
    // With current 10 and minSupportedVersionCode 12 the prompt is required and ignores any
    // earlier dismissal.
    val required = currentVersionCode < release.minSupportedVersionCode
    if (!required && dismissedVersionCode == release.versionCode) return null
    return UpdatePrompt(release, currentVersionName, required)
}
