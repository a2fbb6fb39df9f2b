package com.fenrilor.sdk

import android.content.Context

/**
 * Configuration class for FenriLor SDK.
 * Holds all configuration options for the SDK.
 */
data class FenriLorConfig(
    val context: Context,
    val apiKey: String,
    val enableScreenshotDetection: Boolean,
    val enableSdkLogging: Boolean,
    val apiUrl: String = API_URL,
) {
    companion object {
        /**
         * Production API URL
         */
        const val API_URL = "https://api.example/"
    }

    /**
     * Builder for creating FenriLorConfig instances.
     */
    class Builder(private val context: Context) {
        /**
         * Stays null until apiKey() is called, and build() rejects null.
         */
        private var apiKey: String? = null
        private var enableScreenshotDetection = true
        private var enableSdkLogging = false // Default to false for SDK logs
        private var apiUrl = API_URL

        /**
         * Each setter returns this builder for chaining. Repeated calls overwrite, so the last
         * value wins.
         */
        fun apiKey(apiKey: String) = apply {
            this.apiKey = apiKey
        }

        fun enableScreenshotDetection(enabled: Boolean) = apply {
            this.enableScreenshotDetection = enabled
        }

        fun enableSdkLogging(enabled: Boolean) = apply {
            this.enableSdkLogging = enabled
        }

        /**
         * Base URL of the reports API, ending in "/".
         */
        fun apiUrl(apiUrl: String) = apply {
            this.apiUrl = apiUrl
        }

        /**
         * Throws IllegalArgumentException when no key was set or when a non-empty key lacks the
         * prefix.
         */
        fun build(): FenriLorConfig {
            val finalApiKey =
                apiKey ?: throw IllegalArgumentException("API key is required. Set it using apiKey()")

            // An empty key is accepted; a non-empty one must carry the "fb_" prefix
            require(finalApiKey.startsWith("fb_") || finalApiKey.isEmpty()) {
                "Invalid API key format. API key must start with 'fb_'"
            }

            // Keeping only the application context stops the config from holding an Activity
            // alive.
            return FenriLorConfig(
                context = context.applicationContext, // Use application context
                apiKey = finalApiKey,
                enableScreenshotDetection = enableScreenshotDetection,
                enableSdkLogging = enableSdkLogging,
                apiUrl = apiUrl,
            )
        }
    }
}
