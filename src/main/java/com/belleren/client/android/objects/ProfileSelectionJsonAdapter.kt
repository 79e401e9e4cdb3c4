/*
 * Reads and writes ProfileSelection as a JSON object with group, person and device keys, all three
 * parsed by one shared string adapter. Reading accepts the keys in any order and skips unknown
 * ones.
 */
package com.belleren.client.android.objects

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ProfileSelectionJsonAdapter(moshi: Moshi) : JsonAdapter<ProfileSelection>() {
    /**
     * selectName returns the index of a name in this list, so indexes 0 to 2 in fromJson depend on
     * this order.
     */
    private val options = JsonReader.Options.of("group", "person", "device")

    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "group")

    override fun fromJson(reader: JsonReader): ProfileSelection {
        var group: String? = null
        var person: String? = null
        var device: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Each field must be a non-null string; a JSON null throws at once, naming the
                // field.
                0 -> group = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("group",
                        "group", reader)
                1 -> person = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("person",
                        "person", reader)
                2 -> device = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("device",
                        "device", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // A key absent from the object throws here, so a selection is only built when all three
        // ids were read.
        return ProfileSelection(
            group = group ?: throw Util.missingProperty("group", "group", reader),
            person = person ?: throw Util.missingProperty("person", "person", reader),
            device = device ?: throw Util.missingProperty("device", "device", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: ProfileSelection?) {
        // Null is refused; callers that need JSON null wrap this adapter with nullSafe.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("group")
        stringAdapter.toJson(writer, value.group)
        writer.name("person")
        stringAdapter.toJson(writer, value.person)
        writer.name("device")
        stringAdapter.toJson(writer, value.device)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(ProfileSelection)"
    }
}
