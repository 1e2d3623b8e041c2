package com.evneto.chiyocast.data

/**
 * One news entry; createdAt is held as the raw string the service sends.
 */
data class NewsItem(
    val id: Long,
    val title: String,
    val body: String,
    val image: String,
    val url: String,
    val createdAt: String,
)
