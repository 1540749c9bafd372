package app.voice

import com.obvovan.mobile.radio.cemara.MainActivity

/**
 * MicMuteCoroutine — mute local microphone (set enabled=false).
 */
suspend fun micMuteCoroutine(activity: MainActivity) {
    // Throws NullPointerException if called while room is null.
    val room = activity.room!!
    val localParticipant = room.localParticipant
    localParticipant.setMicrophoneEnabled(false)
}
