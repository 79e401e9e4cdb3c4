package com.belleren.client.android.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TokenRequest(
	var otp: String
) {
	/** Returns true if the token only contains alphanumeric characters and separators, false otherwise */
	val isValid: Boolean
		get() {
			// An empty otp is valid because the loop never runs.
			for (element in otp) {
				if (element !in ALPHANUMERIC_AND_SEPARATORS) {
					return false
				}
			}
			return true
		}
	
	/** Removes all non-alphanumeric characters and converts characters to lowercase */
	fun normalize() {
		// This strips every character outside ALPHANUMERIC, not only separators, so "AB-12 cd"
		// becomes "ab12cd".
		otp = otp.filter { element ->
			element in ALPHANUMERIC
		}.lowercase()
	}
	
	companion object {
		private const val ALPHANUMERIC = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
		private const val ALPHANUMERIC_AND_SEPARATORS = "${ALPHANUMERIC} \t-_"
	}
}
