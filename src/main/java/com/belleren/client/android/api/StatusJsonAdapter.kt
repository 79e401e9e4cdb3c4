/*
 * Reads and writes Status as a JSON object whose single status key holds an integer, kept in the
 * raw property. The key and the property are named differently, so error messages name both.
 */
package com.belleren.client.android.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class StatusJsonAdapter(moshi: Moshi) : JsonAdapter<Status>() {
	private val options: JsonReader.Options = JsonReader.Options.of("status")
	private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(),
		"raw")
	override fun fromJson(reader: JsonReader): Status {
		var raw: Int? = null
		reader.beginObject()
		while (reader.hasNext()) {
			when (reader.selectName(options)) {
				// A JSON null under status throws unexpectedNull. An absent key only fails after
				// endObject, with missingProperty. Unknown keys are skipped.
				0 -> raw = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("raw",
					"status", reader)
				-1 -> {
					reader.skipName()
					reader.skipValue()
				}
			}
		}
		
		reader.endObject()
		return if (raw == null) {
			throw Util.missingProperty("raw", "status", reader)
		} else {
			Status(raw)
		}
	}
	
	override fun toJson(writer: JsonWriter, value: Status?) {
		if (value == null) {
			throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
		} else {
			writer.beginObject()
			writer.name("status")
			intAdapter.toJson(writer, value.raw)
			writer.endObject()
		}
	}
	
	override fun toString(): String {
		// 28 is the exact length of GeneratedJsonAdapter(Status): 21 + 6 + 1.
		val sb = StringBuilder(28)
		sb.append("GeneratedJsonAdapter(").append("Status").append(')')
		return sb.toString()
	}
}
