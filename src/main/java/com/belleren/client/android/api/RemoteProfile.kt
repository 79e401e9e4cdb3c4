/*
 * Moshi-mapped JSON object holding a group, person and device; its generated adapter requires all
 * three.
 */
package com.belleren.client.android.api

import com.belleren.client.android.objects.Device
import com.belleren.client.android.objects.Group
import com.belleren.client.android.objects.Person
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoteProfile(
	val group: Group,
	val person: Person,
	val device: Device
)
