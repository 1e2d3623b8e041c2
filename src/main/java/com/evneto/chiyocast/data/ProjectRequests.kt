package com.evneto.chiyocast.data

class ProjectRequests {
    private var session = 0L
    private val revisions = mutableMapOf<Kind, Long>()

    fun begin(kind: Kind): Ticket {
        val revision = (revisions[kind] ?: 0L) + 1L
        revisions[kind] = revision
        return Ticket(session, kind, revision)
    }

    /**
     * False once a newer ticket of this kind begins or reset runs.
     */
    fun accepts(ticket: Ticket): Boolean =
        ticket.session == session && revisions[ticket.kind] == ticket.revision

    fun reset() {
        // Revisions restart at 1 after clear, so without this an old ticket could match again.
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
