/*
 * Holds the whole UI state as one immutable data class: sign-in and restore flags, the news feed,
 * the chosen project owner with its organizations and projects, project creation, the open project
 * and its collaboration, and the screen and camera share status. Each list and error defaults to
 * empty or null. Each share status starts as the idle text. Because it is a data class, two states
 * compare by value and can be copied with only some fields changed.
 */
package com.evneto.chiyocast

import com.evneto.chiyocast.data.NewsItem
import com.evneto.chiyocast.data.Organization
import com.evneto.chiyocast.data.ProjectDetail
import com.evneto.chiyocast.data.ProjectOwner
import com.evneto.chiyocast.data.ProjectSummary
import com.evneto.chiyocast.data.ProjectVisit
import com.evneto.chiyocast.data.User

/**
 * A new state starts with restoring true and loading false, so a fresh instance reads as
 * "restoring" until something changes it.
 */
data class AppState(
    val restoring: Boolean = true,
    val loading: Boolean = false,
    val user: User? = null,
    val news: List<NewsItem> = emptyList(),
    val owner: ProjectOwner = ProjectOwner.Personal,
    val organizations: List<Organization> = emptyList(),
    val organizationsLoading: Boolean = false,
    val organizationsError: UiText? = null,
    val projects: List<ProjectSummary> = emptyList(),
    val projectsLoading: Boolean = false,
    val projectsError: UiText? = null,
    val createTarget: CreateProjectTarget? = null,
    val creatingProject: Boolean = false,
    val createError: UiText? = null,
    val projectDetail: ProjectDetail? = null,
    val projectVisit: ProjectVisit? = null,
    val enteringProject: Boolean = false,
    val checkingProjectAccess: Boolean = false,
    val collaborationStatus: UiText? = null,
    val projectAccessError: UiText? = null,
    val screenStatus: UiText = uiText(R.string.share_idle),
    val cameraStatus: UiText = uiText(R.string.share_idle),
    val collaborationConnected: Boolean = false,
    val error: UiText? = null,
) {
    /**
     * Builds the label for the given owner, which defaults to the current one. For Personal it
     * uses the nickname, or the username when the nickname is blank, or an empty string when there
     * is no user. For an organization it looks the id up in the loaded organizations list. When
     * the id is not in that list, for example while the list is still empty, it falls back to the
     * generic organization text.
     */
    fun ownerLabel(owner: ProjectOwner = this.owner): UiText =
        when (owner) {
            ProjectOwner.Personal -> uiText(
                R.string.owner_personal,
                user?.nickname?.ifBlank { user.username }.orEmpty(),
            )
            is ProjectOwner.Organization -> uiText(
                R.string.owner_organization,
                organizations.firstOrNull { it.id == owner.id }?.name ?: uiText(R.string.organization),
            )
        }
}
