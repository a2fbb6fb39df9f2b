/*
 * Shows a full-screen Compose bug-report form for an optional screenshot and sends what the user
 * submits. The screenshot arrives as a string URI in the launching Intent. On submit, the activity
 * first checks the API key through FenriLorSDK's API client. If the key is accepted, it hands the
 * work to submitBugReportJob in a coroutine bound to the activity lifecycle. Loading state and
 * errors go back to the form only through the callbacks the form supplies.
 */
package com.fenrilor.sdk

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class BugReportActivity : ComponentActivity() {
    
    companion object {
        /**
         * Intent extra key; callers must put the screenshot URI as a String, because onCreate
         * reads it with getStringExtra.
         */
        const val EXTRA_SCREENSHOT_URI = "screenshot_uri"
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // If the extra is absent, this is null and the form is given no screenshot.
        val screenshotUri = intent.getStringExtra(EXTRA_SCREENSHOT_URI)?.toUri()
        
        setContent {
            BugReportTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // onDismiss closes the activity, and onSubmit forwards its five arguments
                    // unchanged to submitBugReport.
                    BugReportScreen(
                        screenshotUri = screenshotUri,
                        onDismiss = { finish() },
                        onSubmit = {
                            description, uri, metadata,
                            onError, onLoadingChange ->
                                
                            submitBugReport(
                                description,
                                uri,
                                metadata,
                                onError,
                                onLoadingChange)
                        }
                    )
                }
            }
        }
    }
    
    private fun submitBugReport(
        description: String,
        screenshotUri: Uri?,
        metadata: BugReportMetadata,
        onError: (String) -> Unit,
        onLoadingChange: (Boolean) -> Unit
    ) {
        
        // Validate API key first
        if (!FenriLorSDK.getApiClient().validateApiKey()) {
            // The key check runs on the calling thread before any coroutine starts, so on failure
            // loading is switched off and the error is reported straight away.
            onLoadingChange(false)
            onError("Invalid API key. Please configure a valid API key starting with 'fb_'")
            return
        }
        
        // lifecycleScope cancels this coroutine when the activity is destroyed, so a pending
        // submission stops if the user leaves the screen.
        lifecycleScope.launch {

            // The activity is passed as the context, and the form's callbacks are passed along so
            // the job reports its own loading and error state.
            submitBugReportJob(
                description = description,
                screenshotUri = screenshotUri,
                metadata = metadata,
                context = this@BugReportActivity,
                onLoadingChange = onLoadingChange,
                onError = onError
            )
        }
    }


}
