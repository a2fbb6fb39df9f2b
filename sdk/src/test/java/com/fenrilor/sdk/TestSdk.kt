/*
 * Shared test helpers. KEY has the "fb_" prefix and is long enough to pass the builder and the
 * client check. startSdk starts the SDK for the application context, with screenshot detection and
 * SDK logging off unless a test asks for them.
 */
package com.fenrilor.sdk

import androidx.test.core.app.ApplicationProvider

const val KEY = "fb_test_key_123"

fun startSdk(apiUrl: String, key: String = KEY, detection: Boolean = false, logging: Boolean = false) =
    FenriLorSDK.start(
        FenriLorConfig.Builder(ApplicationProvider.getApplicationContext()).apiKey(key).apiUrl(apiUrl)
            .enableScreenshotDetection(detection).enableSdkLogging(logging).build()
    )
