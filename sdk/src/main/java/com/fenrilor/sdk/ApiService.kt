/*
 * Retrofit interface for the multipart POST to "reports", resolved against the base URL. ApiClient
 * builds every header and part, and passes null for any file part it leaves out.
 */
package com.fenrilor.sdk

import com.fenrilor.sdk.generated.models.SubmitBugReport201Response
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface ApiService {
    @Multipart
    @POST("reports")
    suspend fun submitBugReport(
        @Header("Authorization") authorization: String,
        @Part screenshot: MultipartBody.Part?,
        @Part logFile: MultipartBody.Part?,
        @Part("description") description: RequestBody,
        @Part("metadata") metadata: RequestBody
    ): Response<SubmitBugReport201Response>
}
