package app.voice

import com.obvovan.mobile.radio.cemara.MainActivity

/** Disable mic tanpa trigger speaker start/end events */
suspend fun MainActivity.disableMicrophone() {
    // Unlike releaseChannel, this sends no speaker-stop, broadcasts no status and resets no UI.
    // The room must already be initialized.
    room.localParticipant.setMicrophoneEnabled(false)
    isMicActive = false
}
