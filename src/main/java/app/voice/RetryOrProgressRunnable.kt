/*
 * Runs either a channel status retry or a download progress update, chosen by mode. value is the
 * retry count in the first case and the percent in the second.
 */
package app.voice

import androidx.appcompat.app.AppCompatActivity
import com.obvovan.mobile.radio.cemara.MainActivity
import com.obvovan.mobile.radio.cemara.SettingsActivity

/**
 * RetryOrProgressRunnable — dipakai oleh MainActivity (retry channel status)
 * dan SettingsActivity (update progress unduhan).
 */
class RetryOrProgressRunnable(
    private val holder: AppCompatActivity,
    private val value: Int,
    private val mode: Int
) : Runnable {

    override fun run() {
        when (mode) {
            // Retry channel status
            0 -> {
                // Mode 0 needs a MainActivity holder, and any other mode casts to
                // SettingsActivity, so a wrong pairing throws ClassCastException.
                val activity = holder as MainActivity
                if (!activity.isSomeoneTalking.get() && activity.currentSpeakerName.isEmpty()) {
                    // Retries only while nobody is talking, passing the next count: a value of 2
                    // asks for attempt 3.
                    activity.requestChannelStatusWithRetry(value + 1)
                }
            }
            // Update progress
            else -> {
                val activity = holder as SettingsActivity
                activity.updateDialog?.setMessage("$value%")
            }
        }
    }
}
