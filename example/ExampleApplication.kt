package com.fenrilor.sdk.example

import android.app.Application
import com.fenrilor.sdk.FenriLorConfig
import com.fenrilor.sdk.FenriLorSDK

/**
 * The host app's part: it starts the SDK when the app starts. The API key and URL come from the
 * settings fenrilor.apiKey and fenrilor.apiUrl.
 */
class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        FenriLorSDK.start(
            FenriLorConfig.Builder(this)
                .apiKey(System.getProperty("fenrilor.apiKey", ""))
                .apiUrl(System.getProperty("fenrilor.apiUrl", FenriLorConfig.API_URL))
                .build()
        )
    }
}
