/*
 * Holds an optional name, JSON settings object and member limit for serialization.
 */
package com.welralor.rooms

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Keys missing from decoded JSON become null through these defaults.
 */
@Serializable
data class UpdateRequestDto(
    val name: String? = null,
    val settings: JsonObject? = null,
    val max_members: Int? = null
)
