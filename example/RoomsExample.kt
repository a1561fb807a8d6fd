/* Example: two users share a room through RoomsClient. Start stubs/RoomsServer.kt first. */
package com.welralor.rooms.example

import com.welralor.rooms.AccessTokenProvider
import com.welralor.rooms.RoomsClient
import kotlinx.coroutines.runBlocking

/** Hands in a fixed token; a real caller asks its sign-in for one. */
private fun signedInAs(token: String) = object : AccessTokenProvider {
    override suspend fun accessToken(forceRefresh: Boolean) = token
}

fun main(args: Array<String>) = runBlocking {
    val baseUrl = args.firstOrNull() ?: "http://localhost:8080"
    val alice = RoomsClient(baseUrl, "example-app", signedInAs("alice"))
    val bob = RoomsClient(baseUrl, "example-app", signedInAs("bob"))
    val room = alice.create("game", "Friday game", displayName = "Alice")
    bob.join(room.join_code.lowercase(), displayName = "Bob")
    for (r in alice.myRooms()) {
        println("${r.name}: code ${r.join_code}")
        for (m in r.members) println("  ${m.display_name ?: m.user_id} (${m.user_id}): ${m.role}")
    }
}
