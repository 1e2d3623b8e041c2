/*
 * Sends sign-in, token refresh and REST requests over OkHttp and turns their JSON replies into the
 * app's user, news, organization and project models. Calls that need the user go through
 * authorizedText. It adds a bearer token, fetching one first if none is stored. On a 401 it
 * refreshes once and retries. Refreshes run one at a time under a mutex. Session operations read
 * session.generation before any network wait and check it afterwards with ensureCurrent, so a
 * reply tied to an older session is judged against the session it started in. executeText turns
 * OkHttp's callback into a cancellable suspend call and maps non-2xx replies to HttpError.
 */
package com.evneto.chiyocast.data

import android.os.Build
import com.evneto.chiyocast.API_BASE_URL
import com.evneto.chiyocast.LocalizedException
import com.evneto.chiyocast.OAUTH_BASE_URL
import com.evneto.chiyocast.R
import com.evneto.chiyocast.uiText
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class ApiClient(
    private val http: OkHttpClient,
    private val session: SecureSessionStore
) : BackendApi {
    /**
     * Held for the whole token exchange in refresh, so at most one refresh request is in flight at
     * a time; later callers wait and then read whatever refresh token the earlier one stored.
     */
    private val refreshMutex = Mutex()

    override suspend fun login(loginType: String, username: String, password: String): User {
        // Read before the network call and passed to saveTokens as expectedGeneration, so the new
        // tokens are matched against the session that existed when login began.
        val sessionGeneration = session.generation
        val form = FormBody.Builder()
            .add("grant_type", "password")
            .add("login_type", loginType)
            .add("username", username)
            .add("password", password)
            .add("device_name", "Android (${Build.MANUFACTURER} ${Build.MODEL})")
            .add("device_type", "android")
            .build()
        val request = Request.Builder()
            .url("$OAUTH_BASE_URL/token")
            .post(form)
            .build()
        val tokens = execute(request)
        saveTokens(tokens, sessionGeneration)
        // The profile is fetched through the authorized path, which uses the access token stored
        // just above.
        return me()
    }

    override suspend fun restore(): User? {
        val sessionGeneration = session.generation
        return try {
            // With no stored refresh token this returns null at once, with no network call and
            // without reaching the catch blocks.
            if (session.refreshToken == null) return null
            refresh()
            me()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A user-changed refresh token must not be cleared by an older request.
            session.ensureCurrent(sessionGeneration)
            // Only a token the service refuses is cleared; offline or on a server error it is kept
            // for the next start.
            if (error is HttpError && error.code < 500) session.clear()
            null
        }
    }

    suspend fun me(): User {
        // In org.json, getString and getLong throw JSONException when a key is missing, while
        // optString and optBoolean fall back to an empty string or false.
        val me = authorized("$API_BASE_URL/me")
        return User(
            id = me.getLong("uid"),
            username = me.getString("username"),
            nickname = me.optString("nickname"),
            email = me.getString("email"),
            avatar = me.optString("avatar"),
            isEmailVerified = me.optBoolean("email_verified")
        )
    }

    override suspend fun news(): List<NewsItem> {
        val request = Request.Builder().url("$API_BASE_URL/news?limit=30").build()
        val response = execute(request)
        return response.getJSONArray("items").objects().map {
            NewsItem(
                id = it.getLong("id"),
                title = it.getString("title"),
                body = it.optString("body"),
                image = it.optString("image"),
                url = it.optString("url"),
                createdAt = it.optString("created_at")
            )
        }
    }

    override suspend fun organizations(): List<Organization> {
        val sessionGeneration = session.generation
        // The lambda loads one page of up to 100 organizations and reports the total, and the
        // generation is checked before each page is requested.
        return loadAllOrganizations { page ->
            session.ensureCurrent(sessionGeneration)
            val response = authorized(
                "$API_BASE_URL/me/organizations?page=$page&page_size=100"
            )
            OrganizationsPage(
                items = response.getJSONArray("items").objects().map {
                    Organization(id = it.getLong("id"), name = it.getString("name"))
                },
                total = response.getInt("total")
            )
        }
    }

    override suspend fun projects(owner: ProjectOwner): List<ProjectSummary> =
        authorizedArray("$API_BASE_URL${owner.projectsPath()}").objects().map(::project)

    override suspend fun createProject(
        owner: ProjectOwner,
        name: String,
        description: String
    ): ProjectSummary {
        val body = JSONObject()
            .put("name", name)
            .put("description", description)
            .toString()
            .toRequestBody("application/json".toMediaType())
        return project(
            authorized("$API_BASE_URL${owner.projectsPath()}", method = "POST", body = body)
        )
    }

    override suspend fun project(id: Long): ProjectDetail {
        val response = authorized("$API_BASE_URL/me/projects/$id")
        // A missing widget_ctx_edit or widgets key gives an empty array, so the project then has
        // no screen or camera widgets.
        val widgets = response.optJSONObject("widget_ctx_edit")?.optJSONArray("widgets")
            ?: JSONArray()
        // The widget list is scanned twice, once per widget type. A widget of the right type is
        // left out when its state_edit cannot be read.
        val screens = widgets.objects().mapNotNull { widget ->
            if (widget.optString("type") != "window_capture") return@mapNotNull null
            val state = parseStateEdit(widget) ?: return@mapNotNull null
            // The stream name comes from the src_url field of the parsed state, not from the
            // widget itself.
            ScreenWidget(
                id = widget.getLong("id"),
                createdBy = state.optString("created_by"),
                sourceId = state.optString("source_id"),
                streamName = state.optString("src_url")
            )
        }
        val cameras = widgets.objects().mapNotNull { widget ->
            if (widget.optString("type") != "webcam_with_audio") return@mapNotNull null
            val state = parseStateEdit(widget) ?: return@mapNotNull null
            CameraWidget(
                id = widget.getLong("id"),
                createdBy = state.optString("created_by"),
                webcamSourceId = state.optString("webcam_source_id"),
                audioSourceId = state.optString("audio_source_id"),
                streamName = state.optString("src_url")
            )
        }
        return ProjectDetail(
            project = project(response),
            currentSceneId = response.optJSONObject("scenes_ctx_edit")
                ?.optLong("current_scene_id") ?: 0L,
            screenWidgets = screens,
            cameraWidgets = cameras
        )
    }

    suspend fun refresh(): String {
        // Read before waiting on the mutex, so a caller queued behind another refresh is still
        // checked against the session it started in.
        val sessionGeneration = session.generation
        return refreshMutex.withLock {
            session.ensureCurrent(sessionGeneration)
            // The refresh token is read inside the lock, so a waiting caller sends the token saved
            // by the refresh that ran before it.
            val refresh = session.refreshToken
                ?: throw LocalizedException(uiText(R.string.error_session))
            val form = FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", refresh)
                .build()
            val request = Request.Builder()
                .url("$OAUTH_BASE_URL/token")
                .post(form)
                .build()
            saveTokens(execute(request), sessionGeneration)
            // Returns the access token saved just above; requireNotNull throws
            // IllegalArgumentException if the store holds none.
            requireNotNull(session.accessToken)
        }
    }

    private fun saveTokens(response: JSONObject, expectedGeneration: Long) {
        // Both token fields are read before anything is saved, so a reply missing either one
        // throws JSONException and saves neither.
        session.saveTokens(
            accessToken = response.getString("access_token"),
            refreshToken = response.getString("refresh_token"),
            expectedGeneration = expectedGeneration
        )
    }

    private suspend fun authorized(
        url: String,
        method: String = "GET",
        body: RequestBody? = null
    ): JSONObject {
        return JSONObject(authorizedText(url, method, body))
    }

    private suspend fun authorizedArray(url: String): JSONArray =
        JSONArray(authorizedText(url, "GET", null))

    private suspend fun authorizedText(
        url: String,
        method: String,
        body: RequestBody?
    ): String {
        val sessionGeneration = session.generation
        // With no stored access token, a refresh runs first and its new access token is used for
        // the request.
        val token = session.accessToken ?: refresh()
        return try {
            val result = executeText(authorizedTextRequest(url, token, method, body))
            // Checked after the reply arrives, so a result for a session replaced during the
            // request is judged against the generation it began in.
            session.ensureCurrent(sessionGeneration)
            result
        } catch (error: HttpError) {
            session.ensureCurrent(sessionGeneration)
            // Only a 401 leads to a refresh; every other HTTP status is rethrown unchanged.
            if (error.code != 401) throw error
            val refreshed = refresh()
            // The request is retried exactly once with the refreshed token; a second 401 comes
            // back to the caller as HttpError.
            executeText(authorizedTextRequest(url, refreshed, method, body)).also {
                session.ensureCurrent(sessionGeneration)
            }
        }
    }

    private fun authorizedTextRequest(
        url: String,
        token: String,
        method: String,
        body: RequestBody?
    ): Request = Request.Builder()
        .url(url)
        .header("Authorization", "Bearer $token")
        .method(method, body)
        .build()

    /**
     * Used for the token and news endpoints, which are called without an Authorization header.
     */
    private suspend fun execute(request: Request): JSONObject = JSONObject(executeText(request))

    private suspend fun executeText(request: Request): String = suspendCancellableCoroutine { coroutine ->
        val call = http.newCall(request)
        // Cancelling the coroutine cancels the OkHttp call, and the isActive checks below keep a
        // cancelled continuation from being resumed.
        coroutine.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                if (coroutine.isActive) coroutine.resumeWithException(error)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // A missing body is treated as an empty string. A connection lost while the
                    // body is read fails the call like any other I/O error.
                    val responseText = try {
                        it.body?.string().orEmpty()
                    } catch (error: IOException) {
                        // Sends the read failure down the onFailure path, which resumes the caller
                        // with the IOException if it is still active.
                        return@use onFailure(call, error)
                    }
                    // The caller may have been cancelled while the body was read.
                    if (!coroutine.isActive) return@use
                    // isSuccessful covers status codes 200 to 299; any other code becomes an
                    // HttpError carrying that status.
                    if (it.isSuccessful) {
                        coroutine.resume(responseText)
                    } else {
                        // Error message precedence is error_description, then error, then the raw
                        // body. A body that is not JSON is used as is. For example,
                        // {"error":"invalid_grant"} gives the message and errorKey
                        // "invalid_grant". A blank error gives a null errorKey.
                        val errorJson = runCatching { JSONObject(responseText) }.getOrNull()
                        val message = errorJson?.let {
                            it.optString("error_description", it.optString("error", responseText))
                        } ?: responseText
                        coroutine.resumeWithException(
                            HttpError(
                                code = it.code,
                                message = message,
                                errorKey = errorJson?.optString("error")?.ifBlank { null }
                            )
                        )
                    }
                }
            }
        })
    }

    /**
     * state_edit holds JSON as a string, so it is parsed a second time. A missing key or text that
     * is not valid JSON gives null instead of an exception.
     */
    private fun parseStateEdit(widget: JSONObject): JSONObject? =
        runCatching { JSONObject(widget.getString("state_edit")) }.getOrNull()

    /**
     * The non-suspending overload maps a single project JSON object. It is shared by the project
     * list, by createProject's reply and by the project inside ProjectDetail.
     */
    private fun project(item: JSONObject) = ProjectSummary(
        id = item.getLong("id"),
        name = item.getString("name"),
        description = item.optString("description"),
        updatedAt = item.optString("updated_at")
    )
}
