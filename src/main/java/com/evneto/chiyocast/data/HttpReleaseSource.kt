/*
 * Fetches the latest Android release from the service and parses its JSON into an AndroidRelease,
 * or throws if the response is an error.
 */
package com.evneto.chiyocast.data

import com.evneto.chiyocast.API_BASE_URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Reads the latest Android release from the service.
 */
class HttpReleaseSource(private val http: OkHttpClient) : ReleaseSource {
    /**
     * The blocking OkHttp call runs on the IO dispatcher.
     */
    override suspend fun latest(): AndroidRelease = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("$API_BASE_URL/releases/android/latest").build()
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // The body is read before the status is checked, so an error carries the response
            // text; a missing body becomes an empty string.
            if (!response.isSuccessful) throw HttpError(response.code, text, null)
            // A missing version_code or url throws JSONException, while a missing name becomes ""
            // and a missing minimum version becomes 0.
            val release = JSONObject(text)
            AndroidRelease(
                versionCode = release.getLong("version_code"),
                versionName = release.optString("version_name"),
                minSupportedVersionCode = release.optLong("min_supported_version_code"),
                url = release.getString("url"),
            )
        }
    }
}
