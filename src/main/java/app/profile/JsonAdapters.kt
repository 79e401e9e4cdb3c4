/*
 * Holds one Moshi instance and ready-made adapters for the API request and response types and the
 * profile object types, so callers reuse them instead of building their own. ProfileStorage also
 * builds its map adapters from this same Moshi instance.
 */
package app.profile

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.belleren.client.android.api.RemoteProfile
import com.belleren.client.android.api.Status
import com.belleren.client.android.api.TokenRequest
import com.belleren.client.android.api.TokenResponse
import com.belleren.client.android.objects.Device
import com.belleren.client.android.objects.Group
import com.belleren.client.android.objects.Person
import com.belleren.client.android.objects.Profile
import com.belleren.client.android.objects.ProfileSelection

object JsonAdapters {
    /**
     * No custom adapters or factories are registered, so each type below is handled by Moshi's
     * built-in lookup.
     */
    val moshi: Moshi = Moshi.Builder()
        .build()
    /**
     * All adapters are created when the object is first touched, so a type Moshi cannot adapt
     * fails on first access to any member.
     */
    val remoteProfileAdapter: JsonAdapter<RemoteProfile> = moshi.adapter(RemoteProfile::class.java)
    val statusAdapter: JsonAdapter<Status> = moshi.adapter(Status::class.java)
    val tokenRequestAdapter: JsonAdapter<TokenRequest> = moshi.adapter(TokenRequest::class.java)
    val tokenResponseAdapter: JsonAdapter<TokenResponse> = moshi.adapter(TokenResponse::class.java)
    val deviceAdapter: JsonAdapter<Device> = moshi.adapter(Device::class.java)
    val groupAdapter: JsonAdapter<Group> = moshi.adapter(Group::class.java)
    val personAdapter: JsonAdapter<Person> = moshi.adapter(Person::class.java)
    val profileAdapter: JsonAdapter<Profile> = moshi.adapter(Profile::class.java)
    val profileSelectionAdapter: JsonAdapter<ProfileSelection> = moshi.adapter(ProfileSelection::class.java)
}
