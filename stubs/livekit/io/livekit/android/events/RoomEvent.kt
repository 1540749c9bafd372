// Stand-in for the LiveKit Android SDK: see io/livekit/android/LiveKit.kt.
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

sealed class RoomEvent(val room: Room) {
    class ParticipantConnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class ParticipantDisconnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class TrackSubscribed(room: Room, val track: Track, val participant: RemoteParticipant) : RoomEvent(room)
    /**
     * The publication here is a bare Track, while the SDK's TrackMuted and TrackUnmuted events
     * carry a TrackPublication.
     */
    class TrackMuted(room: Room, val participant: Participant, val publication: Track) : RoomEvent(room)
    class TrackUnmuted(room: Room, val participant: Participant, val publication: Track) : RoomEvent(room)
    class DataReceived(room: Room, val data: ByteArray, val participant: RemoteParticipant?) : RoomEvent(room)
    class Disconnected(room: Room, val error: Throwable?) : RoomEvent(room)
}

/** The room's events, in the order they happened. */
class RoomEvents {
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
    val events: SharedFlow<RoomEvent> get() = flow

    internal fun emit(event: RoomEvent) {
        flow.tryEmit(event)
    }
}
