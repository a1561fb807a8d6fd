/*
 * Holds a room as decoded by kotlinx.serialization, and derives ownership and archived flags from
 * its optional fields.
 */
package com.welralor.rooms

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class Room(
    val id: String,
    val kind: String,
    val name: String,
    val settings: JsonObject = JsonObject(emptyMap()),
    val join_code: String,
    val max_members: Int,
    val created_by: String,
    val created_at: String,
    val archived_at: String? = null,
    val my_role: String? = null,
    val members: List<RoomMember> = emptyList(),
    val rejoined: Boolean? = null,
) {
    /**
     * A missing role decodes to null, so this is false.
     */
    val isOwner: Boolean get() = my_role == "owner"
    /**
     * Any non-null timestamp counts.
     */
    val isArchived: Boolean get() = archived_at != null
}
