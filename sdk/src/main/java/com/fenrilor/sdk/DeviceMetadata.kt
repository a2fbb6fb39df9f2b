package com.fenrilor.sdk

/**
 * Device and app metadata information.
 */
data class DeviceMetadata(
    /** Device name */
    val device: String,

    /** Manufacturer name */
    val manufacturer: String,

    /** Device model */
    val model: String,

    /** OS version */
    val osVersion: String,

    /** SDK version */
    val sdkVersion: Int,

    /** App version name */
    val appVersion: String,

    /** App version code */
    val appVersionCode: Long,

    /** App package name */
    val packageName: String,

    /** Screen resolution */
    val screenResolution: String,

    /** Screen density */
    val screenDensity: String,

    /** Total memory */
    val totalMemory: Long,

    /** Available memory */
    val availableMemory: Long,

    /** Current device locale */
    val locale: String
)
