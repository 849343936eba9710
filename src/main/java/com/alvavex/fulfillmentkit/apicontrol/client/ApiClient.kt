package com.alvavex.fulfillmentkit.apicontrol.client

import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    /**
     * A Retrofit for baseUrl that parses replies with Gson and returns Calls or Observables. A
     * non-null header goes out as the Authorization header of every request.
     */
    fun getClient(baseUrl: String, header: String?): Retrofit {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            chain.proceed(if (header == null) request else request.newBuilder().header("Authorization", header).build())
        }.build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            // Enqueued calls answer on the main thread, as the UI that they update needs.
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .build()
    }
}
