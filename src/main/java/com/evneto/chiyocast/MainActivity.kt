/*
 * Hosts the app's Compose interface and picks which screen to show from the controller's state.
 * The activity takes the controller and the update checker from the application object and hands
 * them to the composables. It also reports to the controller when the activity starts or stops.
 * The screens read AppState and send user actions back as controller calls. Screen sharing runs as
 * a chain: the microphone permission, then the system capture consent, then a widget fetch, then
 * the share start. Camera sharing runs the camera permission, then a widget fetch, then the start.
 * The running shares are stopped or switched through intents to their services.
 */
package com.evneto.chiyocast

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.evneto.chiyocast.data.NewsItem
import com.evneto.chiyocast.data.ProjectOwner
import com.evneto.chiyocast.data.ProjectSummary
import com.evneto.chiyocast.data.ProjectVisit
import com.evneto.chiyocast.stream.CameraShareService
import com.evneto.chiyocast.stream.ScreenShareService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    /**
     * A getter, so the cast runs on each access; it throws ClassCastException if the application
     * is not a ChiyoCastApplication.
     */
    private val app get() = application as ChiyoCastApplication

    override fun attachBaseContext(newBase: Context) {
        // The screens show the app's chosen language, as the share notifications do.
        super.attachBaseContext(AppLanguages.localizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both objects are read once here and passed down as parameters, so no composable looks up
        // the application itself.
        val controller = app.controller
        val updates = app.updates
        setContent { ChiyoCastApp(controller, updates) }
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so each return from the background marks the app as in the
        // foreground again and repeats the update check.
        app.controller.setForeground(true)
        app.updates.check()
    }

    override fun onStop() {
        // The flag is cleared before super.onStop, while the activity is still stopping.
        app.controller.setForeground(false)
        super.onStop()
    }
}

@Composable
internal fun ChiyoCastApp(controller: AppController, updates: UpdateController) {
    // Every new state the controller emits recomposes the whole tree below.
    val state by controller.state.collectAsState()
    val prompt by updates.prompt.collectAsState()
    // Held here so that leaving a project returns to the tab it was entered from.
    val tab = rememberSaveable { mutableStateOf(MainTab.News) }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            // The branches are checked in order, so the spinner covers session restore before the
            // login screen can appear, and a project visit is only considered once a user exists.
            when {
                state.restoring -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                state.user == null -> LoginScreen(state, controller)
                // The delegated state property can't be smart-cast, so the visit is read again
                // with !!; the null check in the same branch condition is what guarantees it.
                state.projectVisit != null -> ProjectScreen(state, controller, state.projectVisit!!)
                else -> SignedInScreen(state, controller, tab)
            }
            // This is drawn after whichever screen is active, so an update prompt also appears
            // over the login screen and the restore spinner.
            prompt?.let { UpdateDialog(it, updates) }
        }
    }
}

@Composable
internal fun LoginScreen(state: AppState, controller: AppController) {
    // The type is kept as the literal "email" or "username" and is passed unchanged to
    // controller.login.
    var loginType by rememberSaveable { mutableStateOf("email") }
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.login_intro))
        // The filled Button marks the current login type and the outlined one switches to the
        // other type.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (loginType == "email") {
                Button(onClick = { loginType = "email" }, content = SlotTexts.emailSelected)
                OutlinedButton(onClick = { loginType = "username" }, content = SlotTexts.usernameUnselected)
            } else {
                OutlinedButton(onClick = { loginType = "email" }, content = SlotTexts.emailUnselected)
                Button(onClick = { loginType = "username" }, content = SlotTexts.usernameSelected)
            }
        }
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            label = { Text(stringResource(if (loginType == "email") R.string.email else R.string.username)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = SlotTexts.passwordLabel,
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        // An access error that is still set when the user is signed out is shown on this form.
        state.projectAccessError?.let { Text(localized(it), color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = { controller.login(loginType, username.trim(), password) },
            enabled = !state.loading,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // While a login is in flight the label becomes a spinner and the button is disabled,
            // so a second login can't start.
            if (state.loading) CircularProgressIndicator(Modifier.padding(2.dp)) else Text(stringResource(R.string.login))
        }
    }
}

@Composable
internal fun SignedInScreen(state: AppState, controller: AppController, selectedTab: MutableState<MainTab>) {
    // The delegate writes through to the state owned by ChiyoCastApp, so the chosen tab survives
    // entering and leaving a project.
    var tab by selectedTab
    Scaffold(
        bottomBar = {
            NavigationBar {
                // Tabs appear in the enum's declaration order.
                MainTab.entries.forEach { item ->
                    NavigationBarItem(
                        selected = item == tab,
                        onClick = { tab = item },
                        icon = { Text(item.symbol) },
                        label = { Text(stringResource(item.label)) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            when (tab) {
                MainTab.News -> NewsTab(state, controller)
                MainTab.Projects -> ProjectsTab(state, controller)
                MainTab.Profile -> ProfileTab(state, controller)
            }
        }
    }
    // The dialog sits outside the Scaffold, so it covers any tab; the callback object is
    // remembered per controller, so one instance is reused across recompositions.
    state.projectAccessError?.let { ErrorDialog(it, remember(controller) { SignedInClearError(controller) }) }
}

@Composable
internal fun ErrorDialog(error: UiText, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        text = { Text(localized(error)) },
        confirmButton = { TextButton(onClick = onClose, content = SlotTexts.close) },
    )
}

@Composable
internal fun NewsTab(state: AppState, controller: AppController) {
    // A plain scrolling Column composes every news card at once rather than lazily.
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.news), style = MaterialTheme.typography.headlineSmall)
            TextButton(onClick = remember(controller) { SignedInLoadNews(controller) }, content = SlotTexts.refreshNews)
        }
        // Cards keep the order of state.news.
        state.news.forEach { NewsCard(it) }
    }
}

