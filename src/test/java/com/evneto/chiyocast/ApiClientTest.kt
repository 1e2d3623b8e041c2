package com.evneto.chiyocast

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evneto.chiyocast.data.HttpError
import com.evneto.chiyocast.data.ProjectOwner
import com.evneto.chiyocast.data.SecureSessionStore
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The service client as the app joins it (AndroidAppServices), against the stand-in. */
@RunWith(AndroidJUnit4::class)
class ApiClientTest {
    private val services by lazy { backend; AndroidAppServices(app) }

    /** Runs the calls off the main thread while the main looper turns, as on a device. */
    private fun <T> call(block: suspend () -> T): T {
        val result = CompletableFuture.supplyAsync { runBlocking { block() } }
        while (!result.isDone) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        return result.get()
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnceAndTheCallRetried() {
        call { services.api.login("email", "alice@example.com", "alice-pass") }
        val refreshToken = SecureSessionStore(app).refreshToken
        backend.expireAccessTokens()
        val projects = call { services.api.projects(ProjectOwner.Personal) }
        assertTrue(projects.any { it.name == "Alice's Channel" })
        assertNotEquals(refreshToken, SecureSessionStore(app).refreshToken)
    }

    @Test
    fun restoreNeedsAStoredTokenAndClearsARefusedOne() {
        assertNull(call { services.api.restore() })
        SecureSessionStore(app).saveTokens("stale", "refused", 0)
        assertNull(call { services.api.restore() })
        assertNull(SecureSessionStore(app).refreshToken)
        val error = runCatching { call { services.api.login("username", "alice", "nope") } }.exceptionOrNull()?.cause
        assertEquals("invalid_grant", (error as HttpError).errorKey)
    }

    @Test
    fun organizationsAreReadAcrossPages() {
        val added = (1..120).map { backend.addOrganization("Guild $it", "bob") }
        call { services.api.login("username", "bob", "bob-pass") }
        val organizations = call { services.api.organizations() }
        assertTrue(organizations.map { it.id }.containsAll(added + 10L))
        assertEquals(organizations.size, organizations.distinctBy { it.id }.size)
    }

    @Test
    fun createdProjectListsTheScreenWidgetMadeOverTheProjectConnection() {
        call { services.api.login("username", "carol", "carol-pass") }
        val project = call { services.api.createProject(ProjectOwner.Personal, "Widget Lab", "") }
        assertTrue(call { services.api.projects(ProjectOwner.Personal) }.contains(project))
        val detail = call { services.api.project(project.id) }
        assertTrue(detail.screenWidgets.isEmpty())

        // As AppController does, the room is joined once the connection is up.
        services.connection.onConnectionChanged = { up -> if (up) services.connection.joinProject(project.id) }
        services.connection.connect()
        val widget = call { services.connection.createScreenWidget(project.id, detail.currentSceneId, "Test Phone") }
        val listed = call { services.api.project(project.id) }.screenWidgets
        assertEquals(listOf(widget), listed)
        assertEquals(services.deviceId, widget.createdBy)
        services.connection.disconnect()
    }
}
