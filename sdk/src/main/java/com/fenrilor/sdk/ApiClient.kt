/*
 * Uploads a bug report as one multipart POST and returns the server's parsed reply, or a failure,
 * wrapped in a Result. The OkHttp client and the Retrofit implementation of ApiService are built
 * once from the config, and submitBugReport reuses them on every call. Each call copies the
 * screenshot into a temp file and checks its image type. It then gets a log file from the SDK
 * logger, turns the metadata into JSON with the shared Gson, sends everything, and deletes both
 * files. For non-2xx replies, the same Gson parses the error body to choose the failure message.
 */
package com.fenrilor.sdk

import android.content.Context
import android.net.Uri
import com.fenrilor.sdk.generated.models.Error
import com.fenrilor.sdk.generated.models.SubmitBugReport201Response
import com.google.gson.GsonBuilder
import java.io.File
import java.io.InputStream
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
 * Everything is built in init, so config values read there, such as apiUrl and enableSdkLogging,
 * stay fixed for the life of the instance.
 */
class ApiClient(private val config: FenriLorConfig) {

    /**
     * Used both for the metadata request part and for parsing error bodies; pretty printing only
     * changes whitespace in the metadata JSON.
     */
    private val gson = GsonBuilder()
        .setPrettyPrinting()
        .create()

    private val okHttpClient: OkHttpClient

    private val retrofit: Retrofit

    private val apiService: ApiService

    init {
        // An OkHttp timeout raises an IOException, which submitBugReport catches and returns as a
        // failed Result. Writes get 60 seconds, while connecting and reading get 30.
        val clientBuilder = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)

        // Add logging interceptor if SDK logging is enabled
        if (config.enableSdkLogging) {
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            // Keep the API key out of the logs
            loggingInterceptor.redactHeader("Authorization")
            clientBuilder.addInterceptor(loggingInterceptor)
        }

        okHttpClient = clientBuilder.build()

        // Retrofit requires a base URL ending in "/", so the relative "reports" path resolves
        // under it.
        retrofit = Retrofit.Builder()
            .baseUrl(config.apiUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        apiService = retrofit.create(ApiService::class.java)
    }

    /**
     * Steps run in a fixed order: build the file parts, build the text parts, send, delete the
     * files, then map the HTTP response. A missing screenshot or log only leaves that part out.
     */
    suspend fun submitBugReport(
        description: String,
        screenshotUri: Uri?,
        metadata: BugReportMetadata
    ): Result<SubmitBugReport201Response> {
        // Any exception raised while building parts or making the call comes back as a failed
        // Result instead of being rethrown; only cancellation propagates.
        return try {
            FenriLorSDK.internalSdkLog("Submitting bug report...")
            FenriLorSDK.internalSdkLog("Description: $description")
            FenriLorSDK.internalSdkLog("Screenshot URI: $screenshotUri")

            // Prepare screenshot file if provided
            val screenshotFile = prepareScreenshotFile(config.context, screenshotUri)
            
            // Detect the actual MIME type of the screenshot
            val mimeType = screenshotFile?.let { detectImageMimeType(it) } ?: "image/png"
            FenriLorSDK.internalSdkLog("Detected screenshot MIME type: $mimeType")
            
            val screenshotRequestBody = screenshotFile?.asRequestBody(mimeType.toMediaTypeOrNull())
            // The part exists only when a screenshot file was made. Its filename is the temp
            // file's name, which starts with screenshot_ and ends with .tmp, not the name behind
            // the URI.
            val screenshotPart = screenshotRequestBody?.let { body ->
                screenshotFile?.let { file ->
                    MultipartBody.Part.createFormData("screenshot", file.name, body)
                }
            }

            // Write logs to file
            val logFile = FenriLorSDK.getLogger().writeLogsToFile(config.context)
            // Retrofit leaves out a null @Part, so when there is no log file the request carries
            // no logFile part.
            val logFilePart = if (logFile != null) {
                val logRequestBody = logFile.asRequestBody("text/plain".toMediaTypeOrNull())
                MultipartBody.Part.createFormData("logFile", logFile.name, logRequestBody)
            } else {
                null
            }
            if (logFile != null) {
                FenriLorSDK.internalSdkLog("Log file prepared: ${logFile.absolutePath} (${logFile.length()} bytes)")
            } else {
                FenriLorSDK.internalSdkLog("No logs to send")
            }

            // Create request bodies
            val descriptionBody = description.toRequestBody("text/plain".toMediaTypeOrNull())
            
            // Create metadata request body
            val metadataJson = gson.toJson(metadata)
            val metadataBody = metadataJson.toRequestBody("application/json".toMediaTypeOrNull())

            FenriLorSDK.internalSdkLog("Sending request to ${config.apiUrl}reports")
            
            // Make the API call
            val response = try {
                // The key goes out as a Bearer token; when logging is on, this is the header
                // redacted in init.
                apiService.submitBugReport(
                    authorization = "Bearer ${config.apiKey}",
                    screenshot = screenshotPart,
                    logFile = logFilePart,
                    description = descriptionBody,
                    metadata = metadataBody
                )
            } finally {
                // Clean up temporary files
                screenshotFile?.delete()
                // The request bodies read from these files while the call runs, so deletion waits
                // until the call has returned or thrown.
                logFile?.delete()
            }

            when {
                // isSuccessful means a 2xx status. A 2xx with no decodable body, such as a 204,
                // still becomes a failure below.
                response.isSuccessful -> {
                    response.body()?.let { bugReportResponse ->
                        FenriLorSDK.internalSdkLog("Bug report submitted successfully")
                        if (bugReportResponse.issueUrls.isNotEmpty()) {
                            FenriLorSDK.internalSdkLog("Issue URLs: ${bugReportResponse.issueUrls.joinToString(", ")}")
                        }
                        Result.success(bugReportResponse)
                    } ?: run {
                        FenriLorSDK.internalSdkLog("Empty response body", isError = true)
                        Result.failure(Exception("Empty response from server"))
                    }
                }
                else -> {
                    // string() consumes the whole error body, so it is read once and the text is
                    // reused for both logging and parsing.
                    val errorBody = response.errorBody()?.string()
                    FenriLorSDK.internalSdkLog("API error: ${response.code()} - $errorBody", isError = true)
                    
                    // Try to parse error response
                    val error = try {
                        // A body that is not valid JSON, or is absent, makes this line throw, so
                        // the message falls back to the status, e.g. "Failed to submit bug report:
                        // 500".
                        gson.fromJson(errorBody, Error::class.java).message
                    } catch (e: Exception) {
                        "Failed to submit bug report: ${response.code()}"
                    }
                    
                    Result.failure(Exception(error))
                }
            }

        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation reaches the caller instead of turning into a
            // failed Result in the branch below.
            throw e
        } catch (e: Exception) {
            FenriLorSDK.internalSdkLog("Exception submitting bug report: ${e.message}", isError = true)
            e.printStackTrace()
            Result.failure(e)
        }
    }

