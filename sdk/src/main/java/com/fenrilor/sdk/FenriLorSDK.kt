package com.fenrilor.sdk

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Main SDK entry point for FenriLor.
 *
 * Initialize this SDK in your Application class:
 *
 * ```kotlin
 * class MyApplication : Application() {
 *     override fun onCreate() {
 *         super.onCreate()
 *
 *         FenriLorSDK.start(
 *             FenriLorConfig.Builder(this)
 *                 .apiKey("fb_your_api_key")
 *                 .build()
 *         )
 *     }
 * }
 * ```
 */
@SuppressLint("StaticFieldLeak")
object FenriLorSDK {
    private const val TAG = "FenriLorSDK"

    private var config: FenriLorConfig? = null
    private var screenshotDetector: ScreenshotDetector? = null
    private var apiClient: ApiClient? = null
    private var logger: Logger? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the others. shutdown never cancels this
     * scope, so it outlives re-initialization.
     */
    private val sdkScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Check if the SDK is initialized.
     */
    fun isInitialized(): Boolean = config != null

    /**
     * Get the internal API client.
     */
    internal fun getApiClient(): ApiClient =
        apiClient ?: throw IllegalStateException("SDK not initialized")

    /**
     * Get the internal logger.
     */
    internal fun getLogger(): Logger =
        logger ?: throw IllegalStateException("SDK not initialized")

    /**
     * Get the SDK coroutine scope.
     */
    internal val scope: CoroutineScope
        get() = sdkScope

    /**
     * Start the SDK with the given configuration.
     *
     * @param config SDK configuration
     */
    fun start(config: FenriLorConfig) {
        // Tearing down first keeps a second start from leaving the old detector registered, which
        // would let two detectors each open the report screen.
        if (this.config != null) {
            internalSdkLog("SDK already initialized, re-initializing...")
            shutdown()
        }

        // Config is set before the log calls below and before startScreenshotDetection, since both
        // read it; earlier logs would be silent.
        this.config = config
        this.apiClient = ApiClient(config)
        this.logger = Logger()

        internalSdkLog("SDK initialized successfully")
        internalSdkLog("API URL: ${config.apiUrl}")
        internalSdkLog("Screenshot detection: ${if (config.enableScreenshotDetection) "enabled" else "disabled"}")

        if (config.enableScreenshotDetection) {
            startScreenshotDetection()
        }
    }

    private fun startScreenshotDetection() {
        val cfg = config ?: return

        try {
            // A null uri means no "screenshot_uri" extra is added to the intent.
            screenshotDetector = ScreenshotDetector(cfg.context, null) { uri ->
                internalSdkLog("Screenshot detected: $uri")
                openBugReportScreen(cfg.context, screenshotUri = uri?.toString())
            }
            screenshotDetector?.start()
            internalSdkLog("Screenshot detection started")
        } catch (e: Exception) {
            // A failure here is only logged, so the SDK stays initialized with no detector.
            internalSdkLog("Failed to start screenshot detection: ${e.message}", isError = true)
        }
    }

    private fun stopScreenshotDetection() {
        screenshotDetector?.stop()
        screenshotDetector = null
        internalSdkLog("Screenshot detection stopped")
    }

    /**
     * Manually open the bug report screen.
     *
     * @param context Activity or Application context
     * @param screenshotUri Optional screenshot URI to include
     */
    fun openBugReportScreen(context: Context, screenshotUri: String? = null) {
        if (!isInitialized()) {
            internalSdkLog("Cannot open bug report screen: SDK not initialized", isError = true)
            return
        }

        try {
            val intent = Intent(context, BugReportActivity::class.java).apply {
                screenshotUri?.let { putExtra(BugReportActivity.EXTRA_SCREENSHOT_URI, it) }
                // NEW_TASK lets the screen start from an Application context, not only an
                // Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            internalSdkLog("Opened bug report screen")
        } catch (e: Exception) {
            internalSdkLog("Failed to open bug report screen: ${e.message}", isError = true)
        }
    }

    /**
     * Shutdown the SDK and clean up resources.
     */
    fun shutdown() {
        // These logs must come before config is cleared, or internalSdkLog drops them.
        internalSdkLog("Shutting down SDK...")
        stopScreenshotDetection()
        logger?.clear()
        logger = null
        apiClient = null
        // Cleared last, so isInitialized stays true until the other fields are released.
        config = null
    }

    /**
     * Manually log a custom message.
     *
     * @param level Log level
     * @param message Log message
     */
    fun log(level: LogLevel, message: String) {
        // Before start or after shutdown, this does nothing.
        logger?.log(level, message)
    }

    /**
     * Check if the app has screenshot permission.
     *
     * @param context Application context
     * @return true if the permission is granted
     */
    fun hasScreenshotPermission(context: Context): Boolean {
        return PermissionUtils.hasPermission(context)
    }

    /**
     * Get the permission that needs to be requested for screenshot detection,
     * or null if none is needed.
     *
     * @return Permission string or null
     */
    fun getRequiredPermission(): String? {
        return PermissionUtils.getRequiredPermission()
    }

    /**
     * Check whether the screenshot permission should be requested.
     *
     * @param context Activity context
     */
    fun shouldRequestPermission(context: Context): Boolean {
        return PermissionUtils.shouldRequestPermission(context)
    }

    /**
     * Request screenshot permission from the user.
     * The permission dialog is shown through PermissionRequestActivity.
     *
     * @param activity Activity to use for launching the permission dialog
     * @param callback Called with true if permission granted, false otherwise
     */
    fun requestScreenshotPermission(activity: Activity, callback: (Boolean) -> Unit) {
        val permission = getRequiredPermission()

        // No permission needed
        if (permission == null) {
            // In both early cases the callback runs synchronously, before this method returns.
            callback(true)
            return
        }

        // Already granted
        if (hasScreenshotPermission(activity)) {
            callback(true)
            return
        }

        // Request permission through PermissionRequestActivity
        PermissionRequestActivity.setPendingCallback(callback)
        val intent = Intent(activity, PermissionRequestActivity::class.java).apply {
            putExtra("extra_permission", permission)
        }
        activity.startActivity(intent)
    }

    internal fun internalSdkLog(message: String, isError: Boolean = false) {
        // Nothing is logged before start, after shutdown, or when enableSdkLogging is false.
        if (config?.enableSdkLogging == true) {
            if (isError) {
                Log.e(TAG, message)
            } else {
                Log.d(TAG, message)
            }
        }
    }
}
