/*
 * Stand-in for the Rooms HTTP API server, which can't be had here: in memory, on the loopback
 * address, serving only what RoomsClient calls. The bearer token is taken as the user's id, a
 * stand-in for sign-in.
 */
package com.welralor.rooms.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.welralor.rooms.Room
import com.welralor.rooms.RoomMember
import kotlinx.serialization.json.*
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID

private class Fail(val status: Int, val code: String, message: String) : Exception(message)

class RoomsServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val json = Json { encodeDefaults = true }
    /** Rooms by app id, then by room id. */
    private val rooms = HashMap<String, MutableMap<String, Room>>()

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { handle(it) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val headers = exchange.requestHeaders
        val method = headers.getFirst("x-http-method-override") ?: exchange.requestMethod
        val segments = exchange.requestURI.rawPath.split("/").drop(1).map { URLDecoder.decode(it, Charsets.UTF_8) }
        val route = if (segments.take(2) == listOf("rooms", "v1")) segments.drop(2) else emptyList()
        // The room id (index 1) and member id (index 3) are masked, so that each route is one key.
        val key = method + " " + route.mapIndexed { i, s -> if (i == 1 || i == 3) "*" else s }.joinToString("/")
        try {
            val user = headers.getFirst("authorization")?.removePrefix("Bearer ")?.trim()
            if (user.isNullOrEmpty()) throw Fail(401, "unauthorized", "Sign in first")
            val app = headers.getFirst("x-app-id").orEmpty()
            val appRooms = rooms.getOrPut(app) { LinkedHashMap() }
            val body by lazy { json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject }
            val now = Instant.now().toString()
            fun room(owner: Boolean): Room {
                val room = appRooms[route[1]] ?: throw Fail(404, "not_found", "No such room")
                val role = room.roleOf(user) ?: throw Fail(403, "forbidden", "Not a member")
                if (owner && role != "owner") throw Fail(403, "forbidden", "Only an owner may do that")
                return room
            }
            fun save(room: Room) = room.also { appRooms[it.id] = it }
            fun members(room: Room, change: (List<RoomMember>) -> List<RoomMember>) =
                save(room.copy(members = change(room.members))).let { null }
            fun newCode(): String {
                val code = (1..6).map { (('A'..'Z') + ('0'..'9')).random() }.joinToString("")
                return if (appRooms.values.any { it.join_code == code }) newCode() else code
            }
            val answer: Room? = when (key) {
                "POST rooms" -> save(Room(
                    UUID.randomUUID().toString(), body.string("kind"), body.string("name"),
                    body["settings"]?.jsonObject ?: JsonObject(emptyMap()), newCode(),
                    body["max_members"]?.jsonPrimitive?.int ?: 8, user, now,
                    members = listOf(RoomMember(user, "owner", body.optString("display_name"), now)),
                ))
                "GET rooms" -> return send(exchange, 200, json.encodeToString(
                    mapOf("rooms" to appRooms.values.filter { it.roleOf(user) != null }.map { it.seenBy(user) }),
                ))
                "POST join" -> {
                    val code = body.string("code")
                    val room = appRooms.values.find { it.join_code == code } ?: throw Fail(404, "not_found", "No room has that code")
                    when {
                        room.isArchived -> throw Fail(409, "archived", "The room is archived")
                        room.roleOf(user) != null -> room.copy(rejoined = true)
                        room.members.size >= room.max_members -> throw Fail(409, "room_full", "The room is full")
                        else -> save(room.copy(members = room.members + RoomMember(user, "member", body.optString("display_name"), now)))
                            .copy(rejoined = false)
                    }
                }
                "GET rooms/*" -> room(owner = false)
                "PATCH rooms/*" -> room(owner = true).let {
                    save(it.copy(
                        name = body.optString("name") ?: it.name,
                        settings = body["settings"]?.jsonObject ?: it.settings,
                        max_members = body["max_members"]?.jsonPrimitive?.int ?: it.max_members,
                    ))
                }
                "POST rooms/*/leave" -> members(room(owner = false)) { list -> list.filter { it.user_id != user } }
                "POST rooms/*/members/*/role" -> {
                    val role = body.string("role")
                    if (role != "owner" && role != "member") throw Fail(400, "bad_request", "Unknown role")
                    members(room(owner = true)) { list -> list.map { if (it.user_id == route[3]) it.copy(role = role) else it } }
                }
                "DELETE rooms/*/members/*" -> members(room(owner = true)) { list -> list.filter { it.user_id != route[3] } }
                "POST rooms/*/code" -> save(room(owner = true).copy(join_code = newCode()))
                "POST rooms/*/archive" -> save(room(owner = true).copy(archived_at = now))
                else -> return send(exchange, 404, "")
            }
            send(exchange, 200, answer?.let { json.encodeToString(it.seenBy(user)) }.orEmpty())
        } catch (e: Fail) {
            send(exchange, e.status, errorBody(e.code, e.message))
        } catch (e: IllegalArgumentException) {
            send(exchange, 400, errorBody("bad_request", e.message))
        }
    }

    private fun Room.roleOf(user: String) = members.find { it.user_id == user }?.role

    private fun Room.seenBy(user: String) = copy(my_role = roleOf(user))

    private fun JsonObject.optString(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun JsonObject.string(key: String) = optString(key) ?: throw Fail(400, "bad_request", "$key is required")

    private fun errorBody(code: String, message: String?) =
        json.encodeToString(mapOf("error" to mapOf("code" to code, "message" to message)))

    private fun send(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.encodeToByteArray()
        exchange.responseHeaders.set("content-type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** Starts the stand-in on the port given as the first argument (default 8080). */
fun main(args: Array<String>) {
    val server = RoomsServer(args.firstOrNull()?.toInt() ?: 8080)
    println("Rooms stand-in serving at http://localhost:${server.port}")
}
