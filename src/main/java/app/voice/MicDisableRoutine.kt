package app.voice

import com.obvovan.mobile.radio.cemara.MainActivity

suspend fun MainActivity.disableMicrophone() {
    room.localParticipant.setMicrophoneEnabled(false)
    // Cleared only after the call returns; if it throws, isMicActive keeps its old value.
    isMicActive = false
}
