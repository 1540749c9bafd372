/*
 * Ignores cancellation of the dialog. The stored activity reference is never read.
 */
package app.voice

import android.content.DialogInterface
import com.obvovan.mobile.radio.cemara.SettingsActivity

/**
 * SettingsCancelListener — OnCancelListener untuk PTT record dialog.
 */
@Suppress("DEPRECATION")
class SettingsCancelListener(private val activity: SettingsActivity) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
    }
}
