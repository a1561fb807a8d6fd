package com.welralor.rooms

import kotlinx.serialization.Serializable

/**
 * The error body {"error": {...}}; a body without the error key decodes with error null.
 */
@Serializable
internal data class ErrorEnvelopeDto(
    val error: ErrorDto? = null,
)
