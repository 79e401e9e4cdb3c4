/*
 * Holds one device decoded by Moshi, mapping snake_case time keys, with an optional expiry;
 * devices sort by name.
 */
package com.belleren.client.android.objects

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Device(
		val id: String,
		val name: String,
		val password: String,
		@Json(name = "creation_time") val creationTime: Long,
		@Json(name = "expiry_time") val expiryTime: Long?
): Comparable<Device> {
	/**
	 * Case-sensitive, and devices with equal names compare as 0.
	 */
	override fun compareTo(other: Device) = this.name.compareTo(other.name)
}
