package app.voice

import com.obvovan.mobile.radio.cemara.MainActivity

/**
 * Turns the local microphone off if it is active and returns audio to normal mode.
 * [busy] is always cleared when this finishes.
 */
internal suspend fun MicStopAction(activity: MainActivity, busy: kotlin.jvm.internal.Ref.BooleanRef) {
    try {
        val r = activity.room
        if (!activity.isMicActive) return
        r.localParticipant.setMicrophoneEnabled(false)
        activity.isMicActive = false
        activity.someoneStoppedTalking(activity.username)
        activity.audioManager.mode = android.media.AudioManager.MODE_NORMAL
        activity.runOnUiThread { activity.txtStatus.text = "Status: Terhubung (standby)" }
        activity.scheduleForceRelease()
    } catch (e: Exception) {
    } finally {
        busy.element = false
    }
}
