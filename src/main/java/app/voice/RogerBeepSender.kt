/*
 * Publishes a roger beep to the room as JSON bytes carrying sender, style, PTT state and send
 * time; it returns quietly if the room is unset, disconnected, or sending throws.
 */
package app.voice

import io.livekit.android.room.Room
import org.json.JSONObject

class RogerBeepSender(
    private val activity: com.obvovan.mobile.radio.cemara.MainActivity,
    private val style: app.voice.RogerBeepType,
    private val isPttDown: Boolean
) {

    suspend fun send() {
        try {
            if (runCatching { activity.room }.isFailure) return
            if (activity.room.state != Room.State.CONNECTED) return

            val rogerData = JSONObject().apply {
                put("type", "roger_beep")
                put("from", activity.username)
                put("style", style.name)
                put("isPTTDown", isPttDown)
                put("timestamp", System.currentTimeMillis())
            }

            // On Android, toByteArray with no charset encodes the JSON text as UTF-8.
            activity.room.localParticipant.publishData(rogerData.toString().toByteArray())
        } catch (e: Exception) {
        }
    }

}
