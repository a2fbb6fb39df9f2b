package com.fenrilor.sdk

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Asks the system for the permission given under "extra_permission", hands the answer to the
 * pending callback once, and finishes.
 */
class PermissionRequestActivity : ComponentActivity() {

    companion object {
        private var pendingCallback: ((Boolean) -> Unit)? = null

        fun setPendingCallback(callback: (Boolean) -> Unit) {
            pendingCallback = callback
        }
    }

    private val request = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        pendingCallback?.invoke(granted)
        pendingCallback = null
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity is still waiting for the answer to its first request.
        if (savedInstanceState == null) {
            request.launch(intent.getStringExtra("extra_permission").orEmpty())
        }
    }
}
