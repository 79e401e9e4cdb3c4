/*
 * Holds a numeric status code that a Moshi-generated adapter reads from the JSON field "status".
 * The constructor derives a success flag and a UHStatus value from that code. Equality, hashing
 * and the string form use only the raw code.
 */
package com.belleren.client.android.api;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonClass;

@JsonClass(generateAdapter = true)
public final class Status {

    private final int raw;
    private final boolean ok;
    private final UHStatus state;

    public Status(@Json(name = "status") int raw) {
        super();
        this.raw = raw;
        // Success means exactly code 0, so any other code, such as 3, gives ok false.
        this.ok = this.raw == 0;
        this.state = UHStatus.Companion.fromCode(this.raw);
        // Runs on every construction, copy included, so each new Status passes its code to
        // recordCode.
        UHStatus.Companion.recordCode(this.raw);
    }

    public final int getRaw() {
        return this.raw;
    }

    public final UHStatus getState() {
        return this.state;
    }

    public final boolean getOk() {
        return this.ok;
    }

    public final Status copy(@Json(name = "status") int raw) {
        return new Status(raw);
    }

    /**
     * Compares only raw, so ok and state are never checked.
     */
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Status) {
                Status status = (Status) other;
                if (this.raw == status.raw) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public int hashCode() {
        return this.raw;
    }

    public String toString() {
        return "Status(raw=" + this.raw + ")";
    }
}
