/*
 * Builds the bug report form in Compose and sends what it gathers. BugReportScreen holds the
 * description, an error message and a loading flag as remembered state, and decodes the screenshot
 * from its URI for display. On a non-blank Submit it collects device metadata and passes
 * everything to onSubmit, along with two setters that let the caller write the error text and the
 * loading flag back into the form. submitBugReportJob takes the same values plus a context, calls
 * the SDK's API client and reports back through those setters. BugReportTheme picks a dark or
 * light Material scheme from the system setting.
 */
package com.fenrilor.sdk

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.pm.PackageInfoCompat
import java.util.Locale

@Composable
fun BugReportTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
        content = content
    )
}

/**
 * The report form: the screenshot when there is one, a description, Submit and Cancel. Submit
 * hands the description, the screenshot URI and the device metadata to onSubmit, with callbacks
 * for an error message and the loading state.
 */
@Composable
fun BugReportScreen(
    screenshotUri: Uri?,
    onDismiss: () -> Unit,
    onSubmit: (String, Uri?, BugReportMetadata, (String) -> Unit, (Boolean) -> Unit) -> Unit,
) {
    val context = LocalContext.current
    var description by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    // Keyed on screenshotUri, so decoding runs again only when the URI changes. A stream that
    // cannot be opened, a null stream, undecodable data or any thrown exception all leave
    // screenshot null, and the form then shows no image.
    val screenshot = remember(screenshotUri) {
        screenshotUri?.let { uri ->
            runCatching {
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Report a bug", style = MaterialTheme.typography.headlineSmall)
        screenshot?.let {
            // The screenshot takes only the room left, so Submit stays on screen.
            Image(it.asImageBitmap(), "Screenshot", Modifier.weight(1f, fill = false).fillMaxWidth())
        }
        // Each edit also clears the error, so "Please describe the bug" or a server message
        // disappears as soon as the person types again.
        OutlinedTextField(
            value = description,
            onValueChange = { description = it; error = null },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Description") },
            minLines = 4
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (loading) CircularProgressIndicator()
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onDismiss) { Text("Cancel") }
            // Submit is disabled while the loading flag that onSubmit's second callback sets is
            // true, so a report in flight cannot be posted twice. Cancel stays enabled throughout.
            Button(
                enabled = !loading,
                onClick = {
                    if (description.isBlank()) {
                        // An empty or whitespace-only description stops here, so no metadata is
                        // collected and onSubmit is not called.
                        error = "Please describe the bug"
                    } else {
                        // Metadata is read at the moment of Submit, so the memory figures describe
                        // the device at that time rather than when the screen opened.
                        val metadata = collectDeviceMetadata(context).toBugReportMetadata()
                        // The first lambda sets the error text shown under the field and the
                        // second sets the loading flag. This is the only way the caller's work can
                        // update this screen.
                        onSubmit(description, screenshotUri, metadata, { error = it }, { loading = it })
                    }
                }
            ) { Text("Submit") }
        }
    }
}

/**
 * Combines the app's package info, the display metrics and ActivityManager memory info. For
 * example, a 1080 by 2400 display at 420 dpi gives screenResolution "1080x2400" and screenDensity
 * "420dpi". A null versionName becomes an empty appVersion. The version code comes from
 * PackageInfoCompat, which returns a long on every API level.
 */
private fun collectDeviceMetadata(context: Context): DeviceMetadata {
    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    val display = context.resources.displayMetrics
    val memory = ActivityManager.MemoryInfo()
    (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memory)
    return DeviceMetadata(
        device = Build.DEVICE,
        manufacturer = Build.MANUFACTURER,
        model = Build.MODEL,
        osVersion = Build.VERSION.RELEASE,
        sdkVersion = Build.VERSION.SDK_INT,
        appVersion = packageInfo.versionName.orEmpty(),
        appVersionCode = PackageInfoCompat.getLongVersionCode(packageInfo),
        packageName = context.packageName,
        screenResolution = "${display.widthPixels}x${display.heightPixels}",
        screenDensity = "${display.densityDpi}dpi",
        totalMemory = memory.totalMem,
        availableMemory = memory.availMem,
        locale = Locale.getDefault().toLanguageTag()
    )
}

/**
 * Posts the report, reporting loading around the call. Success tells the person and finishes the
 * activity that is the given context; a failure hands its message to onError.
 */
suspend fun submitBugReportJob(
    description: String,
    screenshotUri: Uri?,
    metadata: BugReportMetadata,
    context: Context,
    onLoadingChange: (Boolean) -> Unit,
    onError: (String) -> Unit,
) {
    // Loading is switched on before the call and off after it returns. Because the answer comes
    // back as a Result, success and failure both pass through the off step.
    onLoadingChange(true)
    val result = FenriLorSDK.getApiClient().submitBugReport(description, screenshotUri, metadata)
    onLoadingChange(false)
    result.onSuccess {
        Toast.makeText(context, "Bug report submitted", Toast.LENGTH_SHORT).show()
        (context as? Activity)?.finish()
    }.onFailure {
        // When the failure's message is null, this fixed text is used instead. Otherwise the
        // failure's own message is shown, as in the server's "Unknown API key".
        onError(it.message ?: "Failed to submit bug report")
    }
}
