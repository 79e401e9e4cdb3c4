/*
 * Models a group decoded by Moshi with its servers and colour scheme; groups sort by name, and
 * each colour string is parsed into an Android colour int as soon as the colours object is built.
 */
package com.belleren.client.android.objects

import android.graphics.Color
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Group(
		val id: String,
		val name: String,
		@Json(name = "image_url") val imageURL: String,
		val colours: GroupColours,
		val servers: List<Server>
): Comparable<Group> {
	override fun compareTo(other: Group) = this.name.compareTo(other.name)

	/**
	 * xorKey is the only optional server field.
	 */
	@JsonClass(generateAdapter = true)
	data class Server(
		val id: String,
		val name: String,
		val domain: String,
		val port: Int,
		val udp: Boolean,
		@Json(name = "ca_cert") val cert: String,
		@Json(name = "tls_key") val tlsKey: String,
		@Json(name = "xor_key") val xorKey: String?
	)

	/**
	 * Defaults fill only absent keys; a string Color.parseColor cannot read makes construction
	 * throw.
	 */
	@JsonClass(generateAdapter = true)
	data class GroupColours(
		@Json(name = "accent") val rawAccent: String = "#007AFF",
		@Json(name = "accent_text") val rawAccentText: String = "#FFFFFF",
		@Json(name = "background") val rawBackground: String = "#0C2450",
		@Json(name = "background_text") val rawBackgroundText: String = "#FFFFFF"
	) {
		val accent: Int = Color.parseColor(rawAccent)
		val accentText: Int = Color.parseColor(rawAccentText)
		val background: Int = Color.parseColor(rawBackground)
		val backgroundText: Int = Color.parseColor(rawBackgroundText)
	}
}
