/*
 * Serializable request body with a kind, a name and free-form JSON settings.
 */
package com.welralor.rooms

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The member limit and display name default to null when the caller omits them.
 */
@Serializable
internal data class CreateRequestDto(
    val kind: String,
    val name: String,
    val settings: JsonObject,
    val max_members: Int? = null,
    val display_name: String? = null,
)
