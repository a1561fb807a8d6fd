package com.welralor.rooms

import kotlinx.serialization.json.JsonObject

/** Shared empty settings object. */
private val EMPTY_SETTINGS = JsonObject(emptyMap())
