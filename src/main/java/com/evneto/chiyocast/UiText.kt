package com.evneto.chiyocast

import android.content.Context

data class UiText(val resource: Int, val arguments: List<Any> = emptyList()) {
    fun resolve(context: Context): String {
        // Nested UiText arguments resolve first, so getString formats strings, not objects.
        val resolvedArguments = arguments.map { argument ->
            if (argument is UiText) argument.resolve(context) else argument
        }
        return context.getString(resource, *resolvedArguments.toTypedArray())
    }
}
