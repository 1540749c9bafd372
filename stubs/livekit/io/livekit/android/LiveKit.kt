// Stand-in for the LiveKit Android SDK (WebRTC's native libraries don't load under Robolectric).
// It carries no audio; it connects to the room stand-in of stubs/server over a WebSocket and
// carries joins, leaves, microphone state and data packets between a room's participants.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    /** A new, unconnected room. */
    fun create(appContext: Context): Room = Room(appContext)
}
