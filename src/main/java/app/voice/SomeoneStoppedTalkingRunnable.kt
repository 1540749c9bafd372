/*
 * Tells MainActivity that the given speaker stopped talking; every mode makes the same
 * someoneStoppedTalking call.
 */
package app.voice

import com.obvovan.mobile.radio.cemara.MainActivity

class SomeoneStoppedTalkingRunnable(private val activity: MainActivity, private val from: String, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> activity.someoneStoppedTalking(from)
            else -> activity.someoneStoppedTalking(from)
        }
    }
}
