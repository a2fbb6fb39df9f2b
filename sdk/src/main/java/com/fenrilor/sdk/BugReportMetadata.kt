/*
 * Describes the device, app, screen, memory and locale behind a bug report as one immutable value,
 * with optional string pairs in customData. Gson reads and writes each property under the name in
 * its SerializedName annotation, and every property defaults to null so callers set only what they
 * know.
 */
package com.fenrilor.sdk

import com.google.gson.annotations.SerializedName

/**
 * As a data class, two instances with equal fields compare equal, and copy() can add fields such
 * as customData while keeping the rest.
 */
data class BugReportMetadata(
    @SerializedName("device")
    val device: String? = null,
    @SerializedName("manufacturer")
    val manufacturer: String? = null,
    @SerializedName("model")
    val model: String? = null,
    @SerializedName("osVersion")
    val osVersion: String? = null,
    @SerializedName("sdkVersion")
    val sdkVersion: Int? = null,
    @SerializedName("appVersion")
    val appVersion: String? = null,
    @SerializedName("appVersionCode")
    val appVersionCode: Long? = null,
    @SerializedName("packageName")
    val packageName: String? = null,
    @SerializedName("screenResolution")
    val screenResolution: String? = null,
    @SerializedName("screenDensity")
    val screenDensity: String? = null,
    @SerializedName("totalMemory")
    val totalMemory: Long? = null,
    @SerializedName("availableMemory")
    val availableMemory: Long? = null,
    @SerializedName("locale")
    val locale: String? = null,
    @SerializedName("customData")
    val customData: Map<String, String>? = null,
)
