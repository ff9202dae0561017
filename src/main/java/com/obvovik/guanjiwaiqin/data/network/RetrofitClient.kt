/*
 * Serves one lazily built ApiService whose OkHttp client adds fixed headers, the saved user token,
 * a device ID and an OAID to each request. The device ID and OAID come from the Context stored by
 * init, and they become empty strings if init has not run before the first request.
 */
package com.obvovik.guanjiwaiqin.data.network

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.obvovik.guanjiwaiqin.util.Prefs
import com.obvovik.guanjiwaiqin.util.TrackManager
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit 客户端
 */
object RetrofitClient {

    private const val KEY_DEVICE_ID = "device_id"

    /**
     * Keeps the application context rather than the one passed in, so a short-lived Activity is
     * not held.
     */
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Prefers the stored ID. Otherwise it reads ANDROID_ID and stores it only when it is
     * non-empty, so a missing context or a failed lookup returns an empty string and is tried
     * again on the next call.
     */
    val deviceId: String
        @SuppressLint("HardwareIds")
        get() {
            val stored = runCatching { Prefs.getString(KEY_DEVICE_ID, "") }.getOrDefault("")
            if (stored.isNotEmpty()) return stored

            val androidId = appContext?.let { ctx ->
                runCatching {
                    Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
                }.getOrDefault("")
            } ?: ""

            if (androidId.isNotEmpty()) {
                runCatching { Prefs.putString(KEY_DEVICE_ID, androidId) }
            }
            return androidId
        }

    val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("api.base.url", "https://api.example/prod-api/"))
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }


    private val okHttpClient: OkHttpClient by lazy {
        // Logs request and response headers only, with the token header's value hidden.
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.HEADERS
            redactHeader("header-token")
        }

        val headerInterceptor = Interceptor { chain ->
            val request = chain.request()
            val path = request.url.encodedPath
            // Login and SMS-code calls are sent without a token. Because endsWith is used, a path
            // such as user/login/info still sends the token.
            val isLoginRequest = path.endsWith("/user/login") ||
                    path.contains("/user/sendMsgCode")
            val token = if (isLoginRequest) "" else Prefs.getString("user_token")

            val oaid = runCatching {
                appContext?.let { TrackManager.getOaid(it) } ?: ""
            }.getOrDefault("")

            val newRequest = request.newBuilder()
                .header("Content-Type", "application/json")
                .header("productId", "")
                .header("platformCode", "")
                .header("systemCode", "")
                .header("Clientid", "587")
                .header("header-token", token)
                .header("packageName", "")
                .header("deviceID", deviceId)
                .header("oaid", oaid)
                .method(request.method, request.body)
                .build()
            chain.proceed(newRequest)


        }

        // The header interceptor is added first, so the logging interceptor sees the headers it
        // has set.
        OkHttpClient.Builder()
            .addInterceptor(headerInterceptor)
            .addInterceptor(loggingInterceptor)
            .connectTimeout(30000L, TimeUnit.MILLISECONDS)
            .readTimeout(30000L, TimeUnit.MILLISECONDS)
            .writeTimeout(30000L, TimeUnit.MILLISECONDS)
            .build()
    }
}
