/*
 * Handles view clicks by mode. Modes 0 and 1 dismiss a dialog through MainActivity helpers, with
 * the target cast to Dialog or AppDialog. Any other mode treats the target as
 * RogerBeepSettingsActivity and opens the system document picker for an audio file through its
 * audioPickerLauncher.
 */
package app.voice

import android.app.Dialog
import android.content.Intent
import android.view.View
import com.obvovan.mobile.radio.cemara.MainActivity
import com.obvovan.mobile.radio.cemara.RogerBeepSettingsActivity
import app.compat.AppDialog

class ViewClickListener : View.OnClickListener {
    private val mode: Int
    private val target: Any

    constructor(code: Int, target: Any) {
        mode = code
        this.target = target
    }

    override fun onClick(v: View) {
        when (this.mode) {
            0 -> MainActivity.dismissDialog(target as Dialog, v)
            1 -> MainActivity.dismissExitDialog(target as AppDialog, v)
            else -> {
                val activity = target as RogerBeepSettingsActivity
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "audio/*"
                }
                activity.audioPickerLauncher.launch(intent)
            }
        }
    }
}
