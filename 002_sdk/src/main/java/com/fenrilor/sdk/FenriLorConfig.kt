/*
 * Holds the SDK settings and builds them through a fluent Builder, which defaults screenshot
 * detection on and logging off. build() fails unless an API key was set, rejects a non-empty key
 * that lacks the "fb_" prefix, and stores the application context rather than the context it was
 * given.
 */
package com.fenrilor.sdk

import android.content.Context

data class FenriLorConfig(
    val context: Context,
    val apiKey: String,
    val enableScreenshotDetection: Boolean,
    val enableSdkLogging: Boolean
) {
    companion object {
        /**
         * A companion constant, so the endpoint is shared by every config and is not a constructor
         * field.
         */
        const val API_URL = "https://api.service.example/prod/"
    }

    class Builder(private val context: Context) {
        private var apiKey: String? = null
        private var enableScreenshotDetection: Boolean = true
        private var enableSdkLogging: Boolean = false

        /**
         * Each setter returns the Builder itself through apply, so calls can be chained before
         * build().
         */
        fun apiKey(apiKey: String) = apply { this.apiKey = apiKey }
        fun enableScreenshotDetection(enabled: Boolean) = 
            apply { this.enableScreenshotDetection = enabled }
        fun enableSdkLogging(enabled: Boolean) = 
            apply { this.enableSdkLogging = enabled }

        fun build(): FenriLorConfig {
            // This throws IllegalArgumentException when apiKey() was never called, which makes the
            // later !! unreachable with null.
            requireNotNull(apiKey) { "API key is required. Set it using apiKey()" }
            
            // Validate API key format
            apiKey?.let { key ->
                if (key.isNotEmpty() && !key.startsWith("fb_")) {
                    throw IllegalArgumentException("Invalid API key format. API key must start with 'fb_'")
                }
            }

            return FenriLorConfig(
                context = context.applicationContext,
                apiKey = apiKey!!,
                enableScreenshotDetection = enableScreenshotDetection,
                enableSdkLogging = enableSdkLogging
            )
        }
    }
}
