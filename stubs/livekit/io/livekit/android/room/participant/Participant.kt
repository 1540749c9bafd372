// Stand-in for the LiveKit Android SDK: see io/livekit/android/LiveKit.kt.
package io.livekit.android.room.participant

import android.util.Base64
import io.livekit.android.room.Room
import org.json.JSONObject

open class Participant(identity: String?) {
    @Volatile var identity: String? = identity
        internal set
    @Volatile var isMicrophoneEnabled: Boolean = false
        internal set
}

class RemoteParticipant(identity: String) : Participant(identity)

/** This device in the room: its microphone state and the data it sends to the others. */
class LocalParticipant(private val room: Room) : Participant(null) {
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        room.send(JSONObject().put("type", "mic").put("enabled", enabled))
        isMicrophoneEnabled = enabled
        return true
    }

    suspend fun publishData(data: ByteArray) {
        room.send(JSONObject().put("type", "data").put("payload", Base64.encodeToString(data, Base64.NO_WRAP)))
    }
}
