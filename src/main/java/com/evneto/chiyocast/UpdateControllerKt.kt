@file:JvmName("UpdateControllerKt")

package com.evneto.chiyocast

import com.evneto.chiyocast.data.AndroidRelease

internal fun updatePrompt(
    currentVersionCode: Long,
    currentVersionName: String,
    release: AndroidRelease,
    dismissedVersionCode: Long?
): UpdatePrompt? {
    // Only newer releases with an https URL produce a prompt.
    if (
        release.versionCode <= currentVersionCode ||
            !release.url.startsWith("https://")
    ) return null
    // E.g. current 5, minimum 7: required, so dismissal is ignored.
    val required = currentVersionCode < release.minSupportedVersionCode
    if (!required && dismissedVersionCode == release.versionCode) return null
    return UpdatePrompt(release, currentVersionName, required)
}
