/*
 * Maps each selectable app language to its locale language tag. An unknown or null tag gives
 * System. matchSystem returns the first supported language among the given tags, otherwise
 * English.
 */
package com.evneto.chiyocast

import java.util.Locale

enum class AppLanguage(val tag: String, val nativeName: String) {
    System("", ""),
    Chinese("zh", "简体中文"),
    Japanese("ja", "日本語"),
    English("en", "English");

    companion object {
        fun fromTag(tag: String?) = entries.firstOrNull { it.tag == tag } ?: System

        fun matchSystem(tags: List<String>): AppLanguage {
            for (tag in tags) {
                val match = entries.firstOrNull { it != System && it.tag == Locale.forLanguageTag(tag).language }
                if (match != null) return match
            }
            return English
        }
    }
}
