/*
 * Tests FenriLorSDK's public calls under Robolectric: the config builder's rules and defaults,
 * screenshot detection through StubMediaProvider, opening the report screen by hand, the SDK's own
 * diagnostic logging, and the permission flow through PermissionRequestActivity. The URL points at
 * port 1 on localhost, because none of these tests submits a report. tearDown shuts the SDK down
 * after each test so detectors and logs do not leak into the next one.
 */
package com.fenrilor.sdk

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.fenrilor.sdk.stubs.StubMediaProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FenriLorSDKTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val url = "http://127.0.0.1:1/"

    @After
    fun tearDown() = FenriLorSDK.shutdown()

    /**
     * Inserting into the stub provider notifies observers. Idling the main looper then runs
     * ScreenshotDetector's observer, which uses the main thread when it is given no handler,
     * before the test asserts anything. The function returns the new item URI.
     */
    private fun insertImage(name: String, folder: String) =
        app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
        }).also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun builderKeyRulesAndDefaults() {
        val missing = assertThrows(IllegalArgumentException::class.java) { FenriLorConfig.Builder(app).build() }
        assertTrue(missing.message!!.startsWith("API key is required"))
        val wrongPrefix = assertThrows(IllegalArgumentException::class.java) {
            FenriLorConfig.Builder(app).apiKey("sk_123").build()
        }
        assertTrue(wrongPrefix.message!!.startsWith("Invalid API key format"))
        // An empty key passes build, although a missing key and a key with a wrong prefix both
        // throw. The config keeps the application context even when it is given a ContextWrapper.
        // By default, detection is on and SDK logging is off.
        val config = FenriLorConfig.Builder(ContextWrapper(app)).apiKey("").build()
        assertTrue(config.enableScreenshotDetection)
        assertFalse(config.enableSdkLogging)
        assertSame(app, config.context)
    }

    @Test
    fun screenshotsOpenTheReportScreenWhileOneDetectorRuns() {
        // Registers the stub under the MediaStore authority, so the inserts and the detector's
        // queries all go to it.
        StubMediaProvider.install()
        startSdk(url, detection = false)
        insertImage("Screenshot_0.png", "Pictures/Screenshots/")
        assertNull("detection off", shadowOf(app).nextStartedActivity)

        startSdk(url, detection = true)
        insertImage("Screenshot_1.png", "Pictures/Screenshots/")
        // Detection is on but permission is not held, so the detector returns before it queries
        // and no screen opens.
        assertNull("no permission, nothing read", shadowOf(app).nextStartedActivity)

        // Earlier in this class the required permission is asserted to be READ_MEDIA_IMAGES, so
        // granting that permission is enough here.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // Starting again must replace the earlier detectors. The "one detector only" check below
        // shows that a single screenshot opens just one screen.
        startSdk(url, detection = true)
        assertTrue(FenriLorSDK.isInitialized())
        // Neither the name nor the folder of this image contains "screenshot", so nothing opens.
        insertImage("IMG_2.jpg", "DCIM/Camera/")
        assertNull(shadowOf(app).nextStartedActivity)
        val shot = insertImage("Screenshot_3.png", "Pictures/Screenshots/")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(BugReportActivity::class.java.name, intent.component!!.className)
        // The intent carries the item URI as a string, the same value the insert returned.
        assertEquals(shot.toString(), intent.getStringExtra(BugReportActivity.EXTRA_SCREENSHOT_URI))
        assertNull("one detector only", shadowOf(app).nextStartedActivity)

        // The logger is taken before shutdown. Shutdown empties it, so writeLogsToFile then
        // returns null.
        val logger = FenriLorSDK.getLogger()
        FenriLorSDK.log(LogLevel.INFO, "kept until shutdown")
        FenriLorSDK.shutdown()
        assertFalse(FenriLorSDK.isInitialized())
        assertNull(logger.writeLogsToFile(app))
        assertThrows(IllegalStateException::class.java) { FenriLorSDK.getApiClient() }
        // After shutdown no detector is registered, so a new screenshot opens nothing.
        insertImage("Screenshot_4.png", "Pictures/Screenshots/")
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun openBugReportScreenByHand() {
        // Before start, opening the screen does nothing and no intent is recorded.
        FenriLorSDK.openBugReportScreen(app)
        assertNull(shadowOf(app).nextStartedActivity)

        startSdk(url)
        FenriLorSDK.openBugReportScreen(app)
        val plain = shadowOf(app).nextStartedActivity
        assertEquals(BugReportActivity::class.java.name, plain.component!!.className)
        // The screen is started from the application context, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(plain.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertFalse(plain.hasExtra(BugReportActivity.EXTRA_SCREENSHOT_URI))
        FenriLorSDK.openBugReportScreen(app, "content://media/external/images/media/7")
        assertEquals(
            "content://media/external/images/media/7",
            shadowOf(app).nextStartedActivity.getStringExtra(BugReportActivity.EXTRA_SCREENSHOT_URI)
        )
    }

    @Test
    fun sdkDiagnosticsFollowTheSetting() {
        startSdk(url, logging = false)
        assertTrue(ShadowLog.getLogsForTag("FenriLorSDK").isEmpty())
        startSdk(url, logging = true)
        // With SDK logging on, start writes the API URL under the tag FenriLorSDK.
        assertTrue(ShadowLog.getLogsForTag("FenriLorSDK").any { it.msg == "API URL: $url" })
    }

    @Test
    fun screenshotPermissionGoesThroughTheSystemUnlessHeld() {
        // A real activity is needed because requestScreenshotPermission starts
        // PermissionRequestActivity from it.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val answers = mutableListOf<Boolean>()
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, FenriLorSDK.getRequiredPermission())
        // Runs the request twice, first with a denial and then with a grant. Each round needs a
        // fresh PermissionRequestActivity that finishes once it has answered.
        for (result in listOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)) {
            assertTrue(FenriLorSDK.shouldRequestPermission(activity))
            FenriLorSDK.requestScreenshotPermission(activity) { answers += it }
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(FenriLorSDK.getRequiredPermission(), intent.getStringExtra("extra_permission"))
            // Building the activity runs onCreate, which launches the system request.
            // lastRequestedPermission then exposes that request's code so the test can answer it.
            val asking = Robolectric.buildActivity(PermissionRequestActivity::class.java, intent).setup().get()
            val request = shadowOf(asking).lastRequestedPermission
            // Feeding the result to the activity runs its result callback, which invokes and
            // clears the pending callback and finishes the activity.
            asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
            assertTrue(asking.isFinishing)
        }
        assertEquals(listOf(false, true), answers)
        // Clears the application's recorded started activities before the last check.
        shadowOf(app).clearNextStartedActivities()

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        assertTrue(FenriLorSDK.hasScreenshotPermission(activity))
        // With the permission already held, the callback gets true at once and no activity is
        // started.
        FenriLorSDK.requestScreenshotPermission(activity) { answers += it }
        assertEquals(listOf(false, true, true), answers)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
