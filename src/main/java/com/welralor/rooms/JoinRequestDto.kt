/*
 * Serializable request body with a required code and an optional display_name that may be omitted.
 */
package com.welralor.rooms

import kotlinx.serialization.Serializable

@Serializable
data class JoinRequestDto(
    val code: String,
    val display_name: String? = null,
)
