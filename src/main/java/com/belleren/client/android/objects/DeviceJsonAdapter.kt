package com.belleren.client.android.objects

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * GENERATED FILE
 * DO NOT EDIT
 */

class DeviceJsonAdapter(moshi: Moshi) : JsonAdapter<Device>() {
    private val options = JsonReader.Options.of(
        "id",
        "name",
        "password",
        "creation_time",
        "expiry_time"
    )
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "id")
    private val longAdapter = moshi.adapter<Long>(Long::class.java, emptySet(),
        "creationTime")
    private val nullableLongAdapter = moshi.adapter<Long?>(Long::class.javaObjectType, emptySet(), "expiryTime")

    override fun fromJson(reader: JsonReader): Device {
        reader.beginObject()
        var id: String? = null
        var name: String? = null
        var password: String? = null
        var creationTime: Long? = null
        var expiryTime: Long? = null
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
                    password = stringAdapter.fromJson(reader)
                    if (password == null) {
                        throw Util.unexpectedNull("password", "password", reader)
                    }
                }
                3 -> {
                    creationTime = longAdapter.fromJson(reader)
                    if (creationTime == null) {
                        throw Util.unexpectedNull("creationTime", "creation_time", reader)
                    }
                }
                4 -> expiryTime = nullableLongAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        return Device(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            name = name ?: throw Util.missingProperty("name", "name", reader),
            password = password ?: throw Util.missingProperty("password", "password", reader),
            creationTime = creationTime ?: throw Util.missingProperty("creationTime", "creation_time", reader),
            expiryTime = expiryTime
        )
    }

    override fun toJson(writer: JsonWriter, value: Device?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("password")
        stringAdapter.toJson(writer, value.password)
        writer.name("creation_time")
        longAdapter.toJson(writer, value.creationTime)
        writer.name("expiry_time")
        nullableLongAdapter.toJson(writer, value.expiryTime)
        writer.endObject()
    }

    override fun toString(): String = buildString(28) {
        append("GeneratedJsonAdapter(").append("Device").append(')')
    }
}
