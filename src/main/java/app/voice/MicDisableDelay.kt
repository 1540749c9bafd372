/*
 * Waits 50 ms, then turns the local microphone off and clears isMicActive.
 */
package app.voice

class MicDisableDelay(private val activity: com.obvovan.mobile.radio.cemara.MainActivity) {

    suspend fun disableMic() {
        kotlinx.coroutines.delay(50)
        activity.room.localParticipant.setMicrophoneEnabled(false)
        activity.isMicActive = false
    }

}
