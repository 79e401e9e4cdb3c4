/*
 * Parses and writes TokenResponse as a JSON object with one token string key, using a String
 * adapter fetched from Moshi at construction. Unknown keys are skipped. The result is built only
 * after the whole object has been consumed.
 */
package com.belleren.client.android.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class TokenResponseJsonAdapter(moshi: Moshi) : JsonAdapter<TokenResponse>() {
	private val options: JsonReader.Options = JsonReader.Options.of("token")
	private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "token")
	override fun fromJson(reader: JsonReader): TokenResponse {
		var token: String? = null
		reader.beginObject()
		while (reader.hasNext()) {
			when (reader.selectName(options)) {
				// An explicit null token throws unexpectedNull at once, and a missing token throws
				// missingProperty after endObject. If token appears twice, the last value wins.
				0 -> token = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("token", "token",
					reader)
				-1 -> {
					reader.skipName()
					reader.skipValue()
				}
			}
		}
		
		reader.endObject()
		return if (token == null) {
			throw Util.missingProperty("token", "token", reader)
		} else {
			TokenResponse(token = token)
		}
	}
	
	override fun toJson(writer: JsonWriter, value: TokenResponse?) {
		if (value == null) {
			throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
		} else {
			writer.beginObject()
			writer.name("token")
			stringAdapter.toJson(writer, value.token)
			writer.endObject()
		}
	}
	
	override fun toString(): String {
		// 35 is the exact length of GeneratedJsonAdapter(TokenResponse): 21 + 13 + 1.
		val sb = StringBuilder(35)
		sb.append("GeneratedJsonAdapter(").append("TokenResponse").append(')')
		return sb.toString()
	}
}
