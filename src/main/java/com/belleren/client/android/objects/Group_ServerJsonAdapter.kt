/*
 * Converts a server entry of a group between JSON and Group.Server. JSON names such as "ca_cert",
 * "tls_key" and "xor_key" map to the properties cert, tlsKey and xorKey. Reading stores each
 * recognised key in a nullable local, skips unknown keys and then builds the Server. Every field
 * except xorKey must be present and non-null, otherwise a JsonDataException names both the
 * property and the JSON key. Writing emits all eight keys in the Options order, and xorKey goes
 * through the nullable string adapter.
 */
package com.belleren.client.android.objects

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class Group_ServerJsonAdapter(moshi: Moshi) : JsonAdapter<Group.Server>() {
    /**
     * Branch numbers in fromJson are positions in this list, with 0 for "id" and 7 for "xor_key",
     * so the two must change together.
     */
    private val options = JsonReader.Options.of("id", "name", "domain", "port", "udp", "ca_cert",
        "tls_key", "xor_key")
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "id")
    /**
     * Distinct adapters per type mean a "port" that isn't a JSON number, or a "udp" that isn't a
     * boolean, fails inside Moshi rather than here.
     */
    private val intAdapter = moshi.adapter<Int>(Int::class.java, emptySet(), "port")
    private val booleanAdapter = moshi.adapter<Boolean>(Boolean::class.java, emptySet(), "udp")
    private val nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(), "xorKey")

    override fun fromJson(reader: JsonReader): Group.Server {
        reader.beginObject()
        var id: String? = null
        var name: String? = null
        var domain: String? = null
        var port: Int? = null
        var udp: Boolean? = null
        var cert: String? = null
        var tlsKey: String? = null
        var xorKey: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
                2 -> domain = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("domain", "domain", reader)
                3 -> port = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("port", "port", reader)
                4 -> udp = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("udp", "udp", reader)
                // The Util calls pass the Kotlin property name first and the JSON key second,
                // which is why this one reads "cert" and then "ca_cert".
                5 -> cert = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cert", "ca_cert", reader)
                6 -> tlsKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tlsKey", "tls_key", reader)
                // This is the only key that accepts an explicit null; it is stored as null, the
                // same result as leaving the key out.
                7 -> xorKey = nullableStringAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        // Each required value is checked only after the whole object is read. So `{"id":"s"}`
        // passes the loop and then fails on the missing "name", which is the first check in this
        // list.
        return Group.Server(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            name = name ?: throw Util.missingProperty("name", "name", reader),
            domain = domain ?: throw Util.missingProperty("domain", "domain", reader),
            port = port ?: throw Util.missingProperty("port", "port", reader),
            udp = udp ?: throw Util.missingProperty("udp", "udp", reader),
            cert = cert ?: throw Util.missingProperty("cert", "ca_cert", reader),
            tlsKey = tlsKey ?: throw Util.missingProperty("tlsKey", "tls_key", reader),
            xorKey = xorKey
        )
    }

    /**
     * Like the other adapters in this package, it refuses a null Server outright instead of
     * writing a JSON null.
     */
    override fun toJson(writer: JsonWriter, value: Group.Server?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("domain")
        stringAdapter.toJson(writer, value.domain)
        writer.name("port")
        intAdapter.toJson(writer, value.port)
        writer.name("udp")
        booleanAdapter.toJson(writer, value.udp)
        writer.name("ca_cert")
        stringAdapter.toJson(writer, value.cert)
        writer.name("tls_key")
        stringAdapter.toJson(writer, value.tlsKey)
        // Unlike the other keys, this value may be null, and it is handed to the nullable adapter
        // so that a null xorKey doesn't throw.
        writer.name("xor_key")
        nullableStringAdapter.toJson(writer, value.xorKey)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(Group.Server)"
}
