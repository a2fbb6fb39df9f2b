/*
 * Drives BugReportActivity's Compose form under Robolectric against StubReportsServer. It covers a
 * full submit with a screenshot and a log line, a blank description followed by Cancel, a key the
 * server refuses, and a key that fails the client's own check. openScreen starts the SDK, lets it
 * fire its intent, launches that intent and keeps the activity so its finishing state can be
 * asserted. tearDown shuts the SDK down and closes the server after each test.
 */
package com.fenrilor.sdk

import android.app.Application
import android.net.Uri
import android.os.Build
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fenrilor.sdk.stubs.StubReportsServer
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BugReportScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = StubReportsServer(KEY)
    private lateinit var activity: BugReportActivity

    @After
    fun tearDown() {
        FenriLorSDK.shutdown()
        server.close()
    }

    /** Starts the SDK and opens the report screen as the SDK opens it. */
    private fun openScreen(key: String = KEY, screenshot: Uri? = null) {
        startSdk(server.url, key)
        // The screenshot goes in as a URI string. A null screenshot gives an intent without the
        // screenshot extra.
        FenriLorSDK.openBugReportScreen(app, screenshot?.toString())
        // Robolectric records the intent the SDK started instead of starting it, so the test
        // launches that same intent itself.
        ActivityScenario.launch<BugReportActivity>(shadowOf(app).nextStartedActivity).onActivity { activity = it }
    }

    private fun submit(description: String) {
        compose.onNode(hasSetTextAction()).performTextInput(description)
        compose.onNodeWithText("Submit").performClick()
    }

    /**
     * Polls for up to 10 seconds until some node shows the text. Server answers arrive
     * asynchronously.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun submittedReportReachesTheServerAndClosesTheScreen() {
        // A head that the client sends as image/png, followed by three more bytes. The whole array
        // is compared with what the server stored.
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 1, 2, 3)
        val screenshot = File(app.cacheDir, "shot.png").apply { writeBytes(png) }
        openScreen(screenshot = Uri.fromFile(screenshot))
        // This line is logged before Submit, and it is expected to reach the server as the
        // report's logFile part.
        FenriLorSDK.log(LogLevel.WARN, "cart was empty")
        submit("Checkout button does nothing")
        // The answer resumes on the main looper, which only idling runs.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); activity.isFinishing }

        val report = server.reports.single()
        assertEquals("Checkout button does nothing", report.getValue("description").text)
        // The metadata part is JSON text, so its fields are checked against the values that
        // collectDeviceMetadata reads.
        val metadata = JSONObject(report.getValue("metadata").text)
        assertEquals(Build.MODEL, metadata.getString("model"))
        assertEquals(Build.VERSION.SDK_INT, metadata.getInt("sdkVersion"))
        assertEquals(app.packageName, metadata.getString("packageName"))
        assertEquals("image/png", report.getValue("screenshot").contentType)
        assertArrayEquals(png, report.getValue("screenshot").bytes)
        assertEquals("text/plain", report.getValue("logFile").contentType)
        // Logger writes each line as time, level, then message, so the level is preceded by a
        // space.
        assertTrue(report.getValue("logFile").text.contains(" WARN cart was empty"))
    }

    @Test
    fun emptyDescriptionIsRefusedOnTheScreenAndCancelCloses() {
        openScreen()
        // Pressing Submit with the field untouched must show the error and send nothing.
        compose.onNodeWithText("Submit").performClick()
        compose.onNodeWithText("Please describe the bug").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        assertTrue(activity.isFinishing)
        assertTrue(server.reports.isEmpty())
    }

    @Test
    fun serverRefusalShowsItsMessageAndKeepsTheScreen() {
        // The server does not know this key, so it refuses the report. The screen then shows the
        // server's message and stays open.
        openScreen(key = "fb_other_key_999")
        submit("Crash on launch")
        waitForText("Unknown API key")
        assertFalse(activity.isFinishing)
    }

    @Test
    fun keyFailingValidationSendsNothing() {
        // "fb_short" has only 8 characters, so the client's key check fails and no request reaches
        // the server. The client's own message is shown instead.
        openScreen(key = "fb_short")
        submit("Crash on launch")
        waitForText("Invalid API key. Please configure a valid API key starting with 'fb_'")
        assertTrue(server.reports.isEmpty())
    }
}
