package com.belleren.client.android.objects

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Person(
		val id: String,
		val name: String
): Comparable<Person> {
	/**
	 * Orders by name alone, like Device and Group.
	 */
	override fun compareTo(other: Person) = this.name.compareTo(other.name)
}
