package app.voice

import com.obvovan.mobile.radio.cemara.MainActivity

/**
 * Turns the local microphone on when the room is connected and nobody else is talking.
 * [busy] is always cleared when this finishes, whether or not the microphone was enabled.
 */
internal suspend fun MicStartAction(activity: MainActivity, busy: kotlin.jvm.internal.Ref.BooleanRef) {
    try {
        val r = activity.room
        if (r.state != io.livekit.android.room.Room.State.CONNECTED) return

        kotlinx.coroutines.delay(10)

        if (activity.isSomeoneTalking.get() && activity.currentSpeakerName != activity.username) {
            return
        }

        activity.audioManager.mode = android.media.AudioManager.MODE_IN_COMMUNICATION
        activity.room.localParticipant.setMicrophoneEnabled(true)
        activity.isMicActive = true
        activity.someoneStartedTalking(activity.username)
        activity.runOnUiThread { activity.txtStatus.text = "Status: Mengirim suara…" }
    } catch (e: Exception) {
        // The microphone did not come on: audio returns to normal mode
        activity.audioManager.mode = android.media.AudioManager.MODE_NORMAL
    } finally {
        busy.element = false
    }
}
