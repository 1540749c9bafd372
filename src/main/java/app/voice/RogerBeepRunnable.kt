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
     * sessionToken tells whether the speaker started talking, releaseTag is the beep type, and
     * commitSha is the speaker.
     */
    constructor(
        sessionToken: Boolean,
        pickerContext: MainActivity,
        releaseTag: RogerBeepType,
        commitSha: String
    ) {
        activity = pickerContext
        beep = releaseTag
        speaker = commitSha
        speaking = sessionToken
    }

    override fun run() {
        if (speaking) {
            activity.rogerBeepGenerator.playRemoteBeep(beep, true)
            activity.someoneStartedTalking(speaker)
        } else {
            activity.rogerBeepGenerator.playRemoteBeep(beep, false)
            // The stop is reported 10 ms later on the main looper, after the end beep starts. A
            // start is reported immediately.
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