@Composable
internal fun NewsCard(item: NewsItem) {
    Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(item.title, fontWeight = FontWeight.Bold)
            // A blank body is left out; createdAt is shown exactly as the service sent it.
            if (item.body.isNotBlank()) Text(item.body)
            Text(item.createdAt, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
internal fun ProjectsTab(state: AppState, controller: AppController) {
    // Keyed on the controller, so visibility is set on entering the tab, and the returned effect
    // is disposed when the tab leaves composition or the controller changes.
    DisposableEffect(controller) {
        controller.setProjectsVisible(true)
        ProjectsVisibilityEffect(controller)
    }
    // Personal always comes first, then one entry per organization in list order; for
    // organizations with ids 5 and 9 the menu lists Personal, Organization(5) and Organization(9).
    val owners = listOf(ProjectOwner.Personal) + state.organizations.map { ProjectOwner.Organization(it.id) }
    // This is plain remember, so an open menu closes on a configuration change.
    var ownerMenu by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box {
            // Called with no argument, ownerLabel gives the label of the current selection.
            OutlinedButton(onClick = { ownerMenu = true }) { Text(localized(state.ownerLabel())) }
            DropdownMenu(expanded = ownerMenu, onDismissRequest = { ownerMenu = false }) {
                owners.forEach { owner ->
                    DropdownMenuItem(
                        text = { Text(localized(state.ownerLabel(owner))) },
                        onClick = {
                            ownerMenu = false
                            controller.selectOwner(owner)
                        },
                    )
                }
            }
        }
        if (state.organizationsLoading) Text(stringResource(R.string.organizations_loading))
        state.organizationsError?.let {
            Text(stringResource(R.string.organizations_load_error, localized(it)), color = MaterialTheme.colorScheme.error)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = controller::openCreateProject, content = SlotTexts.createProjectButton)
            TextButton(onClick = controller::refreshProjects, content = SlotTexts.refreshProjects)
        }
        if (state.projectsLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.projectsError?.let {
            Text(stringResource(R.string.projects_load_error, localized(it)), color = MaterialTheme.colorScheme.error)
        }
        // The empty message appears only when nothing is loading and no error is shown, so it
        // never appears alongside the spinner or the error text.
        if (state.projects.isEmpty() && !state.projectsLoading && state.projectsError == null) {
            Text(stringResource(R.string.projects_empty))
        }
        // The list is captured once, so the count, the keys and the item content all read the same
        // snapshot.
        val projects = state.projects
        val content = ProjectItemContent(projects, state, controller)
        // Items are keyed by project id, which keeps each item's state with its project when the
        // list reorders; LazyColumn throws on duplicate keys, so ids must be unique in the list.
        LazyColumn(Modifier.fillMaxSize()) {
            @Suppress("UNCHECKED_CAST")
            items(
                count = projects.size,
                key = ItemKeyAt({ (it as ProjectSummary).id }, projects) as (Int) -> Any,
                contentType = ItemContentTypeAt(NullContentType, projects),
            ) { index -> content(this, index) }
        }
    }
    // The create dialog is shown whenever the controller has a create target, on top of the list.
    state.createTarget?.let { CreateProjectDialog(state, controller, it) }
}

@Composable
internal fun ProjectCard(project: ProjectSummary, enabled: Boolean, onClick: () -> Unit) {
    Card(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(project.name, fontWeight = FontWeight.Bold)
            if (project.description.isNotBlank()) Text(project.description)
            Text(project.updatedAt, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
internal fun CreateProjectDialog(state: AppState, controller: AppController, target: CreateProjectTarget) {
    // The fields are dropped when the dialog leaves composition, so reopening it starts empty.
    var name by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = controller::closeCreateProject,
        title = SlotTexts.createProjectTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.project_owner) + ": " + localized(state.ownerLabel(target.owner)))
                OutlinedTextField(value = name, onValueChange = { name = it }, label = SlotTexts.projectNameLabel, singleLine = true)
                OutlinedTextField(value = description, onValueChange = { description = it }, label = SlotTexts.projectDescriptionLabel)
                state.createError?.let { Text(localized(it), color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = { controller.createProject(name, description) }, enabled = !state.creatingProject) {
                Text(stringResource(if (state.creatingProject) R.string.creating else R.string.create))
            }
        },
        dismissButton = { TextButton(onClick = controller::closeCreateProject, content = SlotTexts.cancelCreateProject) },
    )
}

@Composable
internal fun ProfileTab(state: AppState, controller: AppController) {
    // With no user the tab draws nothing.
    val user = state.user ?: return
    val context = LocalContext.current
    var confirmLogout by remember { mutableStateOf(false) }
    var languageMenu by remember { mutableStateOf(false) }
    // Read again on each recomposition, so the label follows a newly selected language.
    val selected = AppLanguages.selected(context)
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        // A blank nickname falls back to the user name here and in the logout dialog.
        Text(user.nickname.ifBlank { user.username }, style = MaterialTheme.typography.headlineSmall)
        Text(user.email)
        Text(stringResource(if (user.isEmailVerified) R.string.email_verified else R.string.email_unverified))
        Box {
            ListItem(
                headlineContent = SlotTexts.languageHeadline,
                supportingContent = { Text(languageName(selected)) },
                modifier = Modifier.clickable { languageMenu = true },
            )
            DropdownMenu(expanded = languageMenu, onDismissRequest = { languageMenu = false }) {
                AppLanguage.entries.forEach { language ->
                    DropdownMenuItem(
                        text = { Text(languageName(language)) },
                        onClick = {
                            languageMenu = false
                            AppLanguages.select(language)
                        },
                    )
                }
            }
        }
        Button(onClick = { confirmLogout = true }, content = SlotTexts.logout)
    }
    // Logging out takes a second confirmation in this dialog; Cancel and tapping outside only
    // clear the flag.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            title = { Text(user.nickname.ifBlank { user.username }) },
            confirmButton = {
                TextButton(onClick = remember(controller) { SignedInLogout(controller) }, content = SlotTexts.logout)
            },
            dismissButton = { TextButton(onClick = { confirmLogout = false }, content = SlotTexts.cancelLogout) },
        )
    }
}

