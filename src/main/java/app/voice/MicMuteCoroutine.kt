package app.voice

import com.obvovan.mobile.radio.cemara.MainActivity

/**
 * MicMuteCoroutine — mute local microphone (set enabled=false).
 */
suspend fun micMuteCoroutine(activity: MainActivity) {
    // Throws if called before the room is set.
    activity.room.localParticipant.setMicrophoneEnabled(false)
}
