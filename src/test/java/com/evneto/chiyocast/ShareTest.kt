/*
 * Drives sharing from an open project through the UI, with the services and the system's capture
 * parts run by the test. Screen share goes through consent and a foreground service, publishes
 * over WHIP into the project's window_capture stream, follows a language change in its
 * notification and tears the session down on stop. Camera share opens the front camera, switches
 * to the back one and stops. Publishing into a deleted project stops the capture or closes the
 * camera, and a device with no camera reports it. Robolectric only records the services the app
 * starts, so runStartedService and deliverNextIntent create the service and hand it each intent.
 */
package com.evneto.chiyocast

import android.Manifest
import android.app.Activity
import android.app.ActivityOptions
import android.app.Service
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Looper
import android.os.PermissionEnforcer
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evneto.chiyocast.stream.CameraShareService
import com.evneto.chiyocast.stream.ScreenShareService
import livekit.org.webrtc.CameraVideoCapturer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(AndroidJUnit4::class)
class ShareTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Returns once the share status reads idle, so the share controls are ready to tap.
     */
    private fun openProject(username: String, password: String, project: String): ActivityScenario<MainActivity> {
        storedSession(username, password)
        val scenario = launchApp()
        compose.clickText(text(R.string.projects))
        compose.clickText(project)
        compose.waitForText(text(R.string.share_status, text(R.string.share_idle)))
        return scenario
    }

    /** Android's part: the started foreground service is created and given its intent. */
    private fun <T : Service> runStartedService(type: Class<T>): ServiceController<T> {
        // Waits until the app has asked to start a service. It then builds that service from the
        // recorded intent and runs onCreate and onStartCommand with startId 1.
        compose.waitFor { shadowOf(app).peekNextStartedService() != null }
        return Robolectric.buildService(type, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /**
     * Later intents, such as switch or stop, go to the same service instance rather than a new
     * one.
     */
    private fun <T : Service> ServiceController<T>.deliverNextIntent() {
        compose.waitFor { shadowOf(app).peekNextStartedService() != null }
        withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    }

    @Test
    fun screenSharePublishesIntoTheProjectAndStops() {
        val scenario = openProject("alice", "alice-pass", "Alice's Channel")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.clickText(text(R.string.start_screen))
        // The user refuses the screen-capture consent once, then allows it.
        scenario.onActivity { shadowOf(it).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null) } }
        compose.waitForText(text(R.string.screen_authorization_cancelled))
        compose.clickText(text(R.string.start_screen))
        // The consent result carries the Projection binder under EXTRA_MEDIA_PROJECTION, which is
        // where the app reads the granted capture from.
        val consent = Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, Projection()) })
        scenario.onActivity { shadowOf(it).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, consent) } }

        val service = runStartedService(ScreenShareService::class.java)
        // single() fails unless exactly one window_capture widget exists. Its src_url is the
        // stream the share should publish to.
        val widget = backend.projectWidgets(101).single { it.getString("type") == "window_capture" }
        val stream = widget.getJSONObject("state").getString("src_url")
        compose.waitForText(text(R.string.screen_connected, stream))
        // The service holds a WHIP session for that stream, so the publish really reached it.
        assertTrue(backend.whipSessions().any { stream in it })
        try {
            // A chosen language reaches the share notification.
            AppLanguages.select(AppLanguage.Japanese)
            // Delivers the configuration change and then runs the main looper, so the notification
            // is reposted before it is read.
            app.onConfigurationChanged(app.resources.configuration)
            shadowOf(Looper.getMainLooper()).idle()
            // The title comes from the notification the service last posted as a foreground
            // service.
            assertEquals("ChiyoCast 画面", shadowOf(service.get()).lastForegroundNotification.extras.getString("android.title"))
        } finally {
            AppLanguages.select(AppLanguage.System)
        }

        compose.clickText(text(R.string.stop_screen))
        // The stop tap reaches the running service only as a new start intent.
        service.deliverNextIntent()
        compose.waitForText(text(R.string.share_stopped))
        // Stopping removed the WHIP session on the service.
        assertTrue(backend.whipSessions().none { stream in it })
    }

    /** A phone with a back camera "0" and a front camera "1". */
    private fun addCameras() {
        val cameras = app.getSystemService(CameraManager::class.java)
        // Camera id "0" faces back and "1" faces front.
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(cameras).addCamera(id, characteristics)
        }
    }

    @Test
    fun screenSharePublishFailureStopsTheCapture() {
        val project = createdProject("carol", "carol-pass", "/me/projects", "Carol's Screen Test")
        val scenario = openProject("carol", "carol-pass", "Carol's Screen Test")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.clickText(text(R.string.start_screen))
        val projection = Projection()
        val consent = Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection) })
        scenario.onActivity { shadowOf(it).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, consent) } }
        // The project is deleted on the service before the share publishes into it.
        compose.waitFor { shadowOf(app).peekNextStartedService() != null }
        backend.deleteProject(project)
        runStartedService(ScreenShareService::class.java)
        compose.waitForText(text(R.string.screen_publish_failed, ""))
        // stopped is set only through Projection.stop(), so this shows the failure ended the
        // capture.
        compose.waitFor { projection.stopped }
    }

    @Test
    fun cameraSharePublishesSwitchesAndStops() {
        addCameras()
        openProject("bob", "bob-pass", "Bob's Room")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        compose.clickText(text(R.string.start_camera))
        val service = runStartedService(CameraShareService::class.java)
        compose.waitForText(text(R.string.camera_connected))
        // The front camera "1" is opened first.
        assertEquals("1", CameraVideoCapturer.openCameraName())

        compose.clickText(text(R.string.switch_camera))
        service.deliverNextIntent()
        // Switching moves to the back camera "0".
        compose.waitFor { CameraVideoCapturer.openCameraName() == "0" }

        compose.clickText(text(R.string.stop_camera))
        service.deliverNextIntent()
        compose.waitForText(text(R.string.share_stopped))
    }

    @Test
    fun cameraShareOnADeviceWithoutCameraSaysSo() {
        // addCameras is not called, so CameraManager reports no cameras.
        openProject("carol", "carol-pass", createdProjectName())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        compose.clickText(text(R.string.start_camera))
        runStartedService(CameraShareService::class.java)
        compose.waitForText(text(R.string.error_no_camera))
    }

    @Test
    fun cameraSharePublishFailureClosesTheCamera() {
        addCameras()
        val project = createdProject("carol", "carol-pass", "/me/projects", "Carol's Gone Camera")
        openProject("carol", "carol-pass", "Carol's Gone Camera")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        compose.clickText(text(R.string.start_camera))
        compose.waitFor { shadowOf(app).peekNextStartedService() != null }
        backend.deleteProject(project)
        runStartedService(CameraShareService::class.java)
        compose.waitForText(text(R.string.camera_publish_failed, ""))
        // No camera name is open any more, so the failed publish closed the camera.
        compose.waitFor { CameraVideoCapturer.openCameraName() == null }
    }

    /**
     * Creates the project on the service and returns its name for openProject.
     */
    private fun createdProjectName() = "Carol's Camera Test".also {
        createdProject("carol", "carol-pass", "/me/projects", it)
    }

    /** The system's side of a granted screen capture, as its consent screen hands it to the app. */
    private class Projection : IMediaProjection.Stub(PermissionEnforcer(app)) {
        /**
         * Filled by start and registerCallback. stop() notifies each callback with onStop, as the
         * system does when a capture ends.
         */
        private val callbacks = mutableListOf<IMediaProjectionCallback>()
        /**
         * Volatile because waitFor reads this flag while stop() may run on another thread.
         */
        @Volatile var stopped = false
        override fun start(callback: IMediaProjectionCallback) { callbacks += callback }
        override fun stop() { stopped = true; callbacks.forEach { it.onStop() } }
        override fun canProjectAudio() = true
        override fun canProjectVideo() = true
        override fun canProjectSecureVideo() = false
        /**
         * Returns the flags unchanged, so the virtual display is made exactly as the app asked.
         */
        override fun applyVirtualDisplayFlags(flags: Int) = flags
        override fun registerCallback(callback: IMediaProjectionCallback) { callbacks += callback }
        override fun unregisterCallback(callback: IMediaProjectionCallback) { callbacks -= callback }
        override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
        override fun getTaskId() = -1
        override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
        override fun setTaskId(id: Int) {}
        override fun isValid() = true
        override fun notifyVirtualDisplayCreated(displayId: Int) {}
    }
}
