package com.welralor.rooms

import com.welralor.rooms.stubs.RoomsServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

private class Tokens(private val token: (forceRefresh: Boolean) -> String?) : AccessTokenProvider {
    val asked = mutableListOf<Boolean>()
    override suspend fun accessToken(forceRefresh: Boolean) = token(forceRefresh).also { asked += forceRefresh }
}

class RoomsClientTest {
    /**
     * The server must be initialized before baseUrl, which reads its bound port.
     */
    private val server = RoomsServer()
    private val baseUrl = "http://localhost:${server.port}"
    private val alice = client("alice")
    private val bob = client("bob")

    private fun client(user: String, tokens: Tokens = Tokens { user }, base: String = baseUrl) =
        RoomsClient(base, "app", tokens)

    private fun failure(block: suspend () -> Unit) = assertThrows<RoomsException> { runBlocking { block() } }

    private suspend fun sharedRoom() = alice.create("game", "Night").also { bob.join(it.join_code) }

    @AfterEach
    fun stop() = server.stop()

    @Test
    fun create(): Unit = runBlocking {
        val settings = JsonObject(mapOf("mode" to JsonPrimitive("coop")))
        val room = alice.create("game", "Night", settings, maxMembers = 4)
        assertTrue(room.isOwner)
        // Matches the six A-Z/0-9 characters the server draws for each code.
        assertTrue(room.join_code.matches(Regex("[A-Z0-9]{6}")))
        assertEquals(settings, room.settings)
        assertEquals(4, room.max_members)
    }

    @Test
    fun myRooms(): Unit = runBlocking {
        val room = alice.create("game", "Night")
        bob.create("game", "Other")
        assertEquals(listOf(room.id), alice.myRooms().map { it.id })
    }

    @Test
    fun room(): Unit = runBlocking {
        assertEquals("Night", alice.room(alice.create("game", "Night").id).name)
    }

    @Test
    fun update(): Unit = runBlocking {
        val room = alice.create("game", "Night", maxMembers = 4)
        val updated = alice.update(room.id, name = "Day")
        // Only name is sent, so max_members keeps its earlier 4.
        assertEquals("Day" to 4, updated.name to updated.max_members)
    }

    @Test
    fun join(): Unit = runBlocking {
        val code = alice.create("game", "Night").join_code
        // A code such as AB12CD goes out as ab1-2cd; the server compares codes exactly, so this
        // passes only if the client upper-cases the code and strips separators.
        val joined = bob.join(code.lowercase().chunked(3).joinToString("-"))
        assertEquals(false to "member", joined.rejoined to joined.my_role)
        // Bob is already a member, so the second join reports rejoined rather than failing.
        assertEquals(true, bob.join(" ${code.take(3)} ${code.drop(3)}").rejoined)
    }

    @Test
    fun leave(): Unit = runBlocking {
        bob.leave(sharedRoom().id)
        assertEquals(emptyList<Room>(), bob.myRooms())
    }

    @Test
    fun setOwner(): Unit = runBlocking {
        val room = sharedRoom()
        alice.setOwner(room.id, "bob", owner = true)
        assertTrue(bob.room(room.id).isOwner)
        alice.setOwner(room.id, "bob", owner = false)
        assertFalse(bob.room(room.id).isOwner)
    }

    @Test
    fun kick(): Unit = runBlocking {
        val room = sharedRoom()
        alice.kick(room.id, "bob")
        assertEquals(listOf("alice"), alice.room(room.id).members.map { it.user_id })
    }

    @Test
    fun rotateCode(): Unit = runBlocking {
        val room = alice.create("game", "Night")
        val rotated = alice.rotateCode(room.id)
        assertEquals(room.id, bob.join(rotated.join_code).id)
        // Rotation retires the old code, so a newcomer who uses it gets not_found.
        assertEquals("not_found", failure { client("carol").join(room.join_code) }.code)
    }

    @Test
    fun archive(): Unit = runBlocking {
        assertTrue(alice.archive(alice.create("game", "Night").id).isArchived)
    }

    @Test
    fun codesThatDoNotNormalizeFailWithoutARequest() {
        for (code in listOf("", "??")) {
            val tokens = Tokens { "bob" }
            val e = failure { client("bob", tokens).join(code) }
            assertEquals(404 to "not_found", e.status to e.code)
            assertEquals(emptyList<Boolean>(), tokens.asked)
        }
    }

    @Test
    fun a401IsRetriedOnceWithARefreshedToken(): Unit = runBlocking {
        // A null first token gets the request refused with 401; the client then asks again with
        // forceRefresh true and retries once with that token.
        val refreshed = Tokens { force -> if (force) "alice" else null }
        client("alice", refreshed).create("game", "Night")
        assertEquals(listOf(false, true), refreshed.asked)
        // With no token on either try, the 401 reaches the caller after exactly one retry.
        val never = Tokens { null }
        assertEquals(401, failure { client("alice", never).myRooms() }.status)
        assertEquals(listOf(false, true), never.asked)
    }

    @Test
    fun errorsCarryTheServersCodeElseTheStatus(): Unit = runBlocking {
        val room = sharedRoom()
        val forbidden = failure { bob.kick(room.id, "alice") }
        assertEquals(listOf("403", "forbidden", "Only an owner may do that"), listOf("${forbidden.status}", forbidden.code, forbidden.message))
        assertEquals("http_404", failure { client("alice", base = "$baseUrl/elsewhere").myRooms() }.code)
        // An id holding "/" stays one segment, so the server finds no such room.
        assertEquals("not_found", failure { alice.room("a/b") }.code)
    }
}
