/*
 * Wraps the backend's three calls in one Retrofit client and turns each result into a plain value
 * or a UHResponse, so no exception reaches callers. Requests go through OkHttp with
 * HeaderInterceptor and use Moshi for conversion. The status-code map passes through safeAPICall.
 * Token and profile calls return raw bodies, which safeUHAPICall reads as a status object first
 * and as typed data only when that status is ok.
 */
package com.belleren.client.android.api

import app.profile.JsonAdapters
import com.squareup.moshi.JsonDataException
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * Implementation for the API service.
 */
object APIService {
    // Interface for API calls
    private interface APIInterface {
        @Headers("Content-Type: application/json")
        @POST("/api/device/token")
        suspend fun requestToken(@Body body: TokenRequest): Response<ResponseBody>

        @GET("/api/device/configuration")
        suspend fun getConfiguration(@Header("Authorization") token: String): Response<ResponseBody>

        @GET("/api/misc/status-codes")
        suspend fun getStatusCodes(): Response<Map<Int, String>>
    }

    // Base API implementation
    private val apiInterface: APIInterface = Retrofit.Builder()
        .baseUrl(System.getProperty("belleren.api.url") ?: "https://backend.example/")
        .addConverterFactory(MoshiConverterFactory.create())
        .client(OkHttpClient.Builder().addInterceptor(HeaderInterceptor(true)).build())
        .build().create(APIInterface::class.java)

    // Fetch status code model from API
    suspend fun getStatusCodes(): Map<Int, String>? {
        return safeAPICall { apiInterface.getStatusCodes() }
    }

    // Request a token from the server
    suspend fun getToken(body: TokenRequest): UHResponse<TokenResponse> {
        return safeUHAPICall(TokenResponse::class.java) { apiInterface.requestToken(body) }
    }

    // Fetch a profile from the server
    suspend fun getProfile(token: String): UHResponse<RemoteProfile> {
        return safeUHAPICall(RemoteProfile::class.java) { apiInterface.getConfiguration(token) }
    }

    // Parse basic API call
    private suspend fun <T> safeAPICall(apiCall: suspend () -> Response<T>): T? {
        // Every failure collapses to null, whether it is a non-2xx response or any thrown
        // exception, so callers cannot tell the causes apart.
        return try {
            val response = apiCall.invoke()
            if (response.isSuccessful) {
                return response.body()
            }
            null
        } catch (e: Exception) {
            null
        }
    }

    // Parse call containing standard API status code and data
    private suspend fun <T> safeUHAPICall(clazz: Class<T>, apiCall: suspend () -> Response<ResponseBody>): UHResponse<T> {
        try {
            val response: Response<ResponseBody> = apiCall.invoke()

            if (response.isSuccessful) {
                val statusAdapter = JsonAdapters.statusAdapter
                val dataAdapter = JsonAdapters.moshi.adapter(clazz)
                // A null body throws here and is caught below, which reports it as
                // GENERAL_REQUEST_ERROR.
                val body = response.body() ?: throw IllegalStateException("null response body")

                // The status is read from a peeked copy so the full body can still be parsed as data
                val source = body.source()
                // If the status adapter yields null, Status(-1) is used in its place.
                val status = statusAdapter.fromJson(source.peek()) ?: Status(-1)

                return if (status.ok) {
                    // The data adapter reads the source that the peek left unconsumed; a malformed
                    // payload throws JsonDataException, which is caught below.
                    UHResponse(status.state, status.raw, dataAdapter.fromJson(source), response.code())
                } else {
                    UHResponse(status.state, status.raw, null, response.code())
                }
            } else {
                // A 401 is kept apart from other failures; for example, a 500 yields HTTP_NON200
                // with rawHTTPStatus 500.
                if (response.code() != 401) {
                    return UHResponse(UHStatus.HTTP_NON200, -1, null, response.code())
                } else {
                    return UHResponse(UHStatus.HTTP_UNAUTHORISED, -1, null, 401)
                }
            }
        } catch (e: JsonDataException) {
            // This catch must come before the general Exception catch, since JsonDataException
            // would otherwise be reported as GENERAL_REQUEST_ERROR. The HTTP code is -1 even when
            // the response itself succeeded.
            return UHResponse(UHStatus.JSON_DATA_EXCEPTION, -1, null, -1)
        } catch (e: Exception) {
            return UHResponse(UHStatus.GENERAL_REQUEST_ERROR, -1, null, -1)
        }
    }
}
