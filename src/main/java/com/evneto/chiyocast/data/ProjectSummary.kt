/*
 * A project's id with its name, description and last-update text.
 */
package com.evneto.chiyocast.data

data class ProjectSummary(
    val id: Long,
    val name: String,
    val description: String,
    val updatedAt: String,
)
