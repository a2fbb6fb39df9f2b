/*
 * Copies device metadata field by field into BugReportMetadata, which ApiClient serialises to JSON
 * for the "metadata" part of the upload.
 */
package com.fenrilor.sdk

// Extension function to convert DeviceMetadata to BugReportMetadata
fun DeviceMetadata.toBugReportMetadata(): BugReportMetadata {
    return BugReportMetadata(
        device = device,
        manufacturer = manufacturer,
        model = model,
        osVersion = osVersion,
        sdkVersion = sdkVersion,
        appVersion = appVersion,
        appVersionCode = appVersionCode,
        packageName = packageName,
        screenResolution = screenResolution,
        screenDensity = screenDensity,
        totalMemory = totalMemory,
        availableMemory = availableMemory,
        locale = locale
    )
}
