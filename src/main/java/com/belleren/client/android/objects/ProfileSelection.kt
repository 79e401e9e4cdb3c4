/*
 * Identifies a profile by the ids of its group, person and device.
 */
package com.belleren.client.android.objects

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ProfileSelection(
    val group: String,
    val person: String,
    val device: String
)
