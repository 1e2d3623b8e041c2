/*
 * Keeps one OkHttp WebSocket open to the project server, joins project rooms over it, and asks the
 * server to add screen-capture and camera widgets whose confirmations arrive later as messages.
 * connect opens a socket whose Listener remembers the generation at that moment; every callback
 * posts to the main thread and is ignored unless its socket is still the current one, so bumping
 * generation in disconnect turns late callbacks into no-ops. desiredRooms holds the rooms callers
 * asked for, while activeRooms holds only those the server confirmed; activeRooms is emptied
 * whenever the connection drops and refilled by rejoining on open. Widget creation waits for its
 * room to become active, sends add_widget tagged with a random source id, and suspends on a
 * deferred keyed by that id until a matching widget_added arrives or 10 seconds pass. Dropped
 * connections reconnect with a doubling delay capped at 5 seconds, and a 401 refreshes the access
 * token before reconnecting.
 */
package com.evneto.chiyocast.data

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.evneto.chiyocast.LocalizedException
import com.evneto.chiyocast.R
import com.evneto.chiyocast.WEBSOCKET_URL
import com.evneto.chiyocast.uiText
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

class AppWebSocket(
    private val http: OkHttpClient,
    private val session: SecureSessionStore,
    private val deviceId: String,
    private val refreshAccessToken: suspend () -> String,
) : ProjectConnection {
    /**
     * A SupervisorJob lets one failed launch leave the scope usable; disconnect cancels the
     * children only, so the scope survives logout and later logins.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Rooms requested through joinProject. They survive reconnects and are emptied only by
     * leaveProject or disconnect.
     */
    private val desiredRooms = ConcurrentHashMap.newKeySet<Long>()
    /**
     * Rooms the server confirmed with room_joined while they were still desired. Widget creation
     * polls this set.
     */
    private val activeRooms = ConcurrentHashMap.newKeySet<Long>()
    /**
     * Pending widget requests keyed by the source id sent in add_widget; onMessage completes the
     * matching entry.
     */
    private val screenWidgetWaiters = ConcurrentHashMap<String, CompletableDeferred<ScreenWidget>>()
    private val cameraWidgetWaiters = ConcurrentHashMap<String, CompletableDeferred<CameraWidget>>()
    @Volatile
    private var enabled = false
    /**
     * Delay before the next reconnect. It starts at 500, doubles in lost up to 5000, and resets in
     * onOpen.
     */
    private var retryMillis = 500L
    @Volatile
    private var generation = 0L

    @Volatile
    private var socket: WebSocket? = null

    @Volatile
    private var connected = false

    override var onConnectionChanged: (Boolean) -> Unit = {}

    /**
     * Sets enabled even when it then returns early. With no access token nothing opens and no
     * retry is scheduled. Calling it while a socket exists does nothing.
     */
    override fun connect() {
        enabled = true
        if (socket != null) return
        val token = session.accessToken ?: return
        // The token and device id are URL-encoded because they go into the query string.
        val encoded = URLEncoder.encode(token, StandardCharsets.UTF_8.toString())
        val encodedDevice = URLEncoder.encode(deviceId, StandardCharsets.UTF_8.toString())
        socket = http.newWebSocket(
            Request.Builder()
                .url("$WEBSOCKET_URL?token=$encoded&device=$encodedDevice")
                .build(),
            Listener(generation),
        )
    }

    override fun disconnect() {
        // Bumped first, so any listener callback already queued sees a different generation and
        // returns.
        generation += 1
        enabled = false
        // Drops pending reconnects and listener callbacks posted through this handler.
        mainHandler.removeCallbacksAndMessages(null)
        scope.coroutineContext[Job]?.children?.forEach { it.cancel() }
        desiredRooms.clear()
        activeRooms.clear()
        // Cancelling makes any createScreenWidget or createCameraWidget still awaiting a reply
        // throw a CancellationException.
        screenWidgetWaiters.values.forEach(CompletableDeferred<ScreenWidget>::cancel)
        screenWidgetWaiters.clear()
        cameraWidgetWaiters.values.forEach(CompletableDeferred<CameraWidget>::cancel)
        cameraWidgetWaiters.clear()
        socket?.close(1000, "logout")
        socket = null
        connected = false
    }

    override fun joinProject(projectId: Long) {
        // The room is always recorded. While offline nothing is sent, and onOpen sends the join
        // later. A repeat call before room_joined arrives sends join_room again because the room
        // is not yet active.
        desiredRooms.add(projectId)
        if (connected && projectId !in activeRooms) send("join_room", JSONObject().put("project_id", projectId).put("token", ""))
    }

    override fun leaveProject(projectId: Long) {
        // Removed locally before sending; send's result is ignored, so leaving while offline only
        // updates local state. A later room_joined for this project is no longer added, because
        // the project is not desired.
        desiredRooms.remove(projectId)
        activeRooms.remove(projectId)
        send("leave_room", JSONObject().put("project_id", projectId))
    }

    override suspend fun createScreenWidget(projectId: Long, sceneId: Long, deviceName: String): ScreenWidget {
        // A scene id of zero or below is rejected before any network work.
        if (sceneId <= 0) throw LocalizedException(uiText(R.string.error_no_scene))
        // Polls every 100 ms for up to 10 seconds; if the room never becomes active, withTimeout
        // throws a TimeoutCancellationException and nothing is sent.
        withTimeout(10_000) {
            while (projectId !in activeRooms) delay(100)
        }
        // A UUID without dashes is 32 hex characters. The server echoes it back as source_id in
        // widget_added, which routes the reply to this waiter.
        val sourceId = UUID.randomUUID().toString().replace("-", "")
        val result = CompletableDeferred<ScreenWidget>()
        // Registered before sending so the reply always finds its waiter.
        screenWidgetWaiters[sourceId] = result
        val state = JSONObject()
            .put("created_by", deviceId)
            .put("type", "window_capture")
            .put("id", 0)
            .put("name", "Android Screen ($deviceName)")
            .put("src_url", "")
            .put("source_id", sourceId)
            .put("target", JSONObject().put("type", "window").put("value", "Android Screen ($deviceName)"))
            .put("position", JSONObject().put("min_x", 0).put("min_y", 0).put("max_x", 1280).put("max_y", 720).put("scale_x", 1).put("scale_y", 1).put("rotate", 0).put("opacity", 1))
            .put("audio_track_settings", JSONObject().put("gain", 1).put("is_monitoring", false).put("is_outputting", true).put("filters", JSONArray()))
            .put("plugins", JSONArray())
            .put("enable_alpha_webrtc", false)
        val data = JSONObject()
            .put("project_id", projectId)
            .put("scene_id", sceneId)
            .put("type", "window_capture")
            .put("state", state)
        return try {
            if (!send("add_widget", data)) throw LocalizedException(uiText(R.string.error_websocket))
            withTimeout(10_000) { result.await() }
        } finally {
            screenWidgetWaiters.remove(sourceId)
        }
    }

    override suspend fun createCameraWidget(projectId: Long, sceneId: Long, deviceName: String): CameraWidget {
        if (sceneId <= 0) throw LocalizedException(uiText(R.string.error_no_scene))
        withTimeout(10_000) {
            while (projectId !in activeRooms) delay(100)
        }
        val sourceId = UUID.randomUUID().toString().replace("-", "")
        // Only the webcam source id is used to match the reply; the audio id is just carried in
        // the request and read back from it.
        val audioId = UUID.randomUUID().toString().replace("-", "")
        val result = CompletableDeferred<CameraWidget>()
        cameraWidgetWaiters[sourceId] = result
        val position = JSONObject()
            .put("min_x", 0)
            .put("min_y", 0)
            .put("max_x", 640)
            .put("max_y", 360)
            .put("scale_x", 1)
            .put("scale_y", 1)
            .put("rotate", 0)
            .put("opacity", 1)
        val audioSettings = JSONObject()
            .put("gain", 1)
            .put("is_monitoring", false)
            .put("is_outputting", true)
            .put("filters", JSONArray())
        val state = JSONObject()
            .put("created_by", deviceId)
            .put("type", "webcam_with_audio")
            .put("id", 0)
            .put("name", "Android Camera ($deviceName)")
            .put("webcam_device_name", "Android Camera")
            .put("src_url", "")
            .put("webcam_source_id", sourceId)
            .put("position", position)
            .put("audio_source_id", audioId)
            .put("audio_device_descriptor", JSONObject.NULL)
            .put("audio_track_settings", audioSettings)
            .put("plugins", JSONArray())
            .put("enable_alpha_webrtc", false)
        val data = JSONObject()
            .put("project_id", projectId)
            .put("scene_id", sceneId)
            .put("type", "webcam_with_audio")
            .put("state", state)
        return try {
            if (!send("add_widget", data)) throw LocalizedException(uiText(R.string.error_websocket))
            withTimeout(10_000) { result.await() }
        } finally {
            cameraWidgetWaiters.remove(sourceId)
        }
    }

    /**
     * Wraps data in the envelope the server expects. Returns false when not connected or when
     * OkHttp's send refuses the message, for example because the socket is closing.
     */
    private fun send(type: String, data: JSONObject): Boolean {
        val envelope = JSONObject()
            .put("random_id", UUID.randomUUID().toString().replace("-", "").take(32))
            .put("timestamp", System.currentTimeMillis().toString())
            .put("type", type)
            .put("data", data)
        return connected && socket?.send(envelope.toString()) == true
    }

    /**
     * OkHttp calls these methods on its own threads. Each one posts its work to the main thread,
     * where the connection state is changed.
     */
    private inner class Listener(private val expectedGeneration: Long) : WebSocketListener() {
        private fun currentSocket(webSocket: WebSocket) =
            enabled && generation == expectedGeneration && socket === webSocket

        override fun onOpen(webSocket: WebSocket, response: Response) {
            mainHandler.post {
                if (!currentSocket(webSocket)) return@post
                // Set before the rejoin below, so joinProject actually sends join_room instead of
                // only recording the room.
                connected = true
                retryMillis = 500L
                // Rooms wanted while offline or before a reconnect are joined again.
                desiredRooms.forEach(::joinProject)
                onConnectionChanged(true)
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            mainHandler.post {
                if (!currentSocket(webSocket)) return@post
                // Bad JSON and missing required fields are logged rather than thrown. A
                // widget_added with a missing field therefore leaves its waiter to time out.
                runCatching {
                    val event = JSONObject(text)
                    val type = event.optString("type")
                    val data = event.optJSONObject("data")
                    if (type == "room_joined") {
                        // optLong gives 0 for a missing field, so projectId is null only when data
                        // itself is absent.
                        val projectId = data?.optLong("project_id")
                        if (projectId != null && projectId in desiredRooms) activeRooms.add(projectId)
                    } else if (type == "room_left") {
                        // A room_left without a project id yields 0 and is ignored.
                        val projectId = data?.optLong("project_id") ?: 0L
                        if (projectId > 0) activeRooms.remove(projectId)
                    } else if (type == "widget_added") {
                        // Unlike the room branches, these getters throw on missing fields; the
                        // runCatching above catches the error.
                        val payload = event.getJSONObject("data")
                        val state = payload.getJSONObject("state")
                        when (payload.optString("type")) {
                            "window_capture" -> {
                                val sourceId = state.getString("source_id")
                                // Widgets with no matching waiter, such as ones added by other
                                // clients, are ignored. complete has no effect on a deferred that
                                // already finished.
                                screenWidgetWaiters[sourceId]?.complete(
                                    ScreenWidget(
                                        id = state.getLong("id"),
                                        createdBy = state.getString("created_by"),
                                        sourceId = sourceId,
                                        streamName = state.getString("src_url"),
                                    ),
                                )
                            }
                            "webcam_with_audio" -> {
                                val sourceId = state.getString("webcam_source_id")
                                cameraWidgetWaiters[sourceId]?.complete(
                                    CameraWidget(
                                        id = state.getLong("id"),
                                        createdBy = state.getString("created_by"),
                                        webcamSourceId = sourceId,
                                        audioSourceId = state.getString("audio_source_id"),
                                        streamName = state.getString("src_url"),
                                    ),
                                )
                            }
                        }
                    }
                }.onFailure { error ->
                    Log.w(TAG, "Invalid WebSocket message", error)
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Echoing the close completes the closing handshake. lost runs here, and again from
            // onClosed, but the second call returns because socket is by then null.
            webSocket.close(code, reason)
            mainHandler.post { lost(webSocket) }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            mainHandler.post { lost(webSocket) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            mainHandler.post {
                if (!currentSocket(webSocket)) return@post
                // A 401 means the access token was rejected; drop the socket, refresh the token
                // in the background, then reconnect.
                if (response?.code == 401 && enabled) {
                    // State is cleared here instead of through lost so that no backoff reconnect
                    // is scheduled; the coroutine below reconnects instead.
                    socket = null
                    connected = false
                    activeRooms.clear()
                    onConnectionChanged(false)
                    scope.launch {
                        if (!enabled || generation != expectedGeneration) return@launch
                        // If the refresh fails, it waits the current retryMillis without doubling
                        // it and then reconnects anyway.
                        runCatching { refreshAccessToken() }.onFailure { delay(retryMillis) }
                        mainHandler.post { if (enabled && generation == expectedGeneration) connect() }
                    }
                } else {
                    lost(webSocket)
                }
            }
        }

        private fun lost(webSocket: WebSocket) {
            // Only the current socket's loss resets state, so losses reported by older sockets
            // change nothing.
            if (!currentSocket(webSocket)) return
            socket = null
            connected = false
            activeRooms.clear()
            onConnectionChanged(false)
            if (enabled) {
                val delay = retryMillis
                // The delays run 500, 1000, 2000, 4000, then 5000 ms on every later attempt until
                // onOpen resets them.
                retryMillis = (retryMillis shl 1).coerceAtMost(5_000L)
                mainHandler.postDelayed({
                    // Checked again when the delay ends, because a disconnect in the meantime must
                    // not reopen the socket.
                    if (enabled && generation == expectedGeneration) connect()
                }, delay)
            }
        }
    }

    companion object {
        private const val TAG = "AppWebSocket"
    }
}
