/*
 * Serializable request body holding one role as a plain string.
 */
package com.welralor.rooms

import kotlinx.serialization.Serializable

@Serializable
data class RoleRequestDto(
    val role: String,
)