/**
 * Each language except System is listed under its own native name, so the menu stays readable
 * whatever the current locale is.
 */
@Composable
internal fun languageName(language: AppLanguage): String =
    if (language == AppLanguage.System) stringResource(R.string.language_system) else language.nativeName

@Composable
internal fun ProjectScreen(state: AppState, controller: AppController, visit: ProjectVisit) {
    // System back calls leaveProject like the Back button does, so it returns to the tabs instead
    // of closing the activity.
    BackHandler(onBack = controller::leaveProject)
    val detail = state.projectDetail
    Column(
        Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = controller::leaveProject, content = SlotTexts.back)
            // Retry is offered only while there is a collaboration status to show.
            if (state.collaborationStatus != null) {
                TextButton(onClick = controller::recheckProject, content = SlotTexts.retryConnection)
            }
        }
        // A null detail means the project is still loading, so a spinner is shown in place of its
        // name.
        if (detail == null) {
            Text(stringResource(R.string.entering_project))
            CircularProgressIndicator()
        } else {
            Text(detail.project.name, style = MaterialTheme.typography.headlineSmall)
            if (detail.project.description.isNotBlank()) Text(detail.project.description)
        }
        if (state.checkingProjectAccess) Text(stringResource(R.string.checking_access))
        state.collaborationStatus?.let { Text(localized(it)) }
        // The share sections appear only after the detail has loaded.
        if (detail != null) {
            ScreenShareSection(state, controller, visit)
            CameraShareSection(state, controller, visit)
        }
    }
    state.projectAccessError?.let { ErrorDialog(it, remember(controller) { ProjectDetailClearError(controller) }) }
}

