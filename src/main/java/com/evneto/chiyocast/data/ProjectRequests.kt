/*
 * Tags requests with tickets so only the latest request of each kind in the current session is
 * accepted, and reset invalidates every earlier ticket. Also pages through organizations and maps
 * an owner to its projects path.
 */
package com.evneto.chiyocast.data

class ProjectRequests {
    private var session = 0L
    private val revisions = mutableMapOf<Kind, Long>()

    /**
     * Each call bumps its kind's revision: two Projects calls give revisions 1 and 2, and only
     * ticket 2 then passes accepts.
     */
    fun begin(kind: Kind): Ticket {
        val revision = (revisions[kind] ?: 0L) + 1L
        revisions[kind] = revision
        return Ticket(session, kind, revision)
    }

    fun accepts(ticket: Ticket): Boolean =
        ticket.session == session && revisions[ticket.kind] == ticket.revision

    fun reset() {
        session += 1
        revisions.clear()
    }

    enum class Kind { Organizations, Projects, Create, Visit, News, Login }

    data class Ticket(
        val session: Long,
        val kind: Kind,
        val revision: Long,
    )
}

internal suspend fun loadAllOrganizations(loadPage: suspend (Int) -> OrganizationsPage): List<Organization> {
    val items = mutableListOf<Organization>()
    var page = 1
    do {
        val result = loadPage(page++)
        items.addAll(result.items)
        // Stop on an empty page or once the reported total of distinct organizations has been
        // collected.
        if (result.items.isEmpty() || items.distinctBy(Organization::id).size >= result.total) break
    } while (true)
    // Keeps the first entry seen for each id.
    return items.distinctBy(Organization::id)
}

fun ProjectOwner.projectsPath(): String =
    when (this) {
        ProjectOwner.Personal -> "/me/projects"
        is ProjectOwner.Organization -> "/organizations/$id/projects"
    }
