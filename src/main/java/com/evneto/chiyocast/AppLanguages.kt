/*
 * Reads and sets the per-app language through AppCompat and builds contexts localized to it. When
 * the choice is System, localizedContext picks the first supported system locale, for example
 * system locales fr-FR then ja-JP give Japanese, and uses English if none match.
 */
package com.evneto.chiyocast

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.LocaleManagerCompat
import androidx.core.os.LocaleListCompat
import java.util.Locale

object AppLanguages {
    const val ACTION_CHANGED = "com.evneto.chiyocast.LANGUAGE_CHANGED"

    fun selected(context: Context? = null): AppLanguage {
        // With a context on API 33 or later, the locales come from the platform; otherwise from
        // AppCompat's stored setting. An empty list gives a null language, which maps to System.
        val locales = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context != null) {
            LocaleManagerCompat.getApplicationLocales(context)
        } else {
            AppCompatDelegate.getApplicationLocales()
        }
        return AppLanguage.fromTag(locales[0]?.language)
    }

    fun select(language: AppLanguage) {
        // For System, the empty tag yields an empty locale list, which AppCompat treats as
        // following the system.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(language.tag))
    }

    fun localizedContext(context: Context): Context {
        var language = selected(context)
        val locales = LocaleManagerCompat.getSystemLocales(context)
        if (language == AppLanguage.System) {
            // Follow the system locales, falling back to the first supported language
            language = AppLanguage.matchSystem((0 until locales.size()).mapNotNull { locales[it]?.toLanguageTag() })
        }
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(language.tag))
        // Returns a new context carrying the chosen locale. The given context's configuration is
        // copied, not changed.
        return context.createConfigurationContext(configuration)
    }

    fun notifyServices(context: Context) {
        // The broadcast is limited to this app's own package.
        context.sendBroadcast(Intent(ACTION_CHANGED).setPackage(context.packageName))
    }
}
