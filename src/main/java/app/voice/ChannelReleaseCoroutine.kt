/*
 * Releases the push-to-talk channel for the activity. If a room is available and the mic is live,
 * it turns the mic off, ends the local user's talking state, broadcasts status, resets audio
 * routing and restores the channel button. forceReleaseChannel always runs afterwards, unless the
 * mic path fails, in which case the button is restored with a failure message and the function
 * returns early.
 */
package app.voice

import android.media.AudioManager
import com.obvovan.mobile.radio.cemara.MainActivity
import com.obvovan.mobile.radio.cemara.R
import kotlinx.coroutines.delay

suspend fun MainActivity.releaseChannel() {
    // runCatching turns a room property that throws on access into "not connected", so that case
    // skips straight to forceReleaseChannel.
    if (runCatching { room }.isSuccess && isMicActive) {
        try {
            room.localParticipant.setMicrophoneEnabled(false)
            isMicActive = false

            delay(100)

            // Talking state is only ended when the current speaker is this user, so another
            // person's speaking state is left alone.
            if (isSomeoneTalking.get() && currentSpeakerName == username) {
                someoneStoppedTalking(username)
            }

            broadcastChannelStatus()

            audioManager.mode = AudioManager.MODE_NORMAL
            audioManager.isSpeakerphoneOn = false

            runOnUiThread {
                statusMessage.text = ""
                btnChannelToggle.isEnabled = true
                btnChannelToggle.text = getString(R.string.main_channel)
                btnChannelToggle.setBackgroundColor(getColor(R.color.orange_warning))
            }

        } catch (e: Exception) {
            runOnUiThread {
                statusMessage.text = getString(R.string.main_channel_failed)
                btnChannelToggle.isEnabled = true
                btnChannelToggle.text = getString(R.string.main_channel)
                btnChannelToggle.setBackgroundColor(getColor(R.color.orange_warning))
            }
            return
        }
    }

    try {
        // This step also runs when the mic was not active, so the channel is released in every
        // case that gets this far.
        forceReleaseChannel()
    } catch (_: Exception) {
        runOnUiThread {
            statusMessage.text = getString(R.string.main_channel_failed)
            btnChannelToggle.isEnabled = true
            btnChannelToggle.text = getString(R.string.main_channel)
            btnChannelToggle.setBackgroundColor(getColor(R.color.orange_warning))
        }
    }
}
