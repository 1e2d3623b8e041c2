/*
 * Forwards the app's language-change broadcast to onChanged for as long as it is registered:
 * register() subscribes the receiver and close() unsubscribes it. The registered flag turns
 * repeated calls into no-ops, so calling register twice or close before register does nothing.
 */
package com.evneto.chiyocast.stream

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.evneto.chiyocast.AppLanguages

/**
 * While registered, calls [onChanged] whenever the app's language changes.
 */
class ShareNotificationLanguage(
    private val context: Context,
    private val onChanged: () -> Unit,
) {
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = onChanged()
    }
    private var registered = false

    fun register() {
        if (registered) return
        // RECEIVER_NOT_EXPORTED keeps other apps from sending this broadcast, so only intents from
        // within the app can trigger onChanged.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(AppLanguages.ACTION_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        registered = true
    }

    fun close() {
        if (!registered) return
        context.unregisterReceiver(receiver)
        registered = false
    }
}
