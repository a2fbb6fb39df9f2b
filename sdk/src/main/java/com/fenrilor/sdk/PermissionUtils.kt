package com.fenrilor.sdk

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * The runtime permission that reading screenshots from MediaStore needs.
 */
object PermissionUtils {
    /**
     * READ_MEDIA_IMAGES from API 33, READ_EXTERNAL_STORAGE below, and null before runtime
     * permissions (API 23).
     */
    fun getRequiredPermission(): String? = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> Manifest.permission.READ_MEDIA_IMAGES
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> Manifest.permission.READ_EXTERNAL_STORAGE
        else -> null
    }

    /** True when the permission is granted or none is needed. */
    fun hasPermission(context: Context): Boolean {
        val permission = getRequiredPermission() ?: return true
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun shouldRequestPermission(context: Context): Boolean = !hasPermission(context)
}
