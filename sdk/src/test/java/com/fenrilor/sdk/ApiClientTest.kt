/*
 * Tests ApiClient, reached through the started SDK, against StubReportsServer. The tests cover how
 * the screenshot part's content type is chosen, the API key length rule, and how refusals turn
 * into failure messages while HTTP logging masks the Authorization header. Each test starts the
 * SDK itself, and tearDown shuts it down and closes the server so nothing carries over.
 */
package com.fenrilor.sdk

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.fenrilor.sdk.stubs.StubReportsServer
import java.io.File
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = StubReportsServer(KEY)

    @After
    fun tearDown() {
        FenriLorSDK.shutdown()
        server.close()
    }

    private fun submit(screenshot: Uri? = null) = runBlocking {
        FenriLorSDK.getApiClient().submitBugReport("Crash", screenshot, BugReportMetadata(model = "Pixel"))
    }

    @Test
    fun screenshotTypeComesFromItsFirstBytes() {
        startSdk(server.url)
        // The expected list below shows that the first head is sent as image/jpeg and both of the
        // others as image/png.
        val heads = listOf(
            byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte()),
            byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A),
            "GIF89a..".toByteArray(),
        )
        for (head in heads) {
            // A null suffix gives the temp file a ".tmp" name, so the file name cannot reveal the
            // type; only the written bytes can.
            assertTrue(submit(Uri.fromFile(File.createTempFile("shot", null, app.cacheDir).apply { writeBytes(head) })).isSuccess)
        }
        assertEquals(listOf("image/jpeg", "image/png", "image/png"), server.reports.map { it.getValue("screenshot").contentType })
        // Nothing is logged through FenriLorSDK.log in this test, so no report may carry a logFile
        // part.
        assertTrue("nothing logged, no log part", server.reports.none { "logFile" in it })
    }

    @Test
    fun validateApiKeyNeedsMoreThanTenCharacters() {
        // An ApiClient is built directly from a config, without starting the SDK.
        fun valid(key: String) = ApiClient(FenriLorConfig.Builder(app).apiKey(key).build()).validateApiKey()
        // "fb_1234567" has 10 characters and fails. "fb_12345678" has 11 and passes.
        assertFalse(valid("fb_1234567"))
        assertTrue(valid("fb_12345678"))
    }

    @Test
    fun refusalsGiveTheServersMessageOrTheStatus_andTheHttpLogHidesTheKey() {
        val httpLog = StringBuilder()
        // Collects every record published on the java.util.logging logger named after
        // OkHttpClient, which is where this test expects the SDK's HTTP log to appear once logging
        // is on.
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { httpLog.appendLine(record.message) }
            override fun flush() {}
            override fun close() {}
        }
        Logger.getLogger(OkHttpClient::class.java.name).addHandler(handler)
        try {
            startSdk(server.url, key = "fb_other_key_999", logging = true)
            assertEquals("Unknown API key", submit().exceptionOrNull()!!.message)
            // The header must appear with the masked value, and the key itself must not appear
            // anywhere in the captured log.
            assertTrue(httpLog.contains("Authorization: ██"))
            assertFalse(httpLog.contains("fb_other_key_999"))
        } finally {
            Logger.getLogger(OkHttpClient::class.java.name).removeHandler(handler)
        }
        // Changing the path to one the stub server does not serve makes it answer 404. The client
        // then reports that status code.
        startSdk(server.url.replace("/prod/", "/elsewhere/"))
        assertEquals("Failed to submit bug report: 404", submit().exceptionOrNull()!!.message)
    }
}
