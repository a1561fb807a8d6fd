/*
 * Decodes the object holding the rooms array that myRooms returns.
 */
package com.welralor.rooms

import kotlinx.serialization.Serializable

@Serializable
internal data class RoomListDto(val rooms: List<Room>)
