package net.caldara.streamingtool.api

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

const val NETWORK_OK = 0

/**
 * Retrofit requires the base URL to end with a slash. The system property streamingtool.base_url
 * replaces it, so that a run can point the app at another server.
 */
private val BASE_URL = System.getProperty("streamingtool.base_url") ?: "https://www.campus-service.example/"

// API client
private val service: APIService by lazy {
    val interceptor = HttpLoggingInterceptor()
    // BASIC logs only request and response lines, keeping the hmac query visible but not bodies.
    interceptor.level = HttpLoggingInterceptor.Level.BASIC
    val client = OkHttpClient.Builder().addInterceptor(interceptor).build()
    val retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(client)
        .addConverterFactory(
            GsonConverterFactory.create()
        )
        .build()
    // Built lazily once, on first networkService access.
    retrofit.create(APIService::class.java)
}

/**
 * The base URL is read once, when this file's class first loads, so streamingtool.base_url must be
 * set before the first networkService access.
 */
val networkService get() = service
