/*
 * Turns the local microphone off at once and clears isMicActive.
 */
package app.voice

class MicMuter(private val activity: com.obvovan.mobile.radio.cemara.MainActivity) {

    suspend fun mute() {
        activity.room.localParticipant.setMicrophoneEnabled(false)
        activity.isMicActive = false
    }

}
