/*
 * Maps the four colour keys of a group's "colours" object onto Group.GroupColours, with snake_case
 * JSON names mapped to raw* properties. Reading collects each key into a local variable. Any key
 * that never appears is filled from a default-constructed GroupColours, so `{}` yields the
 * defaults unchanged. Writing always emits all four keys, in the same order as the Options list.
 */
package com.belleren.client.android.objects

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Keys missing from the JSON take the constructor's defaults.
 */
class Group_GroupColoursJsonAdapter(moshi: Moshi) : JsonAdapter<Group.GroupColours>() {
    /**
     * Each index that selectName returns is a position in this list, so reordering these names
     * means renumbering the branches in fromJson.
     */
    private val options = JsonReader.Options.of("accent", "accent_text", "background",
        "background_text")
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "rawAccent")

    override fun fromJson(reader: JsonReader): Group.GroupColours {
        reader.beginObject()
        var rawAccent: String? = null
        var rawAccentText: String? = null
        var rawBackground: String? = null
        var rawBackgroundText: String? = null
        while (reader.hasNext()) {
            // selectName returns -1 for any key not in options; that branch skips both the name
            // and its value so the reader stays aligned on the next key.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // A key that is present but null throws rather than falling back to the default;
                // only a key that is absent gets the default.
                0 -> rawAccent = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rawAccent", "accent", reader)
                1 -> rawAccentText = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rawAccentText", "accent_text", reader)
                2 -> rawBackground = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rawBackground", "background", reader)
                3 -> rawBackgroundText = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rawBackgroundText", "background_text", reader)
            }
        }
        reader.endObject()
        // The default instance supplies the fallback values. For example, `{"accent":"#2E9E44"}`
        // keeps that accent, and the other three properties are copied from this object.
        val defaults = Group.GroupColours()
        return Group.GroupColours(
            rawAccent = rawAccent ?: defaults.rawAccent,
            rawAccentText = rawAccentText ?: defaults.rawAccentText,
            rawBackground = rawBackground ?: defaults.rawBackground,
            rawBackgroundText = rawBackgroundText ?: defaults.rawBackgroundText
        )
    }

    /**
     * Serialising a null GroupColours throws here; callers that may hold null need a nullSafe()
     * wrapper around this adapter.
     */
    override fun toJson(writer: JsonWriter, value: Group.GroupColours?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("accent")
        stringAdapter.toJson(writer, value.rawAccent)
        writer.name("accent_text")
        stringAdapter.toJson(writer, value.rawAccentText)
        writer.name("background")
        stringAdapter.toJson(writer, value.rawBackground)
        writer.name("background_text")
        stringAdapter.toJson(writer, value.rawBackgroundText)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(Group.GroupColours)"
}
