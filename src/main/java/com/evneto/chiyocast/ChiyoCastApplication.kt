/*
 * Application subclass that lazily creates one app controller and one update controller per
 * process and notifies the language services whenever the configuration changes.
 */
package com.evneto.chiyocast

import android.app.Application
import android.content.res.Configuration
import android.os.SystemClock
import com.evneto.chiyocast.data.HttpReleaseSource
import okhttp3.OkHttpClient

class ChiyoCastApplication : Application() {
    val controller by lazy { AppController(this) }
    internal val updates by lazy {
        // The current version code and name come from the installed package. A null versionName
        // becomes an empty string.
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        UpdateController(
            source = HttpReleaseSource(OkHttpClient()),
            currentVersionCode = packageInfo.longVersionCode,
            currentVersionName = packageInfo.versionName.orEmpty(),
            clock = SystemClock::elapsedRealtime,
        )
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Runs after the framework has applied the new configuration.
        AppLanguages.notifyServices(this)
    }
}
