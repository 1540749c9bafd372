/*
 * Handles key presses in the PTT-recording dialog. It drops rapid repeats, cancels on back, and
 * refuses keys that are not allowed. Otherwise it stores the pressed key code as the PTT key. The
 * debounce time is kept in the activity's lastPressTime field.
 */
package app.voice

import android.content.DialogInterface
import android.view.KeyEvent
import android.widget.Toast
import com.obvovan.mobile.radio.cemara.SettingsActivity

/**
 * PttKeyListener — OnKeyListener untuk dialog detect PTT button.
 * Debounce 100ms. KEYCODE_BACK (4) membatalkan perekaman, KEYCODE_HOME (3) dan KEYCODE_POWER (26) ditolak.
 * Keycode yang valid disimpan ke SharedPreferences.
 */
@Suppress("DEPRECATION")
class PttKeyListener(private val activity: SettingsActivity) : DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        val reservedKeys = SettingsActivity.reservedKeyCodes

        // Debounce - ignore rapid key presses
        val currentTime = System.currentTimeMillis()
        if (currentTime - activity.lastPressTime < 100) {
            return true // Consume event but ignore
        }
        // This is updated for every event that gets past the debounce, key-up included. So a
        // key-up 50 ms after its key-down is consumed by the check above, since 50 is less than
        // 100.
        activity.lastPressTime = System.currentTimeMillis()

        if (event.action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dialog.dismiss()
                Toast.makeText(activity, "Perekaman dibatalkan", Toast.LENGTH_SHORT).show()
            } else if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_POWER) {
                Toast.makeText(activity, "Tombol ini tidak bisa digunakan", Toast.LENGTH_SHORT).show()
            } else if (reservedKeys.contains(keyCode)) {
                val keyName = SettingsActivity.keyCodeToName(keyCode)
                Toast.makeText(activity, "Tombol $keyName tidak bisa digunakan untuk PTT", Toast.LENGTH_SHORT).show()
            } else {
                // Valid key - save it
                val keyName = SettingsActivity.keyCodeToName(keyCode)

                val editor = activity.sharedPrefs.edit()
                editor.putInt("ptt_keycode", keyCode)
                editor.apply()

                activity.txtCurrentKey.text = "Tombol PTT saat ini: $keyName"
                Toast.makeText(activity, "Tombol PTT diset ke: $keyName", Toast.LENGTH_LONG).show()

                android.util.Log.d("SettingsActivity", "PTT Key saved: $keyCode ($keyName)")

                dialog.dismiss()
            }
        } else {
            // Non-down events that pass the debounce are not consumed, so the dialog's default
            // handling still sees them.
            return false
        }
        return true
    }
}
