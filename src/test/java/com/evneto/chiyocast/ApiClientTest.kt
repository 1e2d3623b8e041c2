/*
 * Tests the service client as the app wires it up. It covers refreshing an expired token and
 * retrying the call, and restoring a session when offline, when the service fails and when a token
 * is refused. It also covers a connection that drops mid-body, reading organizations across pages,
 * and a screen widget made over the project connection and then listed by the REST API. Each call
 * goes through call(), which runs the suspend block on a pool thread while the test thread turns
 * the main looper. clientVia replaces the network with an interceptor, so a test decides every
 * answer.
 */
package com.evneto.chiyocast

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evneto.chiyocast.data.ApiClient
import com.evneto.chiyocast.data.HttpError
import com.evneto.chiyocast.data.ProjectOwner
import com.evneto.chiyocast.data.SecureSessionStore
import java.io.IOException
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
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
    /**
     * Reads backend before building AndroidAppServices, so whatever its first access sets up is in
     * place before the services exist.
     */
    private val services by lazy { backend; AndroidAppServices(app) }

    /** Runs the calls off the main thread while the main looper turns, as on a device. */
    private fun <T> call(block: suspend () -> T): T {
        // supplyAsync runs the block on the common pool, and runBlocking turns the suspend block
        // into a blocking call on that thread.
        val result = CompletableFuture.supplyAsync { runBlocking { block() } }
        while (!result.isDone) {
            // Each pass moves the main looper's clock on by 10 ms and runs what is due. Without
            // this, any work the call posts to the main thread would wait forever.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        // get() rethrows a failure inside an ExecutionException, so tests read the real error from
        // exceptionOrNull()?.cause.
        return result.get()
    }

    /** The app's client, with [network] answering in place of the service. */
    private fun clientVia(network: Interceptor) = ApiClient(OkHttpClient.Builder().addInterceptor(network).build(), SecureSessionStore(app))

    @Test
    fun expiredAccessTokenIsRefreshedOnceAndTheCallRetried() {
        call { services.api.login("email", "alice@example.com", "alice-pass") }
        val refreshToken = SecureSessionStore(app).refreshToken
        // The next call is sent with an expired token. It can only succeed if the client refreshes
        // and then repeats the request.
        backend.expireAccessTokens()
        val projects = call { services.api.projects(ProjectOwner.Personal) }
        assertTrue(projects.any { it.name == "Alice's Channel" })
        // A new refresh token was stored, which shows the refresh happened and its result was
        // saved.
        assertNotEquals(refreshToken, SecureSessionStore(app).refreshToken)
    }

    @Test
    fun restoreNeedsAStoredTokenAndClearsOnlyARefusedOne() {
        assertNull(call { services.api.restore() })
        // Offline or with the service failing, the session is kept for the next start.
        SecureSessionStore(app).saveTokens("stale", "kept", 0)
        // The interceptor throws on every request, so restore fails with an IOException and must
        // leave the stored tokens in place.
        assertNull(call { clientVia { throw IOException("offline") }.restore() })
        val unavailable = Interceptor {
            Response.Builder().request(it.request()).protocol(Protocol.HTTP_1_1).code(503).message("Unavailable").body("".toResponseBody()).build()
        }
        assertNull(call { clientVia(unavailable).restore() })
        assertEquals("kept", SecureSessionStore(app).refreshToken)
        // The service refuses this token, so restore has to clear it instead of keeping it.
        SecureSessionStore(app).saveTokens("stale", "refused", 0)
        assertNull(call { services.api.restore() })
        assertNull(SecureSessionStore(app).refreshToken)
        // A wrong password comes back as an HttpError whose errorKey carries the service's error
        // code.
        val error = runCatching { call { services.api.login("username", "alice", "nope") } }.exceptionOrNull()?.cause
        assertEquals("invalid_grant", (error as HttpError).errorKey)
    }

    @Test
    fun aConnectionLostWhileTheBodyIsReadFailsTheCall() {
        val server = MockWebServer()
        // The server sends the headers and then drops the connection partway through the body.
        server.enqueue(MockResponse().setBody("{\"items\":[]}").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        // Sends every request to the MockWebServer's /news, whatever its original URL was.
        val api = clientVia { it.proceed(it.request().newBuilder().url(server.url("/news")).build()) }
        // withTimeout stops a hang from stalling the test, so only a thrown error can pass.
        val error = runCatching { call { withTimeout(10_000) { api.news() } } }.exceptionOrNull()?.cause
        server.shutdown()
        assertTrue("$error", error is IOException)
    }

    @Test
    fun organizationsAreReadAcrossPages() {
        val added = (1..120).map { backend.addOrganization("Guild $it", "bob") }
        call { services.api.login("username", "bob", "bob-pass") }
        val organizations = call { services.api.organizations() }
        // containsAll checks that every added organization came back. The distinct check fails if
        // a repeat from a later page was kept twice.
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

        // The room is asked for before the connection is open; it is joined once it is.
        services.connection.connect()
        services.connection.joinProject(project.id)
        // The widget is made over the socket connection, in the project's current scene. The REST
        // detail must then list exactly that widget, created by this device.
        val widget = call { services.connection.createScreenWidget(project.id, detail.currentSceneId, "Test Phone") }
        val listed = call { services.api.project(project.id) }.screenWidgets
        assertEquals(listOf(widget), listed)
        assertEquals(services.deviceId, widget.createdBy)
        services.connection.disconnect()
    }
}
