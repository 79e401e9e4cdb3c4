package com.belleren.client.android.api

/**
 * Wrapper for network call responses.
 */
data class UHResponse<T>(val status: UHStatus, val rawAPIStatus: Int, val response: T?, val rawHTTPStatus: Int? = null)
