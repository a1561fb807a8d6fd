/*
 * Serializable error body whose code and message both default to null when absent from the input.
 */
package com.welralor.rooms

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorDto(
    val code: String? = null,
    val message: String? = null,
)
