package com.fenrilor.sdk.generated.models

import com.google.gson.annotations.SerializedName

/** Body of the reports API's 201 answer to a submitted bug report. */
data class SubmitBugReport201Response(
    @SerializedName("issueUrls")
    val issueUrls: List<String>,
)

/** Body of the reports API's error answers. */
data class Error(
    @SerializedName("message")
    val message: String,
)
