/*
 * Shows an error toast on the activity. Mode 0 gives a short toast. Any other mode first dismisses
 * the activity's updateDialog, if one is set, and then shows a long toast.
 */
package app.voice

import android.widget.Toast
import com.obvovan.mobile.radio.cemara.SettingsActivity

/**
 * ErrorToastRunnable — toast error / dismiss dialog di UI thread.
 */
@Suppress("DEPRECATION")
class ErrorToastRunnable(
    private val activity: SettingsActivity,
    private val error: String,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> Toast.makeText(activity, "Error: $error", Toast.LENGTH_SHORT).show()
            else -> {
                activity.updateDialog?.dismiss()
                Toast.makeText(activity, "Gagal: $error", Toast.LENGTH_LONG).show()
            }
        }
    }
}