    /**
     * Copies the content behind the URI into a temp file in the cache directory, because
     * asRequestBody needs a File. Returns null for a null URI, a null stream or any copy error,
     * and the caller must delete the file it returns.
     */
    private fun prepareScreenshotFile(context: Context, uri: Uri?): File? {
        if (uri == null) return null

        return try {
            val inputStream: InputStream? = context.contentResolver.openInputStream(uri)
            if (inputStream != null) {
                inputStream.use { input ->
                    val tempFile = File.createTempFile("screenshot_", ".tmp", context.cacheDir)
                    tempFile.outputStream().use { outputStream ->
                        input.copyTo(outputStream)
                    }
                    FenriLorSDK.internalSdkLog("Screenshot file prepared: ${tempFile.absolutePath} (${tempFile.length()} bytes)")
                    tempFile
                }
            } else {
                null
            }
        } catch (e: Exception) {
            FenriLorSDK.internalSdkLog("Error preparing screenshot file: ${e.message}", isError = true)
            null
        }
    }

    /**
     * Looks only at the first bytes read. FF D8 gives JPEG, and the PNG prefix with at least 8
     * bytes read gives PNG. Anything else, including an empty file where read returns -1, falls
     * back to PNG.
     */
    private fun detectImageMimeType(file: File): String {
        return try {
            file.inputStream().use { inputStream ->
                val header = ByteArray(8)
                val bytesRead = inputStream.read(header)
                
                when {
                    // JPEG signature: FF D8 FF
                    bytesRead >= 2 && 
                    header[0] == 0xFF.toByte() && 
                    header[1] == 0xD8.toByte() -> "image/jpeg"
                    
                    // PNG signature: 89 50 4E 47 0D 0A 1A 0A
                    bytesRead >= 8 && 
                    header[0] == 0x89.toByte() && 
                    header[1] == 0x50.toByte() && 
                    header[2] == 0x4E.toByte() && 
                    header[3] == 0x47.toByte() -> "image/png"
                    
                    // Default to PNG if we can't determine
                    else -> "image/png"
                }
            }
        } catch (e: Exception) {
            FenriLorSDK.internalSdkLog("Error detecting image MIME type: ${e.message}", isError = true)
            "image/png" // Default fallback
        }
    }

    /**
     * Checks only the key's shape, with no server call: "fb_" followed by at least 8 more
     * characters passes. So "fb_12345678" (11 characters) is true and "fb_1234567" (10) is false.
     */
    fun validateApiKey(): Boolean {
        return config.apiKey.startsWith("fb_") && config.apiKey.length > 10
    }
}
