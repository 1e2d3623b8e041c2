/*
 * Whose projects to list: the user's own, or an organization's by id.
 */
package com.evneto.chiyocast.data

sealed interface ProjectOwner {
    data object Personal : ProjectOwner
    data class Organization(val id: Long) : ProjectOwner
}
