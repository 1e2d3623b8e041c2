// A stand-in for the streaming-studio vendor's web service (OAuth, REST API, WebSocket rooms and
// WHIP ingest), for local runs of ChiyoCast and for its tests. It is not the vendor's code: it
// follows the contract the app calls, keeps real in-memory state seeded from /backend-seed.json,
// and serves it through OkHttp's MockWebServer.
package standin.backend

import java.net.InetAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import okhttp3.HttpUrl
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class StandInBackend {
    private class User(
        val uid: Long, val username: String, val nickname: String, val email: String,
        val avatar: String, val verified: Boolean, val password: String,
    )
    private class Org(val id: Long, val name: String, val members: MutableSet<String>)
    private class Project(
        val id: Long, val name: String, val description: String, var updatedAt: String,
        val owner: String?, val orgId: Long?, val sceneId: Long,
        val widgets: MutableList<JSONObject> = mutableListOf(), var deleted: Boolean = false,
    )
    private val users = mutableListOf<User>()
    private val orgs = linkedMapOf<Long, Org>()
    private val projects = linkedMapOf<Long, Project>()
    private val news = mutableListOf<JSONObject>()
    private var release = JSONObject()
    private val accessTokens = hashMapOf<String, Pair<String, Long>>() // token -> (username, expires at)
    private val refreshTokens = hashMapOf<String, String>() // token -> username
    private val whip = linkedSetOf<String>() // open WHIP session paths
    private var lastId = 0L
    private var server: MockWebServer? = null
    private var authority = ""

    @Volatile
    var accessTokenTtlMillis: Long = 15 * 60 * 1000L

    init {
        val seed = JSONObject(javaClass.getResourceAsStream("/backend-seed.json")!!.reader().use { it.readText() })
        for (u in seed.getJSONArray("users").objects()) users += User(
            seen(u.getLong("uid")), u.getString("username"), u.optString("nickname"), u.getString("email"),
            u.optString("avatar"), u.optBoolean("email_verified"), u.getString("password"),
        )
        for (o in seed.getJSONArray("organizations").objects()) {
            orgs[seen(o.getLong("id"))] = Org(o.getLong("id"), o.getString("name"), o.getJSONArray("members").strings().toMutableSet())
        }
        for (p in seed.getJSONArray("projects").objects()) projects[seen(p.getLong("id"))] = Project(
            p.getLong("id"), p.getString("name"), p.optString("description"), p.getString("updated_at"),
            p.optString("owner").ifEmpty { null }, p.optLong("organization_id").takeIf { it > 0 },
            seen(p.getLong("current_scene_id")),
            (p.optJSONArray("widgets") ?: JSONArray()).objects().onEach { seen(it.getLong("id")) }.toMutableList(),
        )
        for (n in seed.getJSONArray("news").objects()) news += n.also { seen(it.getLong("id")) }
        release = seed.getJSONObject("android_release")
    }

    fun start(port: Int = 0, host: String = "127.0.0.1") {
        check(server == null) { "already started" }
        val started = MockWebServer().apply { dispatcher = routes; start(InetAddress.getByName(host), port) }
        server = started
        authority = "$host:${started.port}"
    }

    fun shutdown() {
        server?.shutdown()
        server = null
    }

    /** The app's settings, as JVM system property name -> URL. */
    fun appSettings(): Map<String, String> = mapOf(
        "chiyocast.api_base_url" to "http://$authority/api",
        "chiyocast.oauth_base_url" to "http://$authority/oauth",
        "chiyocast.stream_base_url" to "http://$authority/stream",
        "chiyocast.websocket_url" to "ws://$authority/api/ws",
    )

    // State changes the real service can go through on its own.

    @Synchronized fun expireAccessTokens() = accessTokens.clear()

    @Synchronized fun addNews(title: String, body: String): Long = newId().also {
        news += JSONObject().put("id", it).put("title", title).put("body", body).put("image", "").put("url", "")
            .put("created_at", now())
    }

    @Synchronized fun addOrganization(name: String, vararg members: String): Long =
        newId().also { orgs[it] = Org(it, name, members.toMutableSet()) }

    @Synchronized fun removeMember(organizationId: Long, username: String) {
        orgs.getValue(organizationId).members -= username
    }

    @Synchronized fun deleteProject(projectId: Long) {
        projects.getValue(projectId).deleted = true
        whip.removeAll { it.startsWith("/stream/whip/$projectId/") }
    }

    @Synchronized fun setRelease(versionCode: Long, versionName: String, minSupportedVersionCode: Long, url: String) {
        release = JSONObject().put("version_code", versionCode).put("version_name", versionName)
            .put("min_supported_version_code", minSupportedVersionCode).put("url", url)
    }

    @Synchronized fun projectWidgets(projectId: Long): List<JSONObject> =
        projects[projectId]?.widgets.orEmpty().map { JSONObject(it.toString()) }

    @Synchronized fun whipSessions(): Set<String> = whip.toSet()

    // HTTP

    private val routes = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@StandInBackend) {
            try {
                route(request)
            } catch (f: Failure) {
                json(f.code, JSONObject().put("error", f.error).put("error_description", f.description))
            }
        }
    }

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val path = url.encodedPath.trimEnd('/')
        val get = r.method == "GET"
        val post = r.method == "POST"
        val me by lazy { userOf(r.getHeader("Authorization")?.removePrefix("Bearer ")) ?: throw invalidToken() }
        fun id(pattern: String) = Regex(pattern).matchEntire(path)?.groupValues?.get(1)?.toLong()
        val orgProjects = id("/api/organizations/(\\d{1,18})/projects")
        val project = id("/api/me/projects/(\\d{1,18})")
        val whipPost = Regex("/stream/whip/(\\d{1,18})/([^/]+)").matchEntire(path)?.groupValues
        return when {
            post && path == "/oauth/token" -> token(form(r.body.readUtf8()))
            get && path == "/api/news" -> json(200, JSONObject().put("items", JSONArray(
                news.sortedWith(compareByDescending<JSONObject> { it.getString("created_at") }.thenByDescending { it.getLong("id") })
                    .take(url.int("limit", 20).coerceAtLeast(0)),
            )))
            get && path == "/api/releases/android/latest" -> json(200, release)
            get && path == "/api/ws" -> webSocket(r, url)
            get && path == "/api/me" -> json(200, JSONObject().put("uid", me.uid).put("username", me.username)
                .put("nickname", me.nickname).put("email", me.email).put("avatar", me.avatar).put("email_verified", me.verified))
            get && path == "/api/me/organizations" -> organizations(me, url.int("page", 1), url.int("page_size", 20))
            (get || post) && path == "/api/me/projects" -> projects(me, null, r)
            (get || post) && orgProjects != null -> projects(me, orgProjects, r)
            get && project != null -> detail(openable(me, project))
            post && whipPost != null -> publish(whipPost[1].toLong(), whipPost[2], r)
            r.method == "DELETE" && path in whip -> json(200, JSONObject()).also { whip -= path }
            else -> throw Failure(404, "not_found", "No such resource")
        }
    }

    private fun token(f: Map<String, String>): MockResponse {
        val username = when (f["grant_type"]) {
            "password" -> users.find { u ->
                u.password == f["password"] && when (f["login_type"]) {
                    "email" -> u.email.equals(f["username"], ignoreCase = true)
                    "username" -> u.username == f["username"]
                    else -> false
                }
            }?.username ?: throw Failure(400, "invalid_grant", "Wrong login or password")
            "refresh_token" -> f["refresh_token"]?.let(refreshTokens::remove)
                ?: throw Failure(400, "invalid_grant", "Unknown or already used refresh token")
            else -> throw Failure(400, "unsupported_grant_type", "Unsupported grant_type")
        }
        val access = hex(32)
        val refresh = hex(32)
        val ttl = accessTokenTtlMillis
        accessTokens[access] = username to System.currentTimeMillis() + ttl
        refreshTokens[refresh] = username
        return json(200, JSONObject().put("access_token", access).put("refresh_token", refresh)
            .put("token_type", "Bearer").put("expires_in", ttl / 1000))
    }

    private fun userOf(token: String?): User? {
        val (username, expiresAt) = accessTokens[token?.trim()] ?: return null
        return if (expiresAt > System.currentTimeMillis()) users.first { it.username == username } else null
    }

    private fun organizations(me: User, page: Int, size: Int): MockResponse {
        if (page < 1 || size !in 1..100) throw Failure(400, "invalid_request", "page must be >= 1, page_size 1..100")
        val mine = orgs.values.filter { me.username in it.members }
        val items = mine.drop(minOf((page - 1L) * size, mine.size.toLong()).toInt()).take(size)
        return json(200, JSONObject().put("total", mine.size)
            .put("items", JSONArray(items.map { JSONObject().put("id", it.id).put("name", it.name) })))
    }

    /** Lists or creates the personal projects of [me] (orgId null) or those of an organization. */
    private fun projects(me: User, orgId: Long?, r: RecordedRequest): MockResponse {
        if (orgId != null) {
            val org = orgs[orgId] ?: throw Failure(404, "not_found", "No such organization")
            if (me.username !in org.members) throw Failure(403, "forbidden", "Not a member of this organization")
        }
        if (r.method == "GET") return json(200, JSONArray(projects.values
            .filter { !it.deleted && if (orgId == null) it.owner == me.username else it.orgId == orgId }.map(::summary)))
        val body = runCatching { JSONObject(r.body.readUtf8()) }.getOrNull()
        val name = body?.optString("name").orEmpty()
        if (name.isBlank()) throw Failure(400, "invalid_request", "name is required")
        val created = Project(newId(), name, body!!.optString("description"), now(),
            if (orgId == null) me.username else null, orgId, newId())
        projects[created.id] = created
        return json(201, summary(created))
    }

    /** The project [id] if [me] may open it: the owner of a personal one, a member of the organization. */
    private fun openable(me: User, id: Long): Project {
        val p = projects[id]?.takeUnless { it.deleted } ?: throw Failure(404, "not_found", "No such project")
        val allowed = if (p.orgId == null) p.owner == me.username else orgs[p.orgId]?.members.orEmpty().contains(me.username)
        return if (allowed) p else throw Failure(403, "forbidden", "No access to this project")
    }

    private fun summary(p: Project) = JSONObject().put("id", p.id).put("name", p.name)
        .put("description", p.description).put("updated_at", p.updatedAt)

    private fun detail(p: Project) = json(200, summary(p)
        .put("widget_ctx_edit", JSONObject().put("widgets", JSONArray(p.widgets.map {
            JSONObject().put("id", it.getLong("id")).put("type", it.getString("type"))
                .put("state_edit", it.getJSONObject("state").toString())
        })))
        .put("scenes_ctx_edit", JSONObject().put("current_scene_id", p.sceneId)))

    // WebSocket

    private fun webSocket(r: RecordedRequest, url: HttpUrl): MockResponse {
        val me = userOf(url.queryParameter("token")) ?: throw invalidToken()
        if (!"websocket".equals(r.getHeader("Upgrade"), ignoreCase = true)) {
            throw Failure(400, "invalid_request", "WebSocket upgrade expected")
        }
        return MockResponse().withWebSocketUpgrade(Connection(me))
    }

    /** One app connection: the rooms it joined, and its answers to each message. */
    private inner class Connection(private val me: User) : WebSocketListener() {
        private val rooms = mutableSetOf<Long>()

        override fun onMessage(webSocket: WebSocket, text: String) {
            val answer = synchronized(this@StandInBackend) {
                val message = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
                val data = message.optJSONObject("data") ?: JSONObject()
                val projectId = data.optLong("project_id")
                try {
                    when (message.optString("type")) {
                        "join_room" -> "room_joined" to JSONObject().put("project_id", openable(me, projectId).id)
                            .also { rooms += projectId }
                        "leave_room" -> "room_left" to JSONObject().put("project_id", projectId).also { rooms -= projectId }
                        "add_widget" -> "widget_added" to addWidget(projectId, data)
                        else -> throw Failure(400, "invalid_request", "Unknown message type")
                    }
                } catch (f: Failure) {
                    "error" to JSONObject().put("project_id", projectId).put("code", f.code).put("message", f.description)
                }
            }
            webSocket.send(JSONObject().put("random_id", hex(16)).put("timestamp", System.currentTimeMillis().toString())
                .put("type", answer.first).put("data", answer.second).toString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        private fun addWidget(projectId: Long, data: JSONObject): JSONObject {
            if (projectId !in rooms) throw Failure(403, "forbidden", "Join the project's room first")
            val p = openable(me, projectId)
            if (data.optLong("scene_id") != p.sceneId) throw Failure(404, "not_found", "No such scene in this project")
            val type = data.optString("type")
            val state = data.optJSONObject("state")
            if (type.isBlank() || state == null) throw Failure(400, "invalid_request", "type and state are required")
            val id = newId()
            val stored = JSONObject(state.toString()).put("id", id).put("src_url", "s" + hex(8))
            p.widgets += JSONObject().put("id", id).put("scene_id", p.sceneId).put("type", type).put("state", stored)
            p.updatedAt = now()
            return JSONObject().put("project_id", p.id).put("scene_id", p.sceneId).put("type", type)
                .put("state", JSONObject(stored.toString()))
        }
    }

    // WHIP

    private fun publish(projectId: Long, stream: String, r: RecordedRequest): MockResponse {
        val p = projects[projectId]?.takeUnless { it.deleted }
        if (p == null || p.widgets.none { it.getJSONObject("state").optString("src_url") == stream }) {
            throw Failure(404, "not_found", "No such stream in this project")
        }
        val isSdp = r.getHeader("Content-Type")?.startsWith("application/sdp", ignoreCase = true) == true
        val answer = (if (isSdp) sdpAnswer(r.body.readUtf8()) else null)
            ?: throw Failure(400, "invalid_request", "Expected an SDP offer (application/sdp)")
        val location = "/stream/whip/$projectId/$stream/${hex(8)}"
        whip += location
        return MockResponse().setResponseCode(201).setHeader("Content-Type", "application/sdp")
            .setHeader("Location", location).setBody(answer)
    }

    private fun newId() = ++lastId

    /** Notes a seeded id so that new ids never collide with it. */
    private fun seen(id: Long) = id.also { lastId = maxOf(lastId, it) }

    companion object {
        private val instance by lazy { StandInBackend().apply { start(); appSettings().forEach(System::setProperty) } }

        /** One instance per JVM, started on a free port, with the app's system properties set. */
        fun shared(): StandInBackend = instance
    }
}

fun main(args: Array<String>) {
    val backend = StandInBackend()
    backend.start(args.firstOrNull()?.toInt() ?: 8765)
    println("ChiyoCast stand-in backend is running. Pass these to the app:")
    backend.appSettings().forEach { (name, url) -> println("-D$name=$url") }
    Thread.currentThread().join()
}

/** An error answer: HTTP status, OAuth-style error code and description. */
private class Failure(val code: Int, val error: String, val description: String) : Exception(description)

private val random = SecureRandom()

internal fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

private fun invalidToken() = Failure(401, "invalid_token", "Missing, unknown or expired access token")

private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code)
    .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

private fun form(body: String) = body.split('&').filter { '=' in it }.associate {
    val (k, v) = it.split('=', limit = 2)
    URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
}

private fun HttpUrl.int(name: String, default: Int) = queryParameter(name)?.let {
    it.toIntOrNull() ?: throw Failure(400, "invalid_request", "$name must be a number")
} ?: default

private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

private fun JSONArray.strings() = (0 until length()).map { getString(it) }
