/*
 * Identifies a screen widget with its creator, source id and stream name.
 */
package com.evneto.chiyocast.data

data class ScreenWidget(
    val id: Long,
    val createdBy: String,
    val sourceId: String,
    val streamName: String,
)
