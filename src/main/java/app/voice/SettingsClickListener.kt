/*
 * Handles clicks on SettingsActivity buttons chosen by listenerType. 0 opens a cancelable dialog
 * that captures the next physical key as the PTT key, 1 clears the stored key, 2 opens the roger
 * beep settings screen, and any other value starts an update check through the activity's
 * updateManager.
 */
package app.voice

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.obvovan.mobile.radio.cemara.RogerBeepSettingsActivity
import com.obvovan.mobile.radio.cemara.SettingsActivity

class SettingsClickListener(
    val settings: SettingsActivity,
    val listenerType: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (listenerType) {
            0 -> {
                // Set PTT key
                val dialog = AlertDialog.Builder(settings)
                    .setTitle("Set Tombol PTT")
                    .setMessage("Tekan tombol fisik sekarang\n\nTekan BACK untuk membatalkan")
                    .setCancelable(true)
                    .setOnKeyListener(PttKeyListener(settings))
                    .setOnCancelListener(SettingsCancelListener(settings))
                    .create()
                // While the dialog is open, key presses go to PttKeyListener; cancelling runs
                // SettingsCancelListener.
                dialog.show()
            }
            // Keycode 0 is written as the reset value, and the label is changed to say no key is
            // set, so the screen matches the stored setting without a reload.
            1 -> {
                // Reset PTT key
                settings.sharedPrefs.edit().putInt("ptt_keycode", 0).apply()
                settings.txtCurrentKey.text = "Tombol PTT saat ini: Belum diset"
                Toast.makeText(settings, "Tombol PTT direset", Toast.LENGTH_LONG).show()
            }
            2 -> {
                // Roger beep settings
                settings.startActivity(Intent(settings, RogerBeepSettingsActivity::class.java))
            }
            else -> {
                // Check update
                settings.txtStatusInfo.text = "Mengecek update..."
                // The status text is set before the check starts; the check is called with silent
                // = false.
                settings.updateManager.checkUpdates(silent = false)
            }
        }
    }
}
