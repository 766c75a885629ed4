/*
 * Builds Retrofit service proxies from shared singleton state: one Gson, one ServiceInterceptor
 * and one Retrofit.Builder that holds the base URL and the converter. The init block sets Gson to
 * skip fields declared by RealmObject and reads the base URL from the gateway.backend.url system
 * property, falling back to the built-in default. Each createService call builds a new
 * OkHttpClient with the interceptor and 30-second read and connect timeouts. It then sets that
 * client and a new single-thread callback executor on the shared builder before building and
 * creating the proxy.
 */
package com.sollebex.gateway.routers

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import okhttp3.OkHttpClient

import io.realm.RealmObject

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RouterFactory {
    private val mServiceInterceptor: ServiceInterceptor = ServiceInterceptor()
    private val mGson: Gson
    private val mRetrofitBuilder: Retrofit.Builder

    init {
        mGson =
            GsonBuilder().setExclusionStrategies(
                object : ExclusionStrategy {
                    // A field is left out of both serialization and deserialization when it is
                    // declared by RealmObject.
                    override fun shouldSkipField(f: FieldAttributes): Boolean {
                        // Prevent from serialization
                        return f.getDeclaringClass() == RealmObject::class.java
                    }

                    // No whole class is excluded, so only the field rule above filters anything.
                    override fun shouldSkipClass(clazz: Class<*>): Boolean {
                        return false
                    }
                },
            ).create()

        // The property is read once, when the object is first used, so setting it later does not
        // change the URL.
        mRetrofitBuilder = Retrofit.Builder()
            .baseUrl(System.getProperty("gateway.backend.url", "https://prod.backend.example/api/"))
            .addConverterFactory(GsonConverterFactory.create(mGson))
    }

    fun <S> createService(serviceClass: Class<S>): S {
        /*
            Build HTTP client
         */

        val clientBuilder: OkHttpClient.Builder = OkHttpClient.Builder()
            .addInterceptor(mServiceInterceptor)
            .readTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)
        val okHttpClient: OkHttpClient = clientBuilder.build()

        /*
            Build Retrofit service with HTTP client
         */

        val retrofitBuilder = mRetrofitBuilder
            .client(okHttpClient)
            .callbackExecutor(Executors.newSingleThreadExecutor())
        val retrofit = retrofitBuilder.build()
        return retrofit.create(serviceClass)
    }
}
