package com.belleren.client.android.objects

import app.profile.ProfileManager

/**
 * Collects changes and writes to profileManager only when something changed since the last save.
 */
class PendingProfileSync(private var profile: Profile?, private val profileManager: ProfileManager) {
    private var saveNeeded = false

    fun save() {
        if (saveNeeded) {
            profileManager.selectedProfile = profile
            saveNeeded = false
        }
    }

    /**
     * Does nothing and marks nothing when profile is null. It selects the server on a copy, because
     * the held profile may be the very instance that ProfileManager stores and compares against.
     */
    fun updateServer(serverId: String?) = profile?.copy()?.let {
        it.selectServer(serverId)
        profile = it
        saveNeeded = true
    }

    fun replaceProfile(profile: Profile?) {
        this.profile = profile
        saveNeeded = true
    }
}