@Composable
internal fun ScreenShareSection(state: AppState, controller: AppController, visit: ProjectVisit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is local to the section and not saved, so it resets if the section leaves composition;
    // it also keeps the start button disabled.
    val screenPreparing = remember { mutableStateOf(false) }
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) {
            screenPreparing.value = false
            controller.setScreenStatus(uiText(R.string.screen_authorization_cancelled))
        } else {
            // The scope belongs to this composition, so leaving the project screen cancels a
            // widget fetch that is still running.
            scope.launch {
                val widget = try {
                    controller.screenWidget(visit)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    controller.setScreenStatus(uiText(R.string.prepare_failed, error.userMessage()))
                    screenPreparing.value = false
                    return@launch
                }
                // The consent result is passed on with the widget, since the capture grant travels
                // in it.
                startScreenShareStatus(controller, visit, result, widget, screenPreparing)
            }
        }
    }
    // If the microphone is refused, screen sharing stops here and the capture consent screen is
    // never shown.
    val microphone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            consent.launch(context.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent())
        } else {
            screenPreparing.value = false
            controller.setScreenStatus(uiText(R.string.screen_audio_permission))
        }
    }
    Text(stringResource(R.string.screen_heading), style = MaterialTheme.typography.titleMedium)
    Text(stringResource(R.string.screen_description))
    Text(stringResource(R.string.share_status, localized(state.screenStatus)))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // One tap sets the preparing flag and status, then asks for the microphone, which starts
        // the chain through the launchers above.
        Button(
            onClick = {
                screenPreparing.value = true
                controller.setScreenStatus(uiText(R.string.preparing))
                microphone.launch(Manifest.permission.RECORD_AUDIO)
            },
            enabled = !screenPreparing.value,
        ) {
            Text(stringResource(if (screenPreparing.value) R.string.screen_preparing else R.string.start_screen))
        }
        // The status is set to stop requested before the service has handled the stop intent.
        OutlinedButton(
            onClick = {
                controller.setScreenStatus(uiText(R.string.stop_requested))
                context.startService(ScreenShareService.stopIntent(context))
            },
            content = SlotTexts.stopScreen,
        )
    }
}

@Composable
internal fun CameraShareSection(state: AppState, controller: AppController, visit: ProjectVisit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val cameraPreparing = remember { mutableStateOf(false) }
    // Camera sharing has no separate consent step: a granted permission leads straight to the
    // widget fetch.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            cameraPreparing.value = false
            controller.setCameraStatus(uiText(R.string.camera_permission))
        } else {
            scope.launch {
                val widget = try {
                    controller.cameraWidget(visit)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    controller.setCameraStatus(uiText(R.string.prepare_failed, error.userMessage()))
                    cameraPreparing.value = false
                    return@launch
                }
                startCameraShareStatus(controller, visit, widget, cameraPreparing)
            }
        }
    }
    Text(stringResource(R.string.camera_heading), style = MaterialTheme.typography.titleMedium)
    Text(stringResource(R.string.camera_description))
    Text(stringResource(R.string.share_status, localized(state.cameraStatus)))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(
            onClick = {
                cameraPreparing.value = true
                controller.setCameraStatus(uiText(R.string.preparing))
                camera.launch(Manifest.permission.CAMERA)
            },
            enabled = !cameraPreparing.value,
        ) {
            Text(stringResource(if (cameraPreparing.value) R.string.camera_preparing else R.string.start_camera))
        }
        // Switching sends only an intent and leaves the shown status unchanged.
        OutlinedButton(
            onClick = { context.startService(CameraShareService.switchIntent(context)) },
            content = SlotTexts.switchCamera,
        )
        OutlinedButton(
            onClick = {
                controller.setCameraStatus(uiText(R.string.stop_requested))
                context.startService(CameraShareService.stopIntent(context))
            },
            content = SlotTexts.stopCamera,
        )
    }
}

@Composable
internal fun UpdateDialog(prompt: UpdatePrompt, updates: UpdateController) {
    val context = LocalContext.current
    AlertDialog(
        // A required update can't be dismissed.
        onDismissRequest = { if (!prompt.required) updates.dismiss() },
        title = {
            Text(stringResource(if (prompt.required) R.string.update_required_title else R.string.update_available_title))
        },
        text = {
            Text(
                stringResource(
                    if (prompt.required) R.string.update_required_body else R.string.update_available_body,
                    prompt.release.versionName,
                    prompt.currentVersionName,
                ),
            )
        },
        confirmButton = {
            TextButton(
                onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(prompt.release.url))) },
                content = SlotTexts.updateDownload,
            )
        },
        dismissButton = if (prompt.required) {
            // A null dismissButton removes the Later button for required updates.
            null
        } else {
            { TextButton(onClick = updates::dismiss, content = SlotTexts.updateLater) }
        },
    )
}
