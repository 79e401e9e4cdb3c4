/*
 * Rebuilds each outgoing request with a fixed User-Agent header and, when the flag is set, JSON
 * Accept headers, then passes it down the chain.
 */
package com.belleren.client.android.api

import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor(private val addAcceptHeaders: Boolean) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        val requestBuilder = original.newBuilder()

        if (addAcceptHeaders) {
            // header() replaces any existing value, so these override Accept headers set on
            // individual calls.
            requestBuilder.header("Accept", "application/json")
            requestBuilder.header("Accept-Version", "2.0")
        }

        requestBuilder.header("User-Agent", "ClientApp-Android/2.0.5")
        requestBuilder.method(original.method, original.body)
        val request = requestBuilder.build()
        return chain.proceed(request)
    }
}
