package com.evneto.chiyocast.data

/**
 * The newest Android release the service offers, and the oldest version it still supports.
 */
data class AndroidRelease(
    val versionCode: Long,
    val versionName: String,
    val minSupportedVersionCode: Long,
    val url: String,
)
