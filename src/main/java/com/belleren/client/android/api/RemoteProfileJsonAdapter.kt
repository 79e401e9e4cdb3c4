/*
 * Converts RemoteProfile to and from a JSON object with the keys group, person and device. Each
 * value goes to a Moshi adapter that is looked up once in the constructor. Reading accepts the
 * keys in any order and skips unknown keys. The object is built only after the closing brace.
 * Writing emits the three keys in fixed order.
 */
package com.belleren.client.android.api

import com.belleren.client.android.objects.Device
import com.belleren.client.android.objects.Group
import com.belleren.client.android.objects.Person
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RemoteProfileJsonAdapter(moshi: Moshi) : JsonAdapter<RemoteProfile>() {
	private val options: JsonReader.Options = JsonReader.Options.of("group", "person", "device")
	private val groupAdapter: JsonAdapter<Group> = moshi.adapter<Group>(Group::class.java, emptySet(), "group")
	private val personAdapter: JsonAdapter<Person> = moshi.adapter<Person>(Person::class.java, emptySet(), "person")
	private val deviceAdapter: JsonAdapter<Device> = moshi.adapter<Device>(Device::class.java, emptySet(), "device")
	override fun fromJson(reader: JsonReader): RemoteProfile {
		var group: Group? = null
		var person: Person? = null
		var device: Device? = null
		reader.beginObject()
		while (reader.hasNext()) {
			// selectName gives the index into options (0 group, 1 person, 2 device) or -1 for any
			// other key. A repeated key overwrites the earlier value. An explicit JSON null throws
			// unexpectedNull at once.
			when (reader.selectName(options)) {
				0 -> group = groupAdapter.fromJson(reader) ?: throw Util.unexpectedNull("group", "group", reader)
				1 -> person = personAdapter.fromJson(reader) ?: throw Util.unexpectedNull("person",
					"person", reader)
				2 -> device = deviceAdapter.fromJson(reader) ?: throw Util.unexpectedNull("device",
					"device", reader)
				-1 -> {
					reader.skipName()
					reader.skipValue()
				}
			}
		}
		
		reader.endObject()
		// Absent keys are checked in field order, so an object lacking both person and device
		// fails naming person.
		return if (group == null) {
			throw Util.missingProperty("group", "group", reader)
		} else if (person == null) {
			throw Util.missingProperty("person", "person", reader)
		} else if (device == null) {
			throw Util.missingProperty("device", "device", reader)
		} else {
			RemoteProfile(group = group, person = person, device = device)
		}
	}
	
	override fun toJson(writer: JsonWriter, value: RemoteProfile?) {
		// Null is rejected here; to write null, wrap this adapter with nullSafe().
		if (value == null) {
			throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
		} else {
			writer.beginObject()
			writer.name("group")
			groupAdapter.toJson(writer, value.group)
			writer.name("person")
			personAdapter.toJson(writer, value.person)
			writer.name("device")
			deviceAdapter.toJson(writer, value.device)
			writer.endObject()
		}
	}
	
	override fun toString(): String {
		val sb = StringBuilder(35)
		sb.append("GeneratedJsonAdapter(").append("RemoteProfile").append(')')
		return sb.toString()
	}
}
