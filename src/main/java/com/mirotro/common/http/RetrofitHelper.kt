package com.mirotro.common.http

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.experimental.CoroutineCallAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitHelper {

    /**
     * Builds a new client on every call. Retrofit rejects a baseUrl whose path does not end in
     * "/".
     */
    fun create(url: String): Retrofit {
        val builder = OkHttpClient.Builder()
        // Each limit is 15 seconds and applies separately to connect, write and read.
        builder.connectTimeout(15, TimeUnit.SECONDS)
        builder.writeTimeout(15, TimeUnit.SECONDS)
        builder.readTimeout(15, TimeUnit.SECONDS)

        // Added before logging, so the logged request already carries the Cookie header; its value
        // and the answer's Set-Cookie are redacted in the log.
        builder.addInterceptor(AuthCookieInterceptor)
        builder.addInterceptor(HttpLoggingInterceptor().apply { redactHeader("Cookie"); redactHeader("Set-Cookie") }.setLevel(HttpLoggingInterceptor.Level.BODY))

        return Retrofit.Builder().baseUrl(url).client(builder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .build()
    }

}
