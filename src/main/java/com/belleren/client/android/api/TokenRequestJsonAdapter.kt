/*
 * Reads and writes the JSON body `{"otp": "..."}` for a TokenRequest through Moshi's streaming
 * reader and writer, and delegates the string value to a String adapter obtained from the shared
 * Moshi instance. On read, unknown keys are skipped and a missing or null "otp" fails with a
 * JsonDataException.
 */
package com.belleren.client.android.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class TokenRequestJsonAdapter(moshi: Moshi) : JsonAdapter<TokenRequest>() {
	/**
	 * Options are matched by position, so index 0 in the `when` below means "otp".
	 */
	private val options: JsonReader.Options = JsonReader.Options.of("otp")
	private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "otp")
	override fun fromJson(reader: JsonReader): TokenRequest {
		var otp: String? = null
		reader.beginObject()
		while (reader.hasNext()) {
			when (reader.selectName(options)) {
				// If "otp" appears more than once, the last value wins; an explicit null throws
				// instead of being kept.
				0 -> otp = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("otp", "otp", reader)
				-1 -> {
					reader.skipName()
					reader.skipValue()
				}
			}
		}
		reader.endObject()
		// An empty object `{}` reaches this line with otp still null and fails here.
		return TokenRequest(otp = otp ?: throw Util.missingProperty("otp", "otp", reader))
	}

	override fun toJson(writer: JsonWriter, value: TokenRequest?) {
		if (value == null) {
			throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		writer.name("otp")
		stringAdapter.toJson(writer, value.otp)
		writer.endObject()
	}

	override fun toString(): String = "GeneratedJsonAdapter(TokenRequest)"
}
