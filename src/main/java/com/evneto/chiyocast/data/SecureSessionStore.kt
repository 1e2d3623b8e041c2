package com.evneto.chiyocast.data

import android.content.Context
import java.util.concurrent.CancellationException

/**
 * The session's tokens, kept in the app's private storage. The generation changes on every
 * clear, so work begun under an older session can tell that its results no longer apply.
 */
class SecureSessionStore(context: Context) {
    private val preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    @Volatile
    var generation = 0L
        private set

    val accessToken: String?
        get() = preferences.getString(ACCESS_TOKEN, null)

    val refreshToken: String?
        get() = preferences.getString(REFRESH_TOKEN, null)

    /** Throws CancellationException when the session changed since [expectedGeneration]. */
    fun ensureCurrent(expectedGeneration: Long) {
        if (generation != expectedGeneration) throw CancellationException("Session changed")
    }

    @Synchronized
    fun saveTokens(accessToken: String, refreshToken: String, expectedGeneration: Long) {
        ensureCurrent(expectedGeneration)
        preferences.edit()
            .putString(ACCESS_TOKEN, accessToken)
            .putString(REFRESH_TOKEN, refreshToken)
            .commit()
    }

    @Synchronized
    fun clear() {
        generation += 1
        preferences.edit().clear().commit()
    }

    private companion object {
        const val ACCESS_TOKEN = "access_token"
        const val REFRESH_TOKEN = "refresh_token"
    }
}
