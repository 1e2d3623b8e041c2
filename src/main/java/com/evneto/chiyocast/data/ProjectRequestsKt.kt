@file:JvmName("ProjectRequestsKt")

package com.evneto.chiyocast.data

internal suspend fun loadAllOrganizations(loadPage: suspend (Int) -> OrganizationsPage): List<Organization> {
    val items = mutableListOf<Organization>()
    var page = 1
    do {
        // Page numbers start at 1.
        val result = loadPage(page++)
        items.addAll(result.items)
        // Stop on an empty page or once the reported total of distinct organizations has been
        // collected.
        if (result.items.isEmpty() || items.distinctBy(Organization::id).size >= result.total) break
    } while (true)
    // Pages may repeat an organization; the first with each id is kept.
    return items.distinctBy(Organization::id)
}

/**
 * Personal projects use /me; organization projects are nested under the organization id.
 */
fun ProjectOwner.projectsPath(): String =
    when (this) {
        ProjectOwner.Personal -> "/me/projects"
        is ProjectOwner.Organization -> "/organizations/$id/projects"
    }
