package com.welralor.rooms

/**
 * Error carrying a [status], an error [code] and a human-readable [message].
 */
class RoomsException(val status: Int, val code: String, override val message: String) : Exception(message)
