/*
 * Holds a stored profile (token, revocation flag, chosen server id, and the synced group, person
 * and device) and derives from it a status, a usable flag and the server to connect to. Every path
 * that reads or sets the server id runs it through resolveServerId, so an id no longer in the
 * group falls back to the group's first server. The two secondary constructors build refreshed
 * copies stamped with the current time in seconds and re-resolve the id against the new data.
 */
package com.belleren.client.android.objects

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.belleren.client.android.api.RemoteProfile
import java.util.concurrent.TimeUnit

@JsonClass(generateAdapter = true)
data class Profile(
        val token: String,
        @Json(name = "last_updated")
        val lastUpdated: Long = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()),
        val revoked: Boolean = false,
        @Json(name = "selected_server_id")
        var _selectedServerID: String? = null,
        val group: Group? = null,
        val person: Person? = null,
        val device: Device? = null
) : Comparable<Profile> {

    /**
     * Takes group, person and device from the remote data but keeps the token, revoked flag and
     * chosen server, which the body then re-checks against the new group's servers.
     */
    constructor(oldProfile: Profile, remoteProfile: RemoteProfile) : this(
            oldProfile.token,
            TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()),
            oldProfile.revoked,
            oldProfile._selectedServerID,
            remoteProfile.group,
            remoteProfile.person,
            remoteProfile.device
    ) {
        refreshSelectedServerId()
    }

    constructor(oldProfile: Profile, revoked: Boolean) : this(
            oldProfile.token,
            TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()),
            revoked,
            oldProfile._selectedServerID,
            oldProfile.group,
            oldProfile.person,
            oldProfile.device
    ) {
        refreshSelectedServerId()
    }

    /**
     * Unlike equals, this ignores lastUpdated and compares resolved server ids, so a stale id in
     * one profile and the first server's id in the other count as equal when everything else
     * matches.
     */
    fun isSameAs(profile: Profile?): Boolean = profile != null &&
            token == profile.token &&
            revoked == profile.revoked &&
            resolveServerId(_selectedServerID) == profile.resolveServerId(profile._selectedServerID) &&
            group == profile.group &&
            person == profile.person &&
            device == profile.device

    /**
     * Returns false when this profile lacks a group, person or device, even if the other profile
     * lacks them too.
     */
    fun hasSameSelection(profile: Profile?): Boolean = getSelection()?.let {
        it == profile?.getSelection()
    } ?: false

    /**
     * Orders by group, then person, then device; compareValues puts null before any non-null
     * value.
     */
    override fun compareTo(other: Profile): Int {
        compareValues(group, other.group).let {
            if (it != 0) {
                return it
            }
        }
        compareValues(person, other.person).let {
            if (it != 0) {
                return it
            }
        }
        return compareValues(device, other.device)
    }

    // Keeps the id if the group still has that server, otherwise falls back to the first server.
    private fun resolveServerId(id: String?): String? {
        // Example: with servers a and b, id c gives a, id b gives b, and with no servers any id
        // gives null.
        val servers = servers
        if (servers.isEmpty()) {
            return null
        }

        return when {
            servers.any { it.id == id } -> id
            else -> servers.firstOrNull()?.id
        }
    }

    val servers: List<Group.Server>
        get() = group?.servers ?: emptyList()

    val selectedServer: Group.Server?
        get() {
            val selectedServerId = resolveServerId(_selectedServerID)
            return group?.servers?.firstOrNull { it.id == selectedServerId }
        }

    fun refreshSelectedServerId() {
        _selectedServerID = resolveServerId(_selectedServerID)
    }

    /**
     * The checks run in order, so a profile missing parts reports UNSYNCED or INVALID before
     * revocation or expiry is looked at. expiryTime is in seconds like now: a device expiring in
     * 10 days is WILL_EXPIRE, and a null expiryTime means VALID.
     */
    fun getStatus(): ProfileStatus {
        return if (group == null && person == null && device == null) {
            ProfileStatus.UNSYNCED
        } else if (group == null || person == null || device == null) {
            ProfileStatus.INVALID
        } else if (revoked) {
            ProfileStatus.REVOKED
        } else {
            device.expiryTime?.let {
                val now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
                if (now >= it) {
                    return ProfileStatus.EXPIRED
                } else if (now >= it - TimeUnit.DAYS.toSeconds(30)) {
                    return ProfileStatus.WILL_EXPIRE
                }
            }
            ProfileStatus.VALID
        }
    }

    fun isUsable(): Boolean = group != null && servers.isNotEmpty() && selectedServer != null && getStatus().isUsable()

    enum class ProfileStatus {
        UNSYNCED,
        REVOKED,
        EXPIRED,
        WILL_EXPIRE,
        VALID,
        INVALID;

        fun isUsable(): Boolean = when (this) {
            UNSYNCED,
            REVOKED,
            EXPIRED,
            INVALID -> false
            WILL_EXPIRE,
            VALID -> true
        }

        fun isProblematic(): Boolean = when (this) {
            REVOKED,
            EXPIRED,
            INVALID -> true
            UNSYNCED,
            WILL_EXPIRE,
            VALID -> false
        }
    }

    fun getSelection(): ProfileSelection? =
            if (group == null || person == null || device == null) {
                null
            } else {
                ProfileSelection(group.id, person.id, device.id)
            }

    /**
     * An id that resolves to itself is taken as is. Any other id leaves the current choice in
     * place if it is still valid, so with servers a and b and b chosen, selecting x keeps b.
     */
    fun selectServer(serverId: String?) {
        val resolvedId = resolveServerId(serverId)
        if (serverId == resolvedId) {
            _selectedServerID = resolvedId
        } else {
            refreshSelectedServerId()
        }
    }
}
