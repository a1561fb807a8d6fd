/*
 * Wraps each Rooms endpoint in a suspend method that builds a path, optionally encodes a JSON body
 * and passes both to call. call adds the app id, bearer token and optional method-override header,
 * and repeats the request once with a force-refreshed token after a 401. throwUnlessOk turns any
 * non-2xx status into a RoomsException, and parseOrThrow then decodes successful bodies into the
 * expected type. Ids from callers are percent-encoded by encodePath before they go into a path.
 */
package com.welralor.rooms

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Client for the Rooms HTTP API: one method per endpoint.
 */
class RoomsClient(
    private val baseUrl: String,
    private val appId: String,
    private val tokens: AccessTokenProvider,
) {
    /** Lenient decoding; defaults and nulls are left out of request bodies. */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false; explicitNulls = false }

    suspend fun create(
        kind: String,
        name: String,
        settings: JsonObject = EMPTY_SETTINGS,
        maxMembers: Int? = null,
        displayName: String? = null,
    ): Room {
        val body = json.encodeToString(
            CreateRequestDto.serializer(),
            CreateRequestDto(kind, name, settings, maxMembers, displayName),
        )
        return parseOrThrow<Room>(call("POST", "/rooms/v1/rooms", body))
    }

    /**
     * Unwraps the rooms array from its envelope and returns whatever list the server sends.
     */
    suspend fun myRooms(): List<Room> =
        parseOrThrow<RoomListDto>(call("GET", "/rooms/v1/rooms", null)).rooms

    suspend fun room(roomId: String): Room =
        parseOrThrow<Room>(call("GET", "/rooms/v1/rooms/${encodePath(roomId)}", null))

    suspend fun update(
        roomId: String,
        name: String? = null,
        settings: JsonObject? = null,
        maxMembers: Int? = null,
    ): Room {
        val body = json.encodeToString(UpdateRequestDto.serializer(), UpdateRequestDto(name, settings, maxMembers))
        // Sent as POST with patch = true so that headers adds the override. Because nulls are
        // omitted, update(id, name = "x") sends a body holding only the name.
        return parseOrThrow<Room>(call("POST", "/rooms/v1/rooms/${encodePath(roomId)}", body, patch = true))
    }

    suspend fun join(code: String, displayName: String? = null): Room {
        // For example, " ab-12 cd" becomes "AB12CD", while "ab_1" normalizes to null, so a 404
        // not_found RoomsException is thrown before any request is made.
        val normalized = normalizeJoinCode(code)
            ?: throw RoomsException(404, "not_found", "That is not a join code")
        val body = json.encodeToString(JoinRequestDto.serializer(), JoinRequestDto(normalized, displayName))
        return parseOrThrow<Room>(call("POST", "/rooms/v1/join", body))
    }

    suspend fun leave(roomId: String) {
        // Only the status is checked here, and a 2xx response body is never read.
        throwUnlessOk(call("POST", "/rooms/v1/rooms/${encodePath(roomId)}/leave", null))
    }

    suspend fun setOwner(roomId: String, userId: String, owner: Boolean) {
        // true maps to the owner role and false to member, so no other role can be set through
        // this method.
        val body = json.encodeToString(RoleRequestDto.serializer(), RoleRequestDto(if (owner) "owner" else "member"))
        throwUnlessOk(call("POST", "/rooms/v1/rooms/${encodePath(roomId)}/members/${encodePath(userId)}/role", body))
    }

    suspend fun kick(roomId: String, userId: String) {
        throwUnlessOk(call("DELETE", "/rooms/v1/rooms/${encodePath(roomId)}/members/${encodePath(userId)}", null))
    }

    suspend fun rotateCode(roomId: String): Room =
        parseOrThrow<Room>(call("POST", "/rooms/v1/rooms/${encodePath(roomId)}/code", null))

    suspend fun archive(roomId: String): Room =
        parseOrThrow<Room>(call("POST", "/rooms/v1/rooms/${encodePath(roomId)}/archive", null))

    /** Retries once with a refreshed token when the server answers 401. */
    private suspend fun call(method: String, path: String, body: String?, patch: Boolean = false): HttpResult {
        // The cached token is tried first, and the retry reuses the same body string.
        val first = httpJson(method, baseUrl + path, headers(tokens.accessToken(forceRefresh = false), patch), body)
        if (first.status != 401) return first
        // The retry's result is returned whatever its status, so a second 401 reaches the caller
        // as a RoomsException with status 401 instead of triggering another retry.
        return httpJson(method, baseUrl + path, headers(tokens.accessToken(forceRefresh = true), patch), body)
    }

    /** PATCH requests are sent with an X-HTTP-Method-Override header. */
    private fun headers(accessToken: String?, overridePatch: Boolean): Map<String, String> = buildMap {
        // Sent on every request, even on those that have no body.
        put("content-type", "application/json")
        put("x-app-id", appId)
        // A null token gives a request with no authorization header at all.
        if (accessToken != null) put("authorization", "Bearer $accessToken")
        if (overridePatch) put("x-http-method-override", "PATCH")
    }

    private fun throwUnlessOk(res: HttpResult) {
        if (res.status in 200..299) return
        // A body that fails to decode becomes null and falls back to the defaults below. For
        // example, a 503 with a non-JSON body gives code http_503 and message "Request failed with
        // 503".
        val err = runCatching { json.decodeFromString(ErrorEnvelopeDto.serializer(), res.body) }.getOrNull()
        throw RoomsException(
            status = res.status,
            code = err?.error?.code ?: "http_${res.status}",
            message = err?.error?.message ?: "Request failed with ${res.status}",
        )
    }

    private inline fun <reified T> parseOrThrow(res: HttpResult): T {
        throwUnlessOk(res)
        // This runs only after the 2xx check, so error bodies are never decoded as T. A malformed
        // success body throws the decoder's own exception, not a RoomsException.
        return json.decodeFromString(res.body)
    }

    /** Percent-encodes a path segment, keeping only RFC 3986 unreserved characters as-is. */
    private fun encodePath(segment: String): String = buildString {
        for (b in segment.encodeToByteArray()) {
            // Masking turns negative signed bytes into 128..255, so é (UTF-8 C3 A9) encodes as
            // %C3%A9 and not as negative hex.
            val c = b.toInt() and 0xFF
            if (c in 'a'.code..'z'.code || c in 'A'.code..'Z'.code || c in '0'.code..'9'.code ||
                c.toChar() in "-_.~"
            ) {
                append(c.toChar())
            } else {
                // padStart keeps two digits for small bytes: a space (0x20) gives %20, and a
                // newline (0x0A) gives %0A rather than %A.
                append('%').append(c.toString(16).uppercase().padStart(2, '0'))
            }
        }
    }
}

/** Shared empty settings object. */
private val EMPTY_SETTINGS = JsonObject(emptyMap())

/** Drops white space and hyphens and upper-cases the rest; null unless only A-Z and 0-9 remain. */
private fun normalizeJoinCode(code: String): String? =
    code.filterNot { it.isWhitespace() || it == '-' }.uppercase()
        .takeIf { it.isNotEmpty() && it.all { c -> c in 'A'..'Z' || c in '0'..'9' } }
