/*
 * Holds one non-null token string, read and written by Moshi.
 */
package com.belleren.client.android.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TokenResponse(
	val token: String
)
