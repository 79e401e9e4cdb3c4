/*
 * Converts Profile to and from a JSON object with Moshi, using snake_case names for the timestamp
 * and server id. Reading matches each name against a fixed options list and hands the value to an
 * adapter fetched once from the Moshi instance. It then builds the Profile, with defaults for
 * absent optional fields. Writing emits all seven names in one fixed order.
 */
package com.belleren.client.android.objects

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.concurrent.TimeUnit

// Adapter for the Profile object
class ProfileJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Profile>() {
    /**
     * The order of these names sets the indexes that selectName returns in fromJson, so a name
     * must keep its place or the when branches will read the wrong field.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("token", "last_updated", "revoked",
    "selected_server_id", "group", "person", "device")

    /**
     * Each adapter is looked up once when this adapter is built and is reused on every read and
     * write.
     */
    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "token")

    private val longAdapter: JsonAdapter<Long> =
            moshi.adapter(Long::class.java, emptySet(), "lastUpdated")

    private val booleanAdapter: JsonAdapter<Boolean> =
            moshi.adapter(Boolean::class.java, emptySet(), "revoked")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "_selectedServerID")

    private val nullableGroupAdapter: JsonAdapter<Group?> = moshi.adapter(Group::class.java,
            emptySet(), "group")

    private val nullablePersonAdapter: JsonAdapter<Person?> = moshi.adapter(Person::class.java,
            emptySet(), "person")

    private val nullableDeviceAdapter: JsonAdapter<Device?> = moshi.adapter(Device::class.java,
            emptySet(), "device")

    override fun fromJson(reader: JsonReader): Profile {
        var token: String? = null
        var lastUpdated: Long? = null
        var revoked: Boolean? = null
        var selectedServerId: String? = null
        var group: Group? = null
        var person: Person? = null
        var device: Device? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A present but null token, last_updated or revoked throws, whereas a null server
                // id, group, person or device is accepted as null.
                0 -> token = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("token",
                        "token", reader)
                1 -> lastUpdated = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastUpdated", "last_updated", reader)
                2 -> revoked = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("revoked", "revoked", reader)
                3 -> selectedServerId = nullableStringAdapter.fromJson(reader)
                4 -> group = nullableGroupAdapter.fromJson(reader)
                5 -> person = nullablePersonAdapter.fromJson(reader)
                6 -> device = nullableDeviceAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Only a missing token throws here; a missing last_updated becomes the current time in
        // seconds and a missing revoked becomes false.
        return Profile(
            token = token ?: throw Util.missingProperty("token", "token", reader),
            lastUpdated = lastUpdated ?: TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()),
            revoked = revoked ?: false,
            _selectedServerID = selectedServerId,
            group = group,
            person = person,
            device = device
        )
    }

    override fun toJson(writer: JsonWriter, value: Profile?) {
        // A null Profile is rejected rather than written as JSON null; wrapping the adapter with
        // nullSafe handles null before this point is reached.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("token")
        stringAdapter.toJson(writer, value.token)
        writer.name("last_updated")
        longAdapter.toJson(writer, value.lastUpdated)
        writer.name("revoked")
        booleanAdapter.toJson(writer, value.revoked)
        writer.name("selected_server_id")
        nullableStringAdapter.toJson(writer, value._selectedServerID)
        writer.name("group")
        nullableGroupAdapter.toJson(writer, value.group)
        writer.name("person")
        nullablePersonAdapter.toJson(writer, value.person)
        writer.name("device")
        nullableDeviceAdapter.toJson(writer, value.device)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(Profile)"
    }
}
