package com.evneto.chiyocast.stream

import com.evneto.chiyocast.STREAM_BASE_URL
import com.evneto.chiyocast.data.HttpError
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * WHIP publishing over HTTP: the offer is posted to the stream's endpoint, which answers with the
 * SDP answer and the URL of the session it made. Blocking; call it from a worker thread.
 */
object WhipClient {
    private val http = OkHttpClient()

    data class Response(val sdp: String, val resourceUrl: String?)

    fun publish(stream: String, projectId: Long, offerSdp: String): Response {
        val request = Request.Builder()
            .url("$STREAM_BASE_URL/whip/$projectId/$stream")
            .post(offerSdp.toRequestBody("application/sdp".toMediaType()))
            .build()
        http.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw HttpError(response.code, body, null)
            // The Location header may be relative to the endpoint.
            val location = response.header("Location")?.let { request.url.resolve(it)?.toString() }
            return Response(body, location)
        }
    }

    fun delete(resourceUrl: String?) {
        if (resourceUrl == null) return
        http.newCall(Request.Builder().url(resourceUrl).delete().build()).execute().use { response ->
            if (!response.isSuccessful) throw HttpError(response.code, response.message, null)
        }
    }
}
