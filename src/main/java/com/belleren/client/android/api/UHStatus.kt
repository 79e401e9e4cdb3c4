package com.belleren.client.android.api

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Enum for API status codes.
 */
enum class UHStatus(private val code: Int) {
    // Network call fails for other reason
    GENERAL_REQUEST_ERROR(-10),

    // Unknown server status message
    UNKNOWN_STATUS(-11),

    // API response parsing error
    JSON_DATA_EXCEPTION(-12),

    // Non-200 http status
    HTTP_NON200(-20),

    // 401 (Unauthorised) HTTP response
    HTTP_UNAUTHORISED(-21),

    // OK
    SUCCESS(0),

    // User not found
    USER_NOT_FOUND(1000),

    // User not authorized to access resource
    USER_NOT_AUTHORIZED(1001),

    // Incorrect user password provided
    INCORRECT_PASSWORD(1002),

    // User already exists
    USER_ALREADY_EXISTS(1003),

    // Invalid verification token
    INVALID_VERIFICATION_TOKEN(1004),

    // Email has not been verified
    EMAIL_NOT_VERIFIED(1005),

    // Multi-factor authentication required
    MFA_REQUIRED(1006),

    // Multi-factor authentication failure
    MFA_FAILED(1007),

    // Group account not found
    GROUP_NOT_FOUND(1100),

    // Group account already exists
    GROUP_ALREADY_EXISTS(1101),

    // User is already an admin of group
    USER_ALREADY_ADMIN(1102),

    // User is not an admin of group
    USER_NOT_AN_ADMIN(1103),

    // Person not found
    PERSON_NOT_FOUND(1104),

    // Device not found
    DEVICE_NOT_FOUND(1105),

    // Error building static device config
    ERROR_BUILDING_STATIC_DEVICE_CONFIG(1106),

    // Error deleting device
    ERROR_DELETING_DEVICE(1107),

    // Error creating device
    ERROR_CREATING_DEVICE(1108),

    // Error deleting person
    ERROR_DELETING_PERSON(1109),

    // Person already exists
    PERSON_ALREADY_EXISTS(1110),

    // Server not found
    SERVER_NOT_FOUND(1111),

    // Server already exists
    SERVER_ALREADY_EXISTS(1112),

    // Device already exists
    DEVICE_ALREADY_EXISTS(1113),

    // Device has invalid expiry date
    DEVICE_INVALID_EXPIRY(1114),

    // Invalid billing information
    INVALID_BILLING_INFO(1115),

    // Requires premium tier
    REQUIRES_PREMIUM_TIER(1116),

    // OTP error
    OTP_ERROR(1200),

    // Incorrect schema for requested action
    INCORRECT_SCHEMA(1300),

    // Authentication failure
    AUTHENTICATION_FAILURE(1400),

    // Device has been revoked
    DEVICE_REVOKED(1401),

    // Invalid infrastructure token
    INVALID_INFRASTRUCTURE_TOKEN(1500),

    // Alert not found
    ALERT_NOT_FOUND(1600),

    // Webhook not supported
    WEBHOOK_NOT_SUPPORTED(1700)

    ;

    companion object {
        /**
         * Negative codes are client-side only and are left out, so fromCode(-10) gives
         * UNKNOWN_STATUS, not GENERAL_REQUEST_ERROR. If two entries shared a code, the later one
         * would win.
         */
        private val enumMap = values().filter { it.code >= 0 }.associateBy(UHStatus::code)
        var statusMessages: Map<Int, String> = emptyMap()
        /**
         * This is set only after a successful fetch and is never reset to false.
         */
        var apiStatusSynced = false
            private set

        /**
         * Get status enum from code.
         */
        fun fromCode(code: Int): UHStatus {
            // This never returns null. Codes with no entry map to UNKNOWN_STATUS.
            return enumMap[code] ?: UNKNOWN_STATUS
        }

        /**
         * Record a status code received from the API.
         */
        fun recordCode(code: Int) {
            Log.v("UHStatus", "Received API status code $code")
        }

        /**
         * Get status message from code.
         */
        fun messageFor(code: Int): String {
            // This returns "STATUS_UNKNOWN" until a sync fills the map, and for codes the server
            // did not list.
            return statusMessages[code] ?: "STATUS_UNKNOWN"
        }

        /**
         * Fetch the status model from the backend.
         */
        fun syncAPIStatusCodeModel(fn : (suspend () -> Unit)? = null) {
            // This returns at once. The fetch runs in a new scope that is not kept, so each call
            // starts an independent request.
            CoroutineScope(Dispatchers.IO).launch {
                // On failure the map, the flag and the callback are all left untouched.
                val codes = APIService.getStatusCodes() ?: return@launch

                statusMessages = codes
                apiStatusSynced = true
                Log.d("UHStatus", "Got remote API status code model")
                // The callback runs on the IO dispatcher, after the map and flag are set.
                fn?.let { it() }
            }
        }
    }
}
