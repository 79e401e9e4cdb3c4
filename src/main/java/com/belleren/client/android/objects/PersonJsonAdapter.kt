/*
 * Reads and writes a Person as a JSON object with "id" and "name", using one shared String adapter
 * for both. Unknown keys are skipped. A key that is null or absent raises a JsonDataException, so
 * a Person is only built once both strings have been read.
 */
package com.belleren.client.android.objects

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PersonJsonAdapter(moshi: Moshi) : JsonAdapter<Person>() {
    /**
     * Index 0 is "id" and index 1 is "name"; the branches in fromJson depend on this order.
     */
    private val options = JsonReader.Options.of("id", "name")
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "id")

    override fun fromJson(reader: JsonReader): Person {
        reader.beginObject()
        var id: String? = null
        var name: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // A repeated key overwrites the earlier value, so the last occurrence is the one
                // the Person gets.
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
            }
        }
        reader.endObject()
        // Absence is checked here after endObject, so `{"name":"x"}` fails on "id" rather than
        // inside the loop.
        return Person(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            name = name ?: throw Util.missingProperty("name", "name", reader)
        )
    }

    /**
     * A null value is rejected with a NullPointerException, whose message points to nullSafe() for
     * nullable fields.
     */
    override fun toJson(writer: JsonWriter, value: Person?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(Person)"
}
