/*
 * Mutes the local participant's microphone in the activity's room, then clears its mic-active
 * flag.
 */
package app.voice

import com.obvovan.mobile.radio.cemara.MainActivity

class MicrophoneDisabler(private val activity: MainActivity) {
    
    suspend fun disableMicrophone() {
        activity.room.localParticipant.setMicrophoneEnabled(false)
        activity.isMicActive = false
    }
}
