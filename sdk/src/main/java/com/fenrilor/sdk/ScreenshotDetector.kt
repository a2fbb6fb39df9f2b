package com.fenrilor.sdk

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore

/**
 * Watches MediaStore's external images and calls back once with the content URI of each new
 * image that is a screenshot, by its name or its folder.
 *
 * @param handler Handler the observer runs on; null means the main thread
 */
class ScreenshotDetector(
    private val context: Context,
    handler: Handler?,
    private val onScreenshot: (Uri?) -> Unit,
) {
    private val reported = mutableSetOf<Long>()

    private val observer = object : ContentObserver(handler ?: Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            if (uri != null && isNewScreenshot(uri)) onScreenshot(uri)
        }
    }

    fun start() {
        context.contentResolver.registerContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer
        )
    }

    fun stop() {
        context.contentResolver.unregisterContentObserver(observer)
    }

    private fun isNewScreenshot(uri: Uri): Boolean {
        // Only item URIs name one image; an image is reported once however often it changes.
        val id = uri.lastPathSegment?.toLongOrNull() ?: return false
        if (id in reported || !PermissionUtils.hasPermission(context)) return false
        val folderColumn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.MediaColumns.RELATIVE_PATH
        } else {
            @Suppress("DEPRECATION") MediaStore.MediaColumns.DATA
        }
        val projection = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, folderColumn)
        val found = try {
            context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                cursor.moveToFirst() &&
                    (0..1).any { cursor.getString(it)?.contains("screenshot", ignoreCase = true) == true }
            } ?: false
        } catch (e: Exception) {
            FenriLorSDK.internalSdkLog("Failed to read new image: ${e.message}", isError = true)
            false
        }
        return found && reported.add(id)
    }
}
