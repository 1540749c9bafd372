/*
 * Mode 0 tells the user there is no update. Any other mode opens the download dialog and stores it
 * in updateDialog, where progress and error runnables later change or dismiss it.
 */
package app.voice

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.obvovan.mobile.radio.cemara.SettingsActivity

/**
 * UpdateDialogRunnable — toast "Tidak ada update" atau tampilkan dialog progres unduhan.
 */
@Suppress("DEPRECATION")
class UpdateDialogRunnable(
    private val activity: SettingsActivity,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                Toast.makeText(activity, "Tidak ada update", Toast.LENGTH_SHORT).show()
            }
            else -> {
                activity.updateDialog = AlertDialog.Builder(activity).apply {
                    setTitle("Mengunduh Update")
                    setMessage("0%")
                    // Because the dialog cannot be cancelled, only code closes it.
                    setCancelable(false)
                }.show()
            }
        }
    }
}
