/*
 * Plays the remote roger beep for a speaker and then updates MainActivity's talking state. When
 * speaking starts, the state changes at once. When it stops, the end beep starts first and
 * someoneStoppedTalking is posted to the main looper 10 ms later, so it runs in a separate message
 * after this one.
 */
package app.voice

import android.os.Handler
import android.os.Looper
import com.obvovan.mobile.radio.cemara.MainActivity

class RogerBeepRunnable : Runnable {
    private val activity: MainActivity
    private val beep: RogerBeepType
    private val speaker: String
    private val speaking: Boolean

    /**
     * speaking tells whether the speaker started talking.
     */
    constructor(
        speaking: Boolean,
        activity: MainActivity,
        beep: RogerBeepType,
        speaker: String
    ) {
        this.activity = activity
        this.beep = beep
        this.speaker = speaker
        this.speaking = speaking
    }

    override fun run() {
        if (speaking) {
            activity.rogerBeepGenerator.playRemoteBeep(beep, true)
            activity.someoneStartedTalking(speaker)
        } else {
            activity.rogerBeepGenerator.playRemoteBeep(beep, false)
            Handler(Looper.getMainLooper()).postDelayed(
                SomeoneStoppedTalkingRunnable(
                    activity,
                    speaker,
                    0
                ), 10L
            )
        }
    }
}
