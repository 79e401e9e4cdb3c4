package com.belleren.client.android.objects

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * GENERATED FILE
 * DO NOT EDIT
 */

class GroupJsonAdapter(moshi: Moshi) : JsonAdapter<Group>() {
    private val options = JsonReader.Options.of("id", "name", "image_url", "colours", "servers")
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "id")
    private val groupColoursAdapter = moshi.adapter<Group.GroupColours>(Group.GroupColours::class.java, emptySet(),
        "colours")
    private val listOfServerAdapter = moshi.adapter<List<Group.Server>>(Types.newParameterizedType(
        List::class.java, Group.Server::class.java), emptySet(), "servers")

    override fun fromJson(reader: JsonReader): Group {
        reader.beginObject()
        var id: String? = null
        var name: String? = null
        var imageURL: String? = null
        var colours: Group.GroupColours? = null
        var servers: List<Group.Server>? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    id = stringAdapter.fromJson(reader)
                    if (id == null) {
                        throw Util.unexpectedNull("id", "id", reader)
                    }
                }
                1 -> {
                    name = stringAdapter.fromJson(reader)
                    if (name == null) {
                        throw Util.unexpectedNull("name", "name", reader)
                    }
                }
                2 -> {
                    imageURL = stringAdapter.fromJson(reader)
                    if (imageURL == null) {
                        throw Util.unexpectedNull("imageURL", "image_url", reader)
                    }
                }
                3 -> {
                    colours = groupColoursAdapter.fromJson(reader)
                    if (colours == null) {
                        throw Util.unexpectedNull("colours", "colours", reader)
                    }
                }
                4 -> {
                    servers = listOfServerAdapter.fromJson(reader)
                    if (servers == null) {
                        throw Util.unexpectedNull("servers", "servers", reader)
                    }
                }
            }
        }
        reader.endObject()
        return Group(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            name = name ?: throw Util.missingProperty("name", "name", reader),
            imageURL = imageURL ?: throw Util.missingProperty("imageURL", "image_url", reader),
            colours = colours ?: throw Util.missingProperty("colours", "colours", reader),
            servers = servers ?: throw Util.missingProperty("servers", "servers", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: Group?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("image_url")
        stringAdapter.toJson(writer, value.imageURL)
        writer.name("colours")
        groupColoursAdapter.toJson(writer, value.colours)
        writer.name("servers")
        listOfServerAdapter.toJson(writer, value.servers)
        writer.endObject()
    }

    override fun toString(): String = buildString(27) {
        append("GeneratedJsonAdapter(").append("Group").append(')')
    }
}
