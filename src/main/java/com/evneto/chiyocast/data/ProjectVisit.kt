/*
 * Pairs a project id with a ticket that ProjectRequests.accepts can check.
 */
package com.evneto.chiyocast.data

data class ProjectVisit(
    val projectId: Long,
    val ticket: ProjectRequests.Ticket,
)
