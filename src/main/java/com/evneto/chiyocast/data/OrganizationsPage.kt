/*
 * One page of organizations, plus the total count that paging stops at.
 */
package com.evneto.chiyocast.data

internal data class OrganizationsPage(
    val items: List<Organization>,
    val total: Int,
)
