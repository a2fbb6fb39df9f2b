package com.fenrilor.sdk.example

import android.app.Application
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fenrilor.sdk.BugReportActivity
import com.fenrilor.sdk.FenriLorSDK
import com.fenrilor.sdk.LogLevel
import com.fenrilor.sdk.stubs.StubMediaProvider
import com.fenrilor.sdk.stubs.StubReportsServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Runs the example app under Robolectric against the stand-in reports server: a screenshot is
 * taken, the SDK opens the report screen, the description is typed and submitted, and what the
 * server stored is printed.
 *
 * mvn -B test -Dtest=ExampleRun -Ddescription="The checkout button does nothing"
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // so the screenshot is a real PNG
class ExampleRun {
    companion object {
        private const val KEY = "fb_example_key_2026"
        private lateinit var server: StubReportsServer

        @BeforeClass
        @JvmStatic
        fun settings() {
            server = StubReportsServer(KEY)
            System.setProperty("fenrilor.apiKey", KEY)
            System.setProperty("fenrilor.apiUrl", server.url)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.close()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun reportABug() {
        val app: Application = ApplicationProvider.getApplicationContext()
        StubMediaProvider.install()
        shadowOf(app).grantPermissions(FenriLorSDK.getRequiredPermission())
        FenriLorSDK.log(LogLevel.INFO, "Cart holds 3 items")

        // The person takes a screenshot, and the system saves it to the media store.
        val shot = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "Screenshot_20261218_101500.png")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Screenshots/")
        })!!
        app.contentResolver.openOutputStream(shot)!!.use {
            Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        shadowOf(Looper.getMainLooper()).idle()

        // The SDK opened the report screen with it: the person describes the bug and submits.
        ActivityScenario.launch<BugReportActivity>(shadowOf(app).nextStartedActivity)
        compose.onNode(hasSetTextAction()).performTextInput(System.getProperty("description", "Checkout fails"))
        compose.onNodeWithText("Submit").performClick()
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); server.reports.isNotEmpty() }

        println("The reports server stored report 1 of ${server.reports.size}:")
        server.reports.single().forEach { (name, part) ->
            val shown = if (name == "screenshot") "${part.bytes.size} bytes" else part.text
            println("--- $name (${part.contentType}): $shown")
        }
    }
}
