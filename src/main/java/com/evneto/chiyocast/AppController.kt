/*
 * Holds the signed-in session state: it restores or performs login, loads news, organizations and
 * projects, handles project creation and the current project visit, and publishes everything
 * through one StateFlow of AppState. Each network call runs in a coroutine on a supervisor scope,
 * takes a ticket from ProjectRequests first, and applies its result only while that ticket is
 * still accepted, so late responses are dropped. Project access goes through validateProject,
 * serialized by a mutex, before joining over the WebSocket, creating widgets or starting share
 * services. The 60-second project refresh runs only while setForeground and setProjectsVisible
 * both report true.
 */
package com.evneto.chiyocast

import android.app.Application
import android.content.Intent
import com.evneto.chiyocast.data.CameraWidget
import com.evneto.chiyocast.data.HttpError
import com.evneto.chiyocast.data.ProjectDetail
import com.evneto.chiyocast.data.ProjectOwner
import com.evneto.chiyocast.data.ProjectRequests
import com.evneto.chiyocast.data.ProjectVisit
import com.evneto.chiyocast.data.ScreenWidget
import com.evneto.chiyocast.data.User
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppController(
    private val services: AppServices,
    dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) {
    constructor(application: Application) : this(AndroidAppServices(application))

    /**
     * A SupervisorJob keeps one failed child from cancelling the others, and logout cancels only
     * its children, so the scope stays usable for the next login.
     */
    private val sessionJob = SupervisorJob()
    private val scope = CoroutineScope(sessionJob + dispatcher)
    private val deviceId = services.deviceId
    private val api = services.api
    private val webSocket = services.connection
    private val requests = ProjectRequests()
    /**
     * Serializes validateProject, so rechecks from foregrounding, connection changes and share
     * starts run one at a time.
     */
    private val accessMutex = Mutex()
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()

    /**
     * Both flags must be true, with a user signed in, for restartRefresh to start the periodic
     * refresh.
     */
    private var projectsVisible = false
    private var foreground = false
    private var refreshJob: Job? = null

    init {
        // Registered before the restore starts, so no connection change after a sign-in is missed.
        webSocket.onConnectionChanged = ::connectionChanged
        val ticket = requests.begin(ProjectRequests.Kind.Login)
        scope.launch {
            val user = api.restore()
            // The restore result is dropped if the ticket is no longer accepted.
            if (!requests.accepts(ticket)) return@launch
            if (user == null) {
                update { it.copy(restoring = false) }
            } else {
                signedIn(user)
            }
        }
    }

    fun login(loginType: String, username: String, password: String) {
        // The loading guard rejects repeated taps. With the default immediate main dispatcher, a
        // call from the main thread sets loading before launch returns.
        if (_state.value.loading) return
        val ticket = requests.begin(ProjectRequests.Kind.Login)
        scope.launch {
            update { it.copy(loading = true, projectAccessError = null) }
            try {
                val user = api.login(loginType, username, password)
                if (requests.accepts(ticket)) signedIn(user)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (requests.accepts(ticket)) {
                    update { it.copy(loading = false, projectAccessError = error.userMessage()) }
                }
            }
        }
    }

    fun logout() {
        // Requests are reset first so that responses still in flight are rejected.
        requests.reset()
        // This cancels every running coroutine, including the refresh loop, which is why
        // refreshJob is only cleared and not cancelled.
        sessionJob.cancelChildren()
        refreshJob = null
        stopSharing()
        webSocket.disconnect()
        services.clearSession()
        // A fresh state with restoring = false shows the signed-out screen instead of the restore
        // screen.
        _state.value = AppState(restoring = false)
    }

    fun setForeground(value: Boolean) {
        foreground = value
        restartRefresh()
        // Returning to the foreground re-validates an open visit, since access may have been
        // revoked while in the background.
        if (value && _state.value.projectVisit != null) recheckProject()
    }

    fun setProjectsVisible(value: Boolean) {
        projectsVisible = value
        restartRefresh()
    }

    private fun restartRefresh() {
        // The old loop is always cancelled first, so at most one refresh loop runs.
        refreshJob?.cancel()
        refreshJob = null
        if (!foreground || !projectsVisible || _state.value.user == null) return
        refreshJob = scope.launch {
            // The first refresh runs at once, then once every 60 seconds until the job is
            // cancelled.
            while (isActive) {
                refreshProjects()
                delay(60_000)
            }
        }
    }

    fun loadNews() = scope.launch {
        val ticket = requests.begin(ProjectRequests.Kind.News)
        try {
            val news = api.news()
            if (requests.accepts(ticket)) update { it.copy(news = news) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (requests.accepts(ticket)) showError(error)
        }
    }

    fun refreshProjects() {
        // Ignored when signed out.
        if (_state.value.user == null) return
        loadOrganizations()
        loadProjects()
    }

    private fun loadOrganizations() = scope.launch {
        val ticket = requests.begin(ProjectRequests.Kind.Organizations)
        update { it.copy(organizationsLoading = true, organizationsError = null) }
        try {
            val organizations = api.organizations()
            if (!requests.accepts(ticket)) return@launch
            update { it.copy(organizations = organizations, organizationsLoading = false) }
            val selected = _state.value.owner
            // If the selected organization is missing from the new list, for example after the
            // user was removed from it, the selection falls back to Personal and a notice is
            // shown.
            if (selected is ProjectOwner.Organization && organizations.none { it.id == selected.id }) {
                selectOwner(ProjectOwner.Personal)
                update { it.copy(projectAccessError = uiText(R.string.organization_removed)) }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (requests.accepts(ticket)) {
                update { it.copy(organizationsLoading = false, organizationsError = error.userMessage()) }
            }
        }
    }

    fun selectOwner(owner: ProjectOwner) {
        // Same owner, or an owner canCreateFor rejects (signed out, or an organization not in the
        // loaded list), is ignored.
        if (owner == _state.value.owner) return
        if (!canCreateFor(owner)) return
        // A visit that is still entering, with no detail loaded yet, is abandoned. An open project
        // stays open.
        if (_state.value.projectVisit != null && _state.value.projectDetail == null) {
            leaveProject()
        }
        // The old owner's projects are cleared so they are not shown under the new owner while
        // loading.
        update { it.copy(owner = owner, projects = emptyList(), projectsError = null) }
        loadProjects()
    }

    private fun loadProjects() = scope.launch {
        // The owner is captured before the request, so an error is judged against the owner that
        // was actually queried.
        val owner = _state.value.owner
        val ticket = requests.begin(ProjectRequests.Kind.Projects)
        update { it.copy(projectsLoading = true, projectsError = null) }
        try {
            val projects = api.projects(owner)
            if (requests.accepts(ticket)) {
                update { it.copy(projects = projects, projectsLoading = false) }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (requests.accepts(ticket)) {
                update { it.copy(projectsLoading = false, projectsError = error.userMessage()) }
                // A 403 or 404 on an organization's projects reloads organizations, which may drop
                // that organization and switch back to Personal.
                if (owner is ProjectOwner.Organization && error.isAccessDenied()) loadOrganizations()
            }
        }
    }

    fun openCreateProject() {
        val state = _state.value
        update {
            it.copy(
                createTarget = CreateProjectTarget(state.owner),
                createError = null,
            )
        }
    }

    fun closeCreateProject() {
        // The dialog cannot be closed while a create request is running.
        if (_state.value.creatingProject) return
        // The returned ticket is discarded; begin is called only for its effect on
        // ProjectRequests' handling of create tickets.
        requests.begin(ProjectRequests.Kind.Create)
        update { it.copy(createTarget = null, createError = null) }
    }

    fun canCreateFor(owner: ProjectOwner): Boolean {
        if (_state.value.user == null) return false
        if (owner == ProjectOwner.Personal) return true
        if (owner !is ProjectOwner.Organization) return false
        return _state.value.organizations.any { it.id == owner.id }
    }

    fun createProject(name: String, description: String) {
        val target = _state.value.createTarget ?: return
        // Blank names and repeated submits are ignored. The name and description are trimmed
        // before sending.
        if (_state.value.creatingProject || name.isBlank()) return
        if (!canCreateFor(target.owner)) return
        val ticket = requests.begin(ProjectRequests.Kind.Create)
        scope.launch {
            update { it.copy(creatingProject = true, createError = null) }
            try {
                api.createProject(target.owner, name.trim(), description.trim())
                if (!requests.accepts(ticket)) return@launch
                update { it.copy(creatingProject = false, createTarget = null) }
                // The list is reloaded only if the user is still viewing the owner the project was
                // created for.
                if (_state.value.owner == target.owner) loadProjects()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (requests.accepts(ticket)) {
                    update { it.copy(creatingProject = false, createError = error.userMessage()) }
                    if (target.owner is ProjectOwner.Organization && error.isAccessDenied()) {
                        loadOrganizations()
                    }
                }
            }
        }
    }

    fun enterProject(projectId: Long) {
        // Only one entry can run at a time. The new Visit ticket goes into the visit itself, so
        // isCurrentVisit can later tell this visit from any newer one.
        if (_state.value.enteringProject) return
        val visit = ProjectVisit(
            projectId = projectId,
            ticket = requests.begin(ProjectRequests.Kind.Visit),
        )
        update {
            it.copy(
                projectVisit = visit,
                enteringProject = true,
                collaborationStatus = null,
                projectAccessError = null,
            )
        }
        scope.launch {
            val detail = validateProject(visit)
            // The first validation failed, the visit is still current, and no detail arrived; the
            // half-entered visit is abandoned. Access-denied failures skip this branch, because
            // validateProject has already left the project.
            if (
                detail == null &&
                isCurrentVisit(visit) &&
                _state.value.projectDetail == null
            ) {
                // The error is kept across leaveProject so it stays shown after the project is
                // left.
                val error = _state.value.projectAccessError
                leaveProject()
                update { it.copy(projectAccessError = error) }
            }
        }
    }

    fun leaveProject() {
        val projectId = _state.value.projectVisit?.projectId
        // A new Visit ticket is taken, so that later isCurrentVisit checks reject the visit being
        // left.
        requests.begin(ProjectRequests.Kind.Visit)
        stopSharing()
        if (projectId != null) webSocket.leaveProject(projectId)
        update {
            it.copy(
                projectVisit = null,
                projectDetail = null,
                enteringProject = false,
                checkingProjectAccess = false,
                collaborationStatus = null,
                screenStatus = uiText(R.string.share_idle),
                cameraStatus = uiText(R.string.share_idle),
            )
        }
    }

    /**
     * A visit counts only if its ticket is still accepted and it is the very visit held in state.
     */
    fun isCurrentVisit(visit: ProjectVisit): Boolean =
        requests.accepts(visit.ticket) && _state.value.projectVisit == visit

    fun recheckProject() {
        val visit = _state.value.projectVisit ?: return
        scope.launch { validateProject(visit) }
    }

    // Returns the project detail while the visit is still current, null otherwise.
    private suspend fun validateProject(visit: ProjectVisit): ProjectDetail? = accessMutex.withLock {
        if (!isCurrentVisit(visit)) return null
        update { it.copy(checkingProjectAccess = true) }
        val result =
            try {
                val detail = api.project(visit.projectId)
                if (isCurrentVisit(visit)) {
                    update {
                        it.copy(
                            projectDetail = detail,
                            enteringProject = false,
                            collaborationStatus = if (it.collaborationConnected) {
                                null
                            } else {
                                uiText(R.string.collaboration_reconnecting)
                            },
                        )
                    }
                    // The project is joined only after its detail is stored, and again on each
                    // successful recheck, including after a reconnect.
                    webSocket.joinProject(visit.projectId)
                    detail
                } else {
                    null
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (isCurrentVisit(visit)) {
                    // A 403 or 404 means access is gone: the visit is left, a revoked notice is
                    // shown and the project lists are reloaded. Other errors only show a status
                    // message and keep the visit.
                    if (error.isAccessDenied()) {
                        leaveProject()
                        update { it.copy(projectAccessError = uiText(R.string.project_access_revoked)) }
                        refreshProjects()
                    } else {
                        update {
                            it.copy(
                                collaborationStatus = uiText(
                                    R.string.access_check_failed,
                                    error.userMessage(),
                                ),
                            )
                        }
                    }
                }
                null
            } finally {
                // Guarded so the flag of a visit that has since been left, or of a newer visit, is
                // not cleared.
                if (isCurrentVisit(visit)) update { it.copy(checkingProjectAccess = false) }
            }
        result
    }

    suspend fun screenWidget(visit: ProjectVisit): ScreenWidget {
        val detail = validateProject(visit) ?: throw LocalizedException(uiText(R.string.error_project_access))
        // This device's newest widget is reused. For example, with own widgets 3 and 7, widget 7
        // is returned and none is created.
        val existing = detail.screenWidgets
            .filter { it.createdBy == deviceId }
            .maxByOrNull { it.id }
        if (existing != null) return existing
        val widget = webSocket.createScreenWidget(
            visit.projectId,
            detail.currentSceneId,
            services.deviceName,
        )
        // The widget is created anyway, but it is not added to state if the visit ended while it
        // was being created.
        if (!isCurrentVisit(visit)) throw LocalizedException(uiText(R.string.error_project_left))
        update { state ->
            state.copy(
                projectDetail = state.projectDetail?.let { current ->
                    current.copy(screenWidgets = current.screenWidgets + widget)
                },
            )
        }
        return widget
    }

    suspend fun cameraWidget(visit: ProjectVisit): CameraWidget {
        val detail = validateProject(visit) ?: throw LocalizedException(uiText(R.string.error_project_access))
        // Same reuse rule as screenWidget: this device's widget with the highest id, otherwise a
        // new one in the current scene.
        val existing = detail.cameraWidgets
            .filter { it.createdBy == deviceId }
            .maxByOrNull { it.id }
        if (existing != null) return existing
        val widget = webSocket.createCameraWidget(
            visit.projectId,
            detail.currentSceneId,
            services.deviceName,
        )
        if (!isCurrentVisit(visit)) throw LocalizedException(uiText(R.string.error_project_left))
        update { state ->
            state.copy(
                projectDetail = state.projectDetail?.let { current ->
                    current.copy(cameraWidgets = current.cameraWidgets + widget)
                },
            )
        }
        return widget
    }

    suspend fun startScreenShare(
        visit: ProjectVisit,
        resultCode: Int,
        data: Intent,
        stream: String,
    ): Boolean {
        val detail = validateProject(visit)
        // Returns false without starting the service if access fails, the visit changed during the
        // check, or the WebSocket is offline.
        if (detail == null || !isCurrentVisit(visit) || !_state.value.collaborationConnected) return false
        services.startScreenShare(visit, resultCode, data, stream)
        return true
    }

    suspend fun startCameraShare(visit: ProjectVisit, stream: String): Boolean {
        val detail = validateProject(visit)
        if (detail == null || !isCurrentVisit(visit) || !_state.value.collaborationConnected) return false
        services.startCameraShare(visit, stream)
        return true
    }

    private fun connectionChanged(connected: Boolean) {
        // Connection events are ignored while signed out.
        if (_state.value.user == null) return
        update { it.copy(collaborationConnected = connected) }
        if (!connected && _state.value.projectVisit != null) {
            update { it.copy(collaborationStatus = uiText(R.string.collaboration_reconnecting)) }
        }
        // recheckProject returns at once without a visit. Otherwise it rejoins the project and
        // updates the collaboration status.
        recheckProject()
    }

    fun setScreenStatus(status: UiText) {
        // Ignored without a visit, so late reports from share services cannot overwrite the idle
        // status set by leaveProject.
        update { if (it.projectVisit == null) it else it.copy(screenStatus = status) }
    }

    fun setCameraStatus(status: UiText) {
        update { if (it.projectVisit == null) it else it.copy(cameraStatus = status) }
    }

    fun clearError() {
        update { it.copy(projectAccessError = null) }
    }

    private fun signedIn(user: User) {
        // The user is stored first, because refreshProjects and restartRefresh both do nothing
        // while user is null.
        update { it.copy(restoring = false, loading = false, user = user, projectAccessError = null) }
        webSocket.connect()
        refreshProjects()
        loadNews()
        restartRefresh()
    }

    private fun showError(error: Throwable) {
        update { it.copy(projectAccessError = error.userMessage()) }
    }

    private fun stopSharing() = services.stopSharing()

    private fun update(transform: (AppState) -> AppState) {
        _state.update(transform)
    }
}

/** True when the error is an HTTP 403 or 404 response. */
internal fun Exception.isAccessDenied() = this is HttpError && (code == 403 || code == 404)
