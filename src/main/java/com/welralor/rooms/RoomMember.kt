/*
 * Serializable member record in which only display_name may be missing, and then it defaults to
 * null.
 */
package com.welralor.rooms

import kotlinx.serialization.Serializable

@Serializable
data class RoomMember(
    val user_id: String,
    val role: String,
    val display_name: String? = null,
    val joined_at: String,
)
