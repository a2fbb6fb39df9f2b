/*
 * Sends a bug report to the reports API as one multipart HTTP request through Retrofit over
 * OkHttp, and returns the server's parsed reply wrapped in a Result. submitBugReport copies the
 * screenshot from a content Uri into a temp cache file and sniffs its image type from the leading
 * bytes. It then has the SDK logger write a log file and sends both files together with the
 * description and the JSON metadata, deleting the temp files once the call returns or throws. One
 * Gson instance both serializes the metadata and parses error bodies. validateApiKey checks only
 * the key's shape, locally, and submitBugReport does not call it.
 */
package com.fenrilor.sdk

import android.content.Context
import android.net.Uri
import com.fenrilor.sdk.generated.models.Error
import com.fenrilor.sdk.generated.models.SubmitBugReport201Response
import com.google.gson.GsonBuilder
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * API client for the bug report REST API using Retrofit
 */
class ApiClient(private val config: FenriLorConfig) {
    
    /**
     * Pretty printing makes the metadata part multi-line JSON; this same instance also reads
     * server error bodies.
     */
    private val gson = GsonBuilder()
        .setPrettyPrinting()
        .create()
    
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .apply {
            // The logging interceptor is added only when SDK logging is on. BODY level logs
            // headers and full bodies, so the Authorization header, which carries the API key, is
            // redacted from that output.
            if (config.enableSdkLogging) {
                addInterceptor(HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.BODY
                    redactHeader("Authorization")
                })
            }
        }
        .build()
    
    private val retrofit = Retrofit.Builder()
        .baseUrl("https://reports-api.example/prod/")
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
    
    /**
     * Built once per ApiClient, so every submission shares the same OkHttp client, timeouts and
     * interceptor.
     */
    private val apiService = retrofit.create(ApiService::class.java)
    
    /**
     * Submit a bug report to the API using generated client
     */
    suspend fun submitBugReport(
        description: String,
        screenshotUri: Uri?,
        metadata: BugReportMetadata
    ): Result<SubmitBugReport201Response> {
        // Every exception but cancellation ends as Result.failure, so callers read the outcome
        // from the Result rather than catching.
        return try {
            FenriLorSDK.internalSdkLog("Submitting bug report...")
            FenriLorSDK.internalSdkLog("Description: $description")
            FenriLorSDK.internalSdkLog("Screenshot URI: $screenshotUri")
            
            // Prepare screenshot file if provided
            val screenshotFile = prepareScreenshotFile(config.context, screenshotUri)
            // With no screenshot this falls back to image/png, but the value is then only logged,
            // because no screenshot body is built.
            val detectedMimeType = screenshotFile?.let { detectImageMimeType(it) } ?: "image/png"
            FenriLorSDK.internalSdkLog("Detected screenshot MIME type: $detectedMimeType")
            
            val screenshotRequestBody = screenshotFile?.asRequestBody(detectedMimeType.toMediaTypeOrNull())
            val screenshotPart = screenshotRequestBody?.let {
                // The non-null assertion holds because a request body exists only when
                // screenshotFile is non-null. The part's filename is the temp name, for example
                // screenshot_123.tmp.
                MultipartBody.Part.createFormData("screenshot", screenshotFile!!.name, it)
            }
            
            // Prepare log file if logs exist
            val logFile = FenriLorSDK.getLogger().writeLogsToFile(config.context)
            // A null log file yields a null part, which is passed through so the request carries
            // no log file field.
            val logRequestBody = logFile?.asRequestBody("text/plain".toMediaTypeOrNull())
            val logFilePart = logRequestBody?.let {
                MultipartBody.Part.createFormData("logFile", logFile!!.name, it)
            }
            
            if (logFile != null) {
                FenriLorSDK.internalSdkLog("Log file prepared: ${logFile.absolutePath} (${logFile.length()} bytes)")
            } else {
                FenriLorSDK.internalSdkLog("No logs to send")
            }
            
            // Prepare description part - convert to RequestBody
            val descriptionRequestBody = description.toRequestBody("text/plain".toMediaTypeOrNull())
            
            // Prepare metadata part - serialize to JSON and convert to RequestBody
            val metadataJson = gson.toJson(metadata)
            val metadataRequestBody = metadataJson.toRequestBody("application/json".toMediaTypeOrNull())
            
            FenriLorSDK.internalSdkLog("Sending request to https://reports-api.example/prod//reports")
            
            // Use the generated API client
            val response = try {
                apiService.submitBugReport(
                    authorization = "Bearer ${config.apiKey}",
                    screenshot = screenshotPart,
                    logFile = logFilePart,
                    description = descriptionRequestBody,
                    metadata = metadataRequestBody
                )
            } finally {
                // Clean up temp files
                screenshotFile?.delete()
                // Deletion waits until the call returns or throws because asRequestBody reads the
                // file contents while the request is being written.
                logFile?.delete()
            }
            
            // A 2xx status with a null body still counts as a failure, with the message "Empty
            // response from server".
            if (response.isSuccessful) {
                response.body()?.let { apiResponse ->
                    FenriLorSDK.internalSdkLog("Bug report submitted successfully")
                    if (apiResponse.issueUrls.isNotEmpty()) {
                        FenriLorSDK.internalSdkLog("Issue URLs: ${apiResponse.issueUrls.joinToString(", ")}")
                    }
                    Result.success(apiResponse)
                } ?: run {
                    FenriLorSDK.internalSdkLog("Empty response body", true)
                    Result.failure(Exception("Empty response from server"))
                }
            } else {
                // string() consumes the error body, so it is read once here and reused for both
                // logging and parsing.
                val errorBody = response.errorBody()?.string()
                FenriLorSDK.internalSdkLog("API error: ${response.code()} - $errorBody", true)
                
                // Try to parse error response
                val errorMessage = try {
                    // A body that is not JSON makes Gson throw, and an absent body makes fromJson
                    // give null so the property access throws. Either way the catch applies, so an
                    // HTML 500 page yields "Failed to submit bug report: 500".
                    gson.fromJson(errorBody, Error::class.java).message
                } catch (e: Exception) {
                    "Failed to submit bug report: ${response.code()}"
                }
                
                Result.failure(Exception(errorMessage))
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine still cancels. This catch must
            // come before the generic Exception catch, because CancellationException is a subclass
            // of Exception and would otherwise be swallowed into a Result.
            throw e
        } catch (e: Exception) {
            FenriLorSDK.internalSdkLog("Exception submitting bug report: ${e.message}", true)
            e.printStackTrace()
            Result.failure(e)
        }
    }
    
    /**
     * Prepare screenshot file from URI
     */
    private fun prepareScreenshotFile(context: Context, uri: Uri?): File? {
        // No Uri means the report is sent without a screenshot.
        if (uri == null) return null
        
        return try {
            // A provider that returns no stream also gives null, so the report goes out without
            // the image instead of failing.
            val inputStream = context.contentResolver.openInputStream(uri) ?: return null
            inputStream.use { input ->
                val tempFile = File.createTempFile("screenshot_", ".tmp", context.cacheDir)
                
                FileOutputStream(tempFile).use { outputStream ->
                    input.copyTo(outputStream)
                }
                
                FenriLorSDK.internalSdkLog("Screenshot file prepared: ${tempFile.absolutePath} (${tempFile.length()} bytes)")
                tempFile
            }
        } catch (e: Exception) {
            FenriLorSDK.internalSdkLog("Error preparing screenshot file: ${e.message}", true)
            // Copy errors are logged and turn into a missing screenshot, not a failed submission.
            null
        }
    }
    
    /**
     * Detect actual image MIME type by reading file signature
     */
    private fun detectImageMimeType(file: File): String {
        return try {
            FileInputStream(file).use { input ->
                val header = ByteArray(8)
                // read may fill fewer than 8 bytes, or return -1 for an empty file, so each branch
                // checks bytesRead before it trusts the header bytes.
                val bytesRead = input.read(header)
                
                // JPEG needs only 2 bytes read, while PNG needs all 8 read but compares the first
                // four. A file starting FF D8 FF E0 gives image/jpeg, and any other header, or a
                // file shorter than 8 bytes that is not JPEG, falls back to image/png.
                when {
                    // JPEG signature: FF D8
                    bytesRead >= 2 && header[0] == 0xFF.toByte() && header[1] == 0xD8.toByte() -> "image/jpeg"
                    
                    // PNG signature: 89 50 4E 47
                    bytesRead >= 8 && header[0] == 0x89.toByte() && header[1] == 0x50.toByte() && 
                    header[2] == 0x4E.toByte() && header[3] == 0x47.toByte() -> "image/png"
                    
                    // Default to PNG if unknown
                    else -> "image/png"
                }
            }
        } catch (e: Exception) {
            FenriLorSDK.internalSdkLog("Error detecting image MIME type: ${e.message}", true)
            "image/png" // Default fallback
        }
    }
    
    /**
     * Validate API key format
     */
    fun validateApiKey(): Boolean {
        // The key must start with the prefix and be longer than 10 characters. "fb_12345678" (11
        // characters) passes, while "fb_1234567" (10 characters) fails.
        return config.apiKey.startsWith("fb_") && config.apiKey.length > 10
    }
}
