/*
 * Pairs a release with the installed version name and a required flag.
 */
package com.evneto.chiyocast

import com.evneto.chiyocast.data.AndroidRelease

internal data class UpdatePrompt(
    val release: AndroidRelease,
    val currentVersionName: String,
    val required: Boolean
)
