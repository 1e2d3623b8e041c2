package com.evneto.chiyocast.data

import android.content.Context
import java.util.UUID

/**
 * A random id made once for this install and kept in the app's private storage.
 */
class DeviceIdStore(context: Context) {
    val id: String = context.getSharedPreferences("device", Context.MODE_PRIVATE).let { preferences ->
        preferences.getString(DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(DEVICE_ID, it).commit() }
    }

    private companion object {
        const val DEVICE_ID = "device_id"
    }
}
