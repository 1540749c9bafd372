/*
 * Suspends while feeding each room event to one RoomEventHandler.
 */
package app.voice

import com.obvovan.mobile.radio.cemara.MainActivity

internal suspend fun collectRoomEvents(activity: MainActivity) {
    activity.room.events.events.collect(RoomEventHandler(activity))
}
