/*
 * Plays the PTT down or up beep for a remote speaker, then marks them as talking or, through a
 * later runnable, as stopped.
 */
package app.voice

import android.os.Handler
import android.os.Looper
import com.obvovan.mobile.radio.cemara.MainActivity

internal class DelayedSpeakerUpdate(
    private val activity: MainActivity,
    private val speaker: String,
    private val talking: Boolean
) : Runnable {
    override fun run() {
        if (talking) {
            activity.rogerBeepGenerator.playPttDownBeep()
            activity.someoneStartedTalking(speaker)
        } else {
            activity.rogerBeepGenerator.playPttUpBeep()
            // The stop runs 10 ms later on the main looper, after this run() has returned.
            Handler(Looper.getMainLooper()).postDelayed(SomeoneStoppedTalkingRunnable(activity, speaker, 1), 10)
        }
    }
}
